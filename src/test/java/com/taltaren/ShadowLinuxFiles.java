package com.taltaren;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
}
