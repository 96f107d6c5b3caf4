package com.taltaren;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * The device's file calls that Robolectric's libcore.io.Linux lacks (robolectric.properties
 * installs it): rename moves the file (Robolectric leaves it a no-op), and a directory opens for
 * fsync (Robolectric opens only files; its fsync and close are no-ops).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(new File(oldPath).toPath(), new File(newPath).toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }

    /**
     * A pipe as the device's: its reader waits for what the writer has not written yet, where
     * Robolectric's pipe is a file that a reader can find empty and at its end.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Pipe extends ShadowParcelFileDescriptor {

        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("pipes").toFile(), UUID.randomUUID().toString());
            try {
                if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                    throw new IOException("mkfifo " + fifo);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // opened for reading and writing first, a FIFO's writing end does not wait for a reader
            ParcelFileDescriptor writer = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            return new ParcelFileDescriptor[] {ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), writer};
        }
    }
}
