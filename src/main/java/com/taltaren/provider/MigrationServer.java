/*
 * Runs the old phone's side of a migration on two daemon threads that share port 43434. A UDP loop
 * answers one fixed discovery request with this phone's IPv4 addresses, and a TCP loop accepts one
 * connection at a time and serves it through MigrationProtocol.accept. Init must run before Start,
 * because the serving loop uses the wake lock that Init creates. Start reads the account number
 * and 32-byte key from sysDB and opens both sockets; Stop closes them, which ends both loops and
 * any session in progress. A session asks for the manifest first, then pulls the metadata and a
 * database snapshot chunk by chunk at chosen offsets, and the snapshot files are deleted when it
 * ends.
 */
package com.taltaren.provider;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.taltaren.utils.CT;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Old-phone side of a migration. Answers the new phone's discovery request with this phone's
 * addresses and serves, through MigrationProtocol keyed by the auth key and the own number, the
 * manifest (command 0), the account metadata (command 1) and a snapshot of the message database
 * (command 2) in chunks at the requested offset.
 */
public class MigrationServer {
    private static final String TAG = "MIGRATION_SERVER";

    private static final int PORT = 43434;
    /**
     * Discovery replies go to this port on the asking host, not to the source port of its request.
     */
    private static final int REPLY_PORT = 43435;
    /**
     * This is the largest payload per chunk reply; with the 8-byte offset header it stays far
     * below MigrationProtocol.MAX_FRAME.
     */
    private static final int CHUNK_SIZE = 256 * 1024;
    private static final byte[] DISCOVERY_REQUEST =
            "taltaren_migrate_src_v2_req".getBytes(StandardCharsets.US_ASCII);

    private PowerManager.WakeLock mWakeLock;
    private DatagramSocket mDiscoverySocket;
    private ServerSocket mServerSocket;
    /**
     * It is volatile because the server thread sets it while Stop, on another thread, reads it to
     * close the live session.
     */
    private volatile Socket mSession;
    private Thread mDiscoveryThread;
    private Thread mServerThread;

    public void Init(Context context) {
        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taltaren:migration");
        // The lock is not reference counted, so the one release after each session frees it.
        mWakeLock.setReferenceCounted(false);
    }

    /**
     * Serves the account of sysDB and the history of dataDB until Stop. A second call restarts
     * with the given databases.
     */
    public synchronized boolean Start(DB sysDB, com.taltaren.messaging.DB dataDB) {
        // Stopping first closes any earlier sockets and threads, so a second Start can bind the
        // port again.
        Stop();
        if (sysDB == null || !sysDB.isOpen() || dataDB == null || !dataDB.isOpen()) {
            Log.e(TAG, "Databases are not open");
            return false;
        }
        final String number = sysDB.getSettingValue("my_uuid");
        final String keyHex = sysDB.getSettingValue("auth_private_key");
        // The stored key is hex text; the check below requires exactly 32 decoded bytes, the same
        // rule MigrationProtocol enforces.
        final byte[] authKey = keyHex == null ? null : CT.hexToBytes(keyHex);
        if (number == null || number.isEmpty() || authKey == null || authKey.length != 32) {
            Log.e(TAG, "Account key or number unavailable");
            return false;
        }

        try {
            mServerSocket = new ServerSocket();
            // SO_REUSEADDR lets the port be bound again soon after a previous run closed it.
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(PORT));
            // The socket is created unbound so that setReuseAddress takes effect before bind; TCP
            // and UDP can share port 43434 because they are separate protocols.
            mDiscoverySocket = new DatagramSocket(null);
            mDiscoverySocket.setReuseAddress(true);
            mDiscoverySocket.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            Log.e(TAG, "Failed to open migration sockets: " + e.getMessage());
            // Stop closes whichever socket was already opened before the failure.
            Stop();
            return false;
        }

        // Local copies give each loop its own socket reference, which stays valid after Stop sets
        // the fields to null.
        final ServerSocket server = mServerSocket;
        mServerThread = new Thread(() -> ServeLoop(server, sysDB, dataDB, authKey, number),
                "migration-server");
        mServerThread.setDaemon(true);
        mServerThread.start();

        final DatagramSocket discovery = mDiscoverySocket;
        mDiscoveryThread = new Thread(() -> DiscoveryLoop(discovery), "migration-discovery");
        mDiscoveryThread.setDaemon(true);
        mDiscoveryThread.start();

