/*
 * Tests the password-keyed databases and the file attachment container against real files under
 * Robolectric. The account database opens only with the password it was created under, and a
 * failed open leaves the file byte-for-byte unchanged. The messaging database hands a queued
 * message back to the sender, and it refuses a file message whose container is damaged. A file
 * container read from a stream parses back to the same name, type and bytes. A migration snapshot,
 * moved into the history file's place, opens only with the history's key and still holds the
 * queued message.
 */
package com.taltaren.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.taltaren.messaging.FileAttachment;
import com.taltaren.provider.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The password-keyed databases (through the SQLCipher stand-in) and the file container.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * 44 copies of 'A', used both as a peer's number and as a stored setting value.
     */
    private static final String PEER = "A".repeat(44);
    private static final String KEY = "messenger key";

    private Context ctx;

    /** The messaging store as NetflowEngine.DataDB runs it, without the engine's signatures. */
    static class MessageDB extends com.taltaren.messaging.DB {
        /**
         * The overrides make signing return null and every signature check report false, and
         * getPubInfoTS answers 1 for any number.
         */
        MessageDB(Context context) { super(context); }
        @Override protected int getPubInfoTS(String number) { return 1; }
        @Override protected byte[] SignDataByMyAuthKey(byte[] data, int offset, int size) { return null; }
        @Override protected boolean CheckSignatureByNumber(String number, byte[] data, int dataOffset, int dataSize,
                byte[] signature, int signatureOffset, int signatureSize) { return false; }
    }

    @Before
    public void setUp() {
        // Both database classes are given the app context before each test, and later steps read
        // each class's DB_FILE.
        ctx = RuntimeEnvironment.getApplication();
        DB.InitDbFile(ctx);
        com.taltaren.messaging.DB.InitDbFile(ctx);
    }

    /** AuthActivity's unlock: the account database opens with its password only, and a wrong one changes nothing. */
    @Test
    public void providerDatabaseOpensOnlyWithItsPassword() throws Exception {
        DB db = new DB();
        assertTrue(db.open("first password", ctx));
        db.setSettingValue("my_uuid", PEER);
        db.close();
        // Taken after close(), so the byte comparison below covers everything written under the
        // first password.
        byte[] stored = Files.readAllBytes(DB.DB_FILE.toPath());

        assertFalse(new DB().open("second password", ctx));
        // Identical bytes show that the failed open wrote nothing to the file.
        assertArrayEquals(stored, Files.readAllBytes(DB.DB_FILE.toPath()));

        db = new DB();
        assertTrue(db.open("first password", ctx));
        assertEquals(PEER, db.getSettingValue("my_uuid"));
        db.close();
    }

    @Test
    public void messagingDatabaseHandsQueuedMessageToSender() {
        MessageDB db = openMessaging();
        int chain = db.CreatePeerChain(PEER);
        assertTrue(db.addMessageToSend(chain, 0, "hello".getBytes(StandardCharsets.UTF_8)));

        // The queued row comes back with the chain's peer as its recipient and with the type and
        // body it was added with.
        com.taltaren.messaging.DB.SendMessage msg = db.getMessageToSend();
        assertEquals(PEER, msg.ToNumber);
        assertEquals(0, msg.MType);
        assertEquals("hello", new String(msg.Body, StandardCharsets.UTF_8));
        db.close();
    }

    /** A file message goes out as the container that was read; a damaged container is refused. */
    @Test
    public void fileContainerParsesBackAndDamagedOneIsRefused() throws Exception {
        byte[] data = new byte[5000];
        // The int is cast to a byte, which wraps: for example, i = 37 gives 259, stored as 3.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // The last argument is the size limit; 5000 bytes of content fit under 1047467.
        byte[] payload = FileAttachment.read("report.pdf", "application/pdf", new ByteArrayInputStream(data), 1047467);

        MessageDB db = openMessaging();
        int chain = db.CreatePeerChain(PEER);
        byte[] damaged = payload.clone();
        // Flips the lowest bit of the middle byte; for a 5100-byte container this is index 2550.
        damaged[payload.length / 2] ^= 1;
        // The damaged container is refused before the intact one is queued, so the next
        // getMessageToSend can only return the intact one.
        assertFalse(db.addMessageToSend(chain, 16, damaged));
        assertTrue(db.addMessageToSend(chain, 16, payload));

        FileAttachment.Parsed parsed = FileAttachment.parse(db.getMessageToSend().Body);
        assertEquals("report.pdf", parsed.name);
        assertEquals("application/pdf", parsed.mime);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeTo streams the content out of the parsed container, so comparing against data
        // checks every byte.
        parsed.writeTo(out);
        assertArrayEquals(data, out.toByteArray());
        db.close();

        try {
            // With a limit of 5000, the same 5000 bytes must make read throw
            // IllegalArgumentException.
            FileAttachment.read("big.bin", "application/octet-stream", new ByteArrayInputStream(data), 5000);
            fail("a file over the limit was read");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The snapshot that migration sends opens, in the history's place, with the history's key and no other. */
    @Test
    public void migrationSnapshotOpensWithItsOwnKey() throws Exception {
        MessageDB db = openMessaging();
        int chain = db.CreatePeerChain(PEER);
        assertTrue(db.addMessageToSend(chain, 0, "kept".getBytes(StandardCharsets.UTF_8)));
        // The snapshot is made while the database is still open with KEY.
        File snapshot = db.createMigrationSnapshot();
        db.close();
        File history = com.taltaren.messaging.DB.DB_FILE;
        // Removes the history file and its -wal, -shm and -journal files, so nothing of the old
        // history remains and renameTo has no file to collide with.
        for (String sidecar : new String[]{"", "-wal", "-shm", "-journal"})
            new File(history.getPath() + sidecar).delete();
        assertTrue(snapshot.renameTo(history));
        byte[] stored = Files.readAllBytes(history.toPath());

        // A different key must fail without writing, which the byte comparison on the next line
        // checks.
        assertFalse(new MessageDB(ctx).open("another key"));
        assertArrayEquals(stored, Files.readAllBytes(history.toPath()));
        db = openMessaging();
        // The message queued before the snapshot is still waiting to be sent, read back under the
        // original KEY.
        assertEquals("kept", new String(db.getMessageToSend().Body, StandardCharsets.UTF_8));
        db.close();
    }

    /**
     * Asserts that the open succeeded, so each caller gets a database already keyed with KEY.
     */
    private MessageDB openMessaging() {
        MessageDB db = new MessageDB(ctx);
        assertTrue(db.open(KEY));
        return db;
    }
}
