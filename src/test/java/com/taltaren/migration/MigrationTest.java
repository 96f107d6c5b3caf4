package com.taltaren.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltaren.provider.DB;
import com.taltaren.provider.MigrationMetadata;
import com.taltaren.provider.MigrationProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private static final String NUMBER = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    private static final String OTHER = "BBAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

    /** The old phone's side of one session on loopback: accepts and echoes one frame. */
    private static CompletableFuture<byte[]> oldPhone(ServerSocket server, byte[] psk) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept(); MigrationProtocol.Channel channel =
                    MigrationProtocol.accept(socket.getInputStream(), socket.getOutputStream(), psk, NUMBER)) {
                byte[] frame = channel.read();
                channel.write(frame);
                return frame;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A peer with the key but another number is refused before any frame; so is a frame altered on the way. */
    @Test
    public void channelRefusesOtherNumberAndAlteredFrame() throws Exception {
        byte[] psk = new byte[32];
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> served = oldPhone(server, psk);
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                MigrationProtocol.connect(socket.getInputStream(), socket.getOutputStream(), psk, OTHER);
                fail("other number accepted");
            } catch (IOException expected) {
            }
            assertTrue(served.handle((v, e) -> e != null).get());

            served = oldPhone(server, psk);
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                // Handshake: 4 + 32 bytes hello, 32 bytes proof; then the frame's length and body.
                OutputStream flipping = new FilterOutputStream(socket.getOutputStream()) {
                    int count;
                    @Override public void write(int b) throws IOException {
                        out.write(count++ == 4 + 32 + 32 + 4 + 3 ? b ^ 1 : b);
                    }
                };
                MigrationProtocol.Channel channel = MigrationProtocol.connect(
                        socket.getInputStream(), flipping, psk, NUMBER);
                channel.write(new byte[] {1, 2, 3, 4});
            }
            assertTrue(served.handle((v, e) -> e != null).get());

            served = oldPhone(server, psk);
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                 MigrationProtocol.Channel channel = MigrationProtocol.connect(
                         socket.getInputStream(), socket.getOutputStream(), psk, NUMBER)) {
                channel.write(new byte[] {1, 2, 3, 4});
                assertArrayEquals(new byte[] {1, 2, 3, 4}, channel.read());
            }
        }
    }

    /** Exported account data names its number: a phone with another number refuses it. */
    @Test
    public void metadataDecodesOnlyForItsNumber() throws Exception {
        DB.InitDbFile(RuntimeEnvironment.getApplication());
        DB db = new DB();
        assertTrue(db.open("password", RuntimeEnvironment.getApplication()));
        db.setSettingValue("my_uuid", NUMBER);
        db.setSettingValue("KEY_messenger", "history-key");
        byte[] tlv = db.exportMigrationMetadata();
        db.close();

        assertEquals("history-key", MigrationMetadata.decode(tlv, NUMBER).messageKey);
        try {
            MigrationMetadata.decode(tlv, OTHER);
            fail("metadata for another number accepted");
        } catch (IOException expected) {
        }
    }
}