        Log.i(TAG, "Migration server started");
        return true;
    }

    public synchronized void Stop() {
        if (mServerSocket != null) {
            try {
                // Closing the server socket makes the blocked accept in ServeLoop throw, which
                // ends that loop.
                mServerSocket.close();
            } catch (IOException e) {
            }
            mServerSocket = null;
        }
        // A transfer in progress ends with the server.
        Socket session = mSession;
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
            }
        }
        if (mDiscoverySocket != null) {
            // Closing the discovery socket likewise makes the blocked receive in DiscoveryLoop
            // throw and end its loop.
            mDiscoverySocket.close();
            mDiscoverySocket = null;
        }
        for (Thread t : new Thread[] { mServerThread, mDiscoveryThread }) {
            // The calling thread is skipped so it never waits on itself. Each join lasts at most
            // one second, and the fields are cleared afterwards whether or not the thread has
            // ended.
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        mServerThread = null;
        mDiscoveryThread = null;
    }

    /** Replies to the asker's own address only, on its port 43435. */
    private void DiscoveryLoop(DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            // The loop compares only the bytes actually received, because the buffer is reused.
            // Only an exact match, with no extra bytes, gets a reply.
            if (!Arrays.equals(DISCOVERY_REQUEST, Arrays.copyOfRange(packet.getData(),
                    packet.getOffset(), packet.getOffset() + packet.getLength())))
                continue;

            String url = GetAddressUrl();
            // With no address to report, the request goes unanswered.
            if (url == null)
                continue;
            byte[] reply = url.getBytes(StandardCharsets.US_ASCII);
            try {
                socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), REPLY_PORT));
            } catch (IOException e) {
                Log.w(TAG, "Discovery reply failed: " + e.getMessage());
            }
        }
    }

    /** Same address list as the QR code on the migration screen; null without an address. */
    private static String GetAddressUrl() {
        StringBuilder url = new StringBuilder("taltaren_migrate_src_v2://");
        boolean first = true;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                for (Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses(); addrs.hasMoreElements();) {
                    InetAddress address = addrs.nextElement();
                    // Only non-loopback 4-byte (IPv4) addresses are listed, separated by commas
                    // after the prefix; two such addresses a and b give the prefix followed by
                    // "a,b".
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        if (!first)
                            url.append(',');
                        first = false;
                        url.append(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "No network interfaces: " + e.getMessage());
        }
        return first ? null : url.toString();
    }

    private void ServeLoop(ServerSocket server, DB sysDB, com.taltaren.messaging.DB dataDB,
                           byte[] authKey, String number) {
        while (true) {
            Socket socket;
            try {
                // Sessions run one after another on this thread, so a second connection waits
                // until the current one finishes.
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            // The socket is published here so that Stop can close it mid-transfer.
            mSession = socket;
            // The lock is held for the session and also expires by itself after 30 minutes.
            mWakeLock.acquire(30 * 60 * 1000L);
            try {
                // A read that blocks for 30 seconds fails with a timeout, which ends the session
                // through the catch below.
                socket.setSoTimeout(30000);
                Serve(socket, sysDB, dataDB, authKey, number);
                Log.i(TAG, "Migration session finished");
            } catch (Exception e) {
                // Only the exception's class name is logged.
                Log.e(TAG, "Migration session failed: " + e.getClass().getSimpleName());
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                mSession = null;
                mWakeLock.release();
            }
        }
        Log.i(TAG, "Migration server stopped");
    }

    /** Data is taken on the manifest request, so a peer that fails the handshake reads nothing. */
    private void Serve(Socket socket, DB sysDB, com.taltaren.messaging.DB dataDB,
                       byte[] authKey, String number) throws Exception {
        // metadata stays null until the first manifest request, and commands 1 and 2 are refused
        // while it is null.
        byte[] metadata = null;
        File snapshot = null;
        RandomAccessFile history = null;
        // try-with-resources closes the channel, and with it the socket streams, before the
        // finally block below clears the data.
        try (MigrationProtocol.Channel channel = MigrationProtocol.accept(
                socket.getInputStream(), socket.getOutputStream(), authKey, number)) {
            while (true) {
                ByteBuffer request;
                try {
                    request = ByteBuffer.wrap(channel.read());
                } catch (EOFException e) {
                    // The peer closing the connection shows up as EOFException and ends the
                    // session without an error.
                    return;
                }
                // Every request is exactly 12 bytes: a 4-byte command and then an 8-byte offset,
                // both big-endian.
                if (request.remaining() != 12)
                    throw new IOException("Invalid migration request");
                int command = request.getInt();
                long offset = request.getLong();

                if (command == 0) {
                    // The snapshot is taken once per session, so every chunk comes from the same
                    // file and the sizes in the manifest stay valid.
                    if (metadata == null) {
                        metadata = sysDB.exportMigrationMetadata();
                        snapshot = dataDB.createMigrationSnapshot();
                        history = new RandomAccessFile(snapshot, "r");
                    }
                    // The manifest reply carries the metadata length as an int, followed by the
                    // snapshot length as a long.
                    channel.write(ByteBuffer.allocate(12).putInt(metadata.length)
                            .putLong(history.length()).array());
                } else if ((command == 1 || command == 2) && metadata != null) {
                    long size = command == 1 ? metadata.length : history.length();
                    // An offset equal to size is allowed; a negative or larger offset aborts the
                    // whole session.
                    if (offset < 0 || offset > size)
                        throw new IOException("Invalid migration offset");
                    // Past the end the reply is the offset alone, which ends the stream.
                    byte[] reply = new byte[8 + (int) Math.min(CHUNK_SIZE, size - offset)];
                    // With size 600000 and offset 524288, the payload is min(262144, 75712) =
                    // 75712 bytes and the reply is 75720 bytes long; offset 600000 gives an 8-byte
                    // reply.
                    ByteBuffer.wrap(reply).putLong(offset);
                    if (command == 1) {
                        // The int cast stays in range because offset is at most metadata.length.
                        System.arraycopy(metadata, (int) offset, reply, 8, reply.length - 8);
                    } else {
                        history.seek(offset);
                        history.readFully(reply, 8, reply.length - 8);
                    }
                    channel.write(reply);
                } else {
                    // This covers unknown commands as well as commands 1 and 2 sent before any
                    // manifest.
                    throw new IOException("Unexpected migration command " + command);
                }
            }
        } finally {
            // The exported account metadata is wiped from memory once the session ends.
            if (metadata != null)
                Arrays.fill(metadata, (byte) 0);
            if (history != null)
                history.close();
            if (snapshot != null) {
                // The snapshot and any SQLite side files with the same name are deleted, whether
                // the session ended normally or by exception.
                for (String sidecar : new String[] { "", "-wal", "-shm", "-journal" })
                    new File(snapshot.getPath() + sidecar).delete();
            }
        }
    }
}
