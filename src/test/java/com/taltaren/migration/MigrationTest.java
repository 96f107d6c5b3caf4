/*
 * Tests moving an account to a new install. The end-to-end test builds an account with a contact
 * and a chat and makes it a migration source. It kills the app, moves the database files into a
 * temporary folder, and serves them from a MigrationServer that oldPhone builds over a context
 * whose database paths point there. The reinstalled app then restores from a seed and scans a QR
 * code naming loopback. The other two tests call MigrationProtocol directly over a loopback
 * ServerSocket, where serveOnce echoes one frame, and MigrationMetadata.decode on data exported
 * from a fresh DB.
 */
package com.taltaren.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.ProviderAPI;
import com.taltaren.messaging.ChatActivity;
import com.taltaren.messaging.ContactActivity;
import com.taltaren.messaging.MainActivity;
import com.taltaren.provider.DB;
import com.taltaren.provider.MigrationMetadata;
import com.taltaren.provider.MigrationProtocol;
import com.taltaren.provider.MigrationServer;
import com.taltaren.provider.NetflowEngine;
import com.taltaren.ui.PubKeyActivity;
import com.taltaren.utils.CT;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;

import stub.peer.Peer;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    @Rule
    public final Host host = new Host();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * NUMBER is the number the accepting side and the exported metadata carry; OTHER differs from
     * it only in its first two characters.
     */
    private static final String NUMBER = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    private static final String OTHER = "BBAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

    /** The old phone's side of one session on loopback: accepts and echoes one frame. */
    private static CompletableFuture<byte[]> serveOnce(ServerSocket server, byte[] psk) {
        // Runs on the common pool: it accepts one connection, does the accepting side of the
        // handshake with psk and NUMBER, echoes one frame and returns it. Any failure, a refused
        // handshake included, completes the future exceptionally inside a RuntimeException.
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

    private ProviderAPI engine() {
        // Binds NetflowEngine through the host with a null intent and wraps the binder as
        // ProviderAPI; within one process, asInterface returns the local implementation.
        return ProviderAPI.Stub.asInterface(host.service(NetflowEngine.class).onBind(null));
    }

    /** Whether the main lists' contacts show the name. */
    private boolean contactShown(Activity main, String name) {
        // Goes through the adapter rather than the on-screen rows, so entries scrolled out of view
        // still count; each getView builds a fresh view, since no view is passed to reuse.
        ListView list = main.findViewById(R.id.contactsLV);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), name)) return true;
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        // Depth-first search for a TextView whose text has exactly the same characters as the
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Whether the main lists' own page shows the number, as its hex. */
    private boolean numberShown(Activity main, String number) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        // Settling lets the fourth tab lay out before its hex form of the number is looked for.
        host.settle();
        return User.find(CT.getHexFromNumber(number)) != null;
    }

    /** The own key's fingerprint as the key screen shows it. */
    private String ownKeyShown() {
        // Opens the key screen directly, reads the fingerprint, then finishes and settles so the
        // screen beneath is on top again.
        Activity keys = host.launch(new Intent(host.app(), PubKeyActivity.class));
        String hash = ((TextView) keys.findViewById(R.id.pubKeyHash)).getText().toString();
        keys.finish();
        host.settle();
        return hash;
    }

    /**
     * A fresh install restores the account of seed with import on and scans the old phone's QR
     * code; the scan comes before the looper's clock reaches the first discovery broadcast.
     */
    private Activity restoreAndImport(String seed) {
        // Both password fields get the same value, and import is switched on before the account is
        // created.
        Activity auth = Start.restoreForm(host, seed);
        User.type(host, auth, R.id.etPassword, "new secret");
        User.type(host, auth, R.id.etPasswordRpt, "new secret");
        User.tap(host, auth, R.id.importCB);
        User.tap(host, auth, R.id.createAccBtn);
        // The camera permission is granted just before the scan tap, so the scan is not stopped by
        // a prompt.
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
        User.tap(host, auth, R.id.scanQrIV);
        Devices.scan(host, "taltaren_migrate_src_v2://127.0.0.1");
        return auth;
    }

    /**
     * The old phone once the app has ended there: its databases, moved out of the app's data
     * directory, served by its MigrationServer on the server's threads.
     */
    private MigrationServer oldPhone(File dir) {
        // Only getDatabasePath is redirected into dir, so the DB classes open the moved files
        // while everything else comes from the running app.
        Context old = new ContextWrapper(host.app()) {
            @Override public File getDatabasePath(String name) {
                return new File(dir, name);
            }
        };
        DB sys = new DB();
        // The overrides answer signature and public-info calls with fixed values: null, false and
        // 0.
        com.taltaren.messaging.DB data = new com.taltaren.messaging.DB(old) {
            @Override protected byte[] SignDataByMyAuthKey(byte[] d, int o, int s) { return null; }
            @Override protected boolean CheckSignatureByNumber(String n, byte[] d, int o, int s, byte[] g, int go, int gs) { return false; }
            @Override protected int getPubInfoTS(String n) { return 0; }
        };
        // The static DB_FILE fields are saved before the InitDbFile calls for the old context and
        // restored in finally, so after this method they hold their earlier values whether or not
        // the opens succeed.
        File sysFile = DB.DB_FILE, dataFile = com.taltaren.messaging.DB.DB_FILE;
        DB.InitDbFile(old);
        com.taltaren.messaging.DB.InitDbFile(old);
        try {
            assertTrue(sys.open("old secret", old));
            // The data DB's key comes from the system DB's KEY_messenger setting, so the system DB
            // must be opened first, with the old password.
            assertTrue(data.open(sys.getSettingValue("KEY_messenger")));
        } finally {
            DB.DB_FILE = sysFile;
            com.taltaren.messaging.DB.DB_FILE = dataFile;
        }
        MigrationServer server = new MigrationServer();
        server.Init(old);
        // The server runs on its own threads with the two open databases; the caller must Stop it,
        // as the test does in finally.
        assertTrue(server.Start(sys, data));
        return server;
    }

    /**
     * An account with a contact and a chat, made a migration source in Settings, Security: a fresh
     * install with another key is refused and can start empty; one restored from the account's
     * seed opens with its number, contact and chat.
     */
    @Test
    public void freshInstallImportsTheOldPhone() throws Exception {
        Activity main = Start.account(host, "old secret");
        String number = engine().getMyID();
        // The seed is built from the pass-phrase word list and the account's auth key; restoring
        // from it later gives the same account.
        String seed = CT.seedToString(host.app().getResources().getStringArray(R.array.pass_phrase_set), engine().getAuthKey());
        Peer pat = new Peer(host.app(), "Pat");
        // Each try allows 300 ms for the exchange; the wait repeats until one succeeds within 30
        // s, and a thrown exception is rethrown as an AssertionError.
        host.waitFor("the app's public info at the peer", 30000, () -> {
            try {
                return pat.exchangeInfo(number, 300);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(pat.sendText(number, "Hi from Pat"));
        // The peer's number is saved as a contact under the name the import must bring back, and
        // the chat is opened so the text is in its history.
        Activity contact = host.launch(new Intent(host.app(), ContactActivity.class).putExtra("number", pat.number()));
        User.type(host, contact, R.id.nameET, "Pat");
        User.tap(host, contact, R.id.addContactBtn);
        Activity chat = host.launch(new Intent(host.app(), ChatActivity.class).putExtra("number", pat.number()));
        host.waitFor("Pat's text", 10000, () -> User.find("Hi from Pat") != null);
        chat.onBackPressed();
        host.settle();
        // The fingerprint is taken before the move, to be compared with the imported install's.
        String key = ownKeyShown();

        User.tap(host, main, R.id.settingsLL);
        User.tap(host, host.top(), R.id.securityLL);
        User.tap(host, host.top(), R.id.migrationLL);
        Activity secured = host.top();
        // The migration page asks for the password first; the second tap on the entry then turns
        // the switch on.
        User.type(host, secured, R.id.etPassword, "old secret");
        User.tap(host, secured, R.id.openBtn);
        User.tap(host, secured, R.id.migrationLL);
        assertTrue(((Switch) secured.findViewById(R.id.migrationSwitch)).isChecked());
        pat.close();

        host.kill();
        File old = folder.newFolder("old-phone");
        // Every file whose name starts with either database name is moved, so companion files with
        // suffixes go along.
        for (File file : host.app().getDatabasePath(DB.DB_NAME).getParentFile().listFiles()) {
            if (file.getName().startsWith(DB.DB_NAME) || file.getName().startsWith(com.taltaren.messaging.DB.DB_NAME)) {
                assertTrue(file.renameTo(new File(old, file.getName())));
            }
        }
        host.reinstall();
        MigrationServer server = oldPhone(old);
        try {
            // A random 32-byte key gives the seed of another account: the old phone refuses it,
            // and after the error, cancel and OK the app starts empty, with neither the number nor
            // the contact.
            byte[] otherKey = new byte[32];
            new SecureRandom().nextBytes(otherKey);
            Activity auth = restoreAndImport(CT.seedToString(host.app().getResources().getStringArray(R.array.pass_phrase_set), otherKey));
            host.waitFor("the refusal", 20000, () -> User.find(auth.getString(R.string.msgMigrationTransferError)) != null);
            User.tap(host, auth.getString(android.R.string.ok));
            User.tap(host, auth, R.id.cancelBtn);
            User.tap(host, auth.getString(android.R.string.ok));
            host.waitFor("the empty main lists", 20000, () -> host.top() instanceof MainActivity && host.top().findViewById(R.id.tabs) != null);
            assertTrue(!numberShown(host.top(), number) && !contactShown(host.top(), "Pat"));

            // A second reinstall restores from the real seed, and the number, contact, key
            // fingerprint and the peer's text all come back.
            host.reinstall();
            restoreAndImport(seed);
            host.waitFor("the imported main lists", 30000, () -> host.top() instanceof MainActivity && host.top().findViewById(R.id.tabs) != null);
            main = host.top();
            assertTrue(numberShown(main, number) && contactShown(main, "Pat"));
            assertEquals(key, ownKeyShown());
            host.launch(new Intent(host.app(), ChatActivity.class).putExtra("number", pat.number()));
            host.waitFor("Pat's text on the new phone", 10000, () -> User.find("Hi from Pat") != null);
        } finally {
            // Stopping in finally ends the server's threads even when an assertion fails.
            server.Stop();
        }
    }

    /** A peer with the key but another number is refused before any frame; so is a frame altered on the way. */
    @Test
    public void channelRefusesOtherNumberAndAlteredFrame() throws Exception {
        byte[] psk = new byte[32];
        // Port 0 takes a free loopback port; the backlog of 1 is enough, since the three
        // connections follow one another.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> served = serveOnce(server, psk);
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                // Connect is given OTHER while serveOnce accepts with NUMBER, so connect must
                // throw IOException before any frame is sent.
                MigrationProtocol.connect(socket.getInputStream(), socket.getOutputStream(), psk, OTHER);
                fail("other number accepted");
            } catch (IOException expected) {
            }
            // handle turns the outcome into whether it failed, so get() yields true on failure
            // instead of rethrowing.
            assertTrue(served.handle((v, e) -> e != null).get());

            served = serveOnce(server, psk);
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                // Handshake: 4 + 32 bytes hello, 32 bytes proof; then the frame's length and body.
                OutputStream flipping = new FilterOutputStream(socket.getOutputStream()) {
                    int count;
                    @Override public void write(int b) throws IOException {
                        // FilterOutputStream sends array writes through write(int) byte by byte,
                        // so count indexes every byte sent. Bytes 0 to 35 are the hello, 36 to 67
                        // the proof and 68 to 71 the length, so index 75 is the frame body's
                        // fourth byte.
                        out.write(count++ == 4 + 32 + 32 + 4 + 3 ? b ^ 1 : b);
                    }
                };
                MigrationProtocol.Channel channel = MigrationProtocol.connect(
                        socket.getInputStream(), flipping, psk, NUMBER);
                // The altered byte must make the reading side fail, which the next line checks
                // through the serving future.
                channel.write(new byte[] {1, 2, 3, 4});
            }
            assertTrue(served.handle((v, e) -> e != null).get());

            // With nothing altered, the same exchange succeeds, and the echoed frame equals what
            // was sent.
            served = serveOnce(server, psk);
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
        // A fresh system DB in the test application is given the number and a message key before
        // export.
        DB.InitDbFile(RuntimeEnvironment.getApplication());
        DB db = new DB();
        assertTrue(db.open("password", RuntimeEnvironment.getApplication()));
        db.setSettingValue("my_uuid", NUMBER);
        db.setSettingValue("KEY_messenger", "history-key");
        byte[] tlv = db.exportMigrationMetadata();
        db.close();

        // Decoding with the number the data was exported for yields the message key; with OTHER,
        // decode must throw IOException.
        assertEquals("history-key", MigrationMetadata.decode(tlv, NUMBER).messageKey);
        try {
            MigrationMetadata.decode(tlv, OTHER);
            fail("metadata for another number accepted");
        } catch (IOException expected) {
        }
    }
}
