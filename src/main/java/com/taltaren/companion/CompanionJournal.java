/*
 * Keeps a change journal inside a SQLCipher database and serves it to a companion client. install
 * creates the bookkeeping tables and row triggers that, on every insert, update or delete, bump
 * one shared sequence counter, append a JSON event and record that entity's latest revision. Store
 * reads this state back: cursor and resume page through events after a known sequence, snapshot
 * copies whole tables at a cut sequence that page hands out, and history and bodyChunk read
 * messages directly. The db_epoch token names one journal lifetime, so clients holding cursors
 * from another epoch are refused. The messaging flag selects the tracked tables, and Store's flag
 * should match the one given to install.
 */
package com.taltaren.companion;

import android.database.Cursor;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanionJournal {
    /**
     * Each trigger prunes events once they fall EVENT_LIMIT behind the head: after writing seq
     * 10500 it deletes seq 1..500, so cursor then reports floor 500.
     */
    public static final int EVENT_LIMIT = 10_000;

    private CompanionJournal() {}

    /**
     * Every statement uses IF NOT EXISTS or OR IGNORE, so running install again keeps the counter,
     * events and epoch, and existing client cursors stay valid.
     */
    public static void install(SQLiteDatabase db, boolean messaging) {
        db.execSQL("CREATE TABLE IF NOT EXISTS companion_meta(name TEXT PRIMARY KEY,value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS companion_sequence(singleton INTEGER PRIMARY KEY CHECK(singleton=1),last_seq INTEGER NOT NULL CHECK(last_seq>=0))");
        // The CHECK allows only the row with singleton=1, and OR IGNORE leaves an existing counter
        // alone; triggers and head depend on this row existing.
        db.execSQL("INSERT OR IGNORE INTO companion_sequence VALUES(1,0)");
        // The epoch is written only on the first install, giving the journal a random identity
        // that later installs keep.
        try (Cursor cursor = db.rawQuery("SELECT value FROM companion_meta WHERE name='db_epoch'", null)) {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO companion_meta VALUES('db_epoch',?)", new Object[]{token()});
            }
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS companion_events(seq INTEGER PRIMARY KEY,entity TEXT NOT NULL,entity_id TEXT NOT NULL,operation TEXT NOT NULL,payload TEXT NOT NULL,committed_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS companion_revisions(entity TEXT NOT NULL,entity_id TEXT NOT NULL,seq INTEGER NOT NULL,PRIMARY KEY(entity,entity_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS companion_requests(grant_id TEXT NOT NULL,request_id TEXT NOT NULL,request_hash TEXT NOT NULL,operation TEXT NOT NULL,result TEXT NOT NULL,expires_at INTEGER NOT NULL,PRIMARY KEY(grant_id,request_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS companion_snapshots(handle TEXT PRIMARY KEY,grant_id TEXT NOT NULL,cut INTEGER NOT NULL,expires_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS companion_snapshot_rows(handle TEXT NOT NULL,position INTEGER NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(handle,position))");
        if (messaging) {
            db.execSQL("CREATE TABLE IF NOT EXISTS companion_transfers(id TEXT PRIMARY KEY,grant_id TEXT NOT NULL,name TEXT NOT NULL,mime TEXT NOT NULL,size INTEGER NOT NULL,digest TEXT NOT NULL,native_type INTEGER NOT NULL DEFAULT 16,offset INTEGER NOT NULL DEFAULT 0,finished INTEGER NOT NULL DEFAULT 0,body BLOB,expires_at INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS companion_chunks(transfer_id TEXT NOT NULL,offset INTEGER NOT NULL,body BLOB NOT NULL,PRIMARY KEY(transfer_id,offset))");
            // The (chain_id,id) index serves the per-chain "highest visible id" subqueries in
            // chainSql and history's descending scans.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_companion_messages_chain_id ON messages(chain_id,id)");
            // A when of "1" makes each trigger fire for every row.
            trigger(db, "messages", "message", "id", messageSql("NEW"), "1");
            trigger(db, "chains", "conversation", "id", chainSql("NEW"), "1");
            trigger(db, "chat_groups", "group", "chain_id", groupSql("NEW"), "1");
            trigger(db, "chat_group_members", "groupMember", "id", memberSql("NEW"), "1");
        } else {
            trigger(db, "contacts", "contact", "id", contactSql("NEW"), "1");
            trigger(db, "pub_keys", "peer", "id", peerSql("NEW"), "1");
        }
    }

    /**
     * CREATE TRIGGER IF NOT EXISTS never replaces an existing trigger, so the message and chain
     * triggers are dropped first and install recreates them with the current payload SQL. Events
     * and snapshots built from the old payloads are then deleted and the epoch rotated, so resume
     * answers CURSOR_GONE to every older cursor. Sequence and revisions are kept, so revision
     * numbers keep rising.
     */
    public static void upgradeConversationSummaries(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (String table : new String[]{"messages", "chains"})
                for (String op : new String[]{"insert", "update", "delete"})
                    db.execSQL("DROP TRIGGER IF EXISTS companion_" + table + "_" + op);
            install(db, true);
            db.execSQL("DELETE FROM companion_events");
            db.execSQL("DELETE FROM companion_snapshot_rows");
            db.execSQL("DELETE FROM companion_snapshots");
            db.execSQL("UPDATE companion_meta SET value=? WHERE name='db_epoch'", new Object[]{token()});
            db.setTransactionSuccessful();
        } finally {
            finish(db);
        }
    }

    /**
     * Creates one AFTER trigger per operation. Each trigger runs these steps in order: abort if
     * the counter is at the largest 64-bit value, increment it, insert an event whose seq is the
     * new counter, store that seq as the entity's revision, prune old events, then run the
     * optional refresh. committed_at is whole seconds scaled to milliseconds.
     */
    private static void trigger(SQLiteDatabase db, String table, String entity, String idColumn, String upsert, String when) {
        for (String op : new String[]{"INSERT", "UPDATE", "DELETE"}) {
            String row = op.equals("DELETE") ? "OLD" : "NEW";
            String eventOp = op.equals("DELETE") ? "delete" : "upsert";
            // A deleted row only reaches the client as its id, because no upsert payload is built
            // for OLD.
            String payload = op.equals("DELETE") ? "json_object('id',CAST(OLD." + idColumn + " AS TEXT))" : upsert;
            String name = "companion_" + table + "_" + op.toLowerCase(Locale.ROOT);
            // Message changes touch the owning chain row so its own trigger records a fresh summary.
            String refresh = "";
            if (table.equals("messages")) {
                refresh = "UPDATE chains SET cnt=cnt WHERE id=" + row + ".chain_id; ";
                // When an update moves a message to another chain, the old chain is touched too,
                // so its summary stops pointing at the message.
                if (op.equals("UPDATE"))
                    refresh += "UPDATE chains SET cnt=cnt WHERE id=OLD.chain_id AND OLD.chain_id<>NEW.chain_id; ";
            }
            // The refresh runs last, so the chain trigger it fires finds the message's revision
            // already updated when chainSql embeds it.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS " + name + " AFTER " + op + " ON " + table + " WHEN " + when + " BEGIN "
                    + "SELECT CASE WHEN (SELECT last_seq FROM companion_sequence WHERE singleton=1)>=9223372036854775807 "
                    + "THEN RAISE(ABORT,'companion sequence exhausted') END; "
                    + "UPDATE companion_sequence SET last_seq=last_seq+1 WHERE singleton=1; "
                    + "INSERT INTO companion_events SELECT last_seq,'" + entity + "',CAST(" + row + "." + idColumn + " AS TEXT),'" + eventOp + "'," + payload + ",CAST(strftime('%s','now') AS INTEGER)*1000 FROM companion_sequence WHERE singleton=1; "
                    + "INSERT OR REPLACE INTO companion_revisions SELECT '" + entity + "',CAST(" + row + "." + idColumn + " AS TEXT),last_seq FROM companion_sequence WHERE singleton=1; "
                    + "DELETE FROM companion_events WHERE seq<=(SELECT last_seq-" + EVENT_LIMIT + " FROM companion_sequence WHERE singleton=1); "
                    + refresh
                    + "END");
        }
    }

    /**
     * Ids are cast to TEXT so they reach JSON as strings; the Java side reads them with getString
     * and Long.parseLong.
     */
    private static String id(String s) { return "CAST(" + s + " AS TEXT)"; }
    /**
     * n is the row alias: NEW inside triggers, m in table queries. Only mtype 0 bodies of at most
     * 4096 bytes are inlined as hex; for larger bodies or other types inlineHex is NULL, and the
     * bytes can be read through bodyChunk.
     */
    static String messageSql(String n) {
        return "json_object('id'," + id(n + ".id") + ",'conversationId'," + id(n + ".chain_id")
                + ",'memberId'," + id(n + ".member_id") + ",'nativeType'," + n + ".mtype,'nativeState'," + n + ".state"
                + ",'nativeClientId'," + n + ".cid,'createdAt'," + n + ".ctime*1000,'updatedAt'," + n + ".ttime*1000"
                + ",'size',CAST(length(" + n + ".body) AS TEXT),'inlineHex',CASE WHEN " + n + ".mtype=0"
                + " AND length(" + n + ".body)<=4096 THEN hex(" + n + ".body) ELSE NULL END)";
    }
    /**
     * An empty alias gives bare column names for queries without a table alias. A message is
     * hidden only when its state is below 4096, its mtype is 0 and its body is empty.
     */
    static String visibleMessage(String n) {
        String c = n.isEmpty() ? "" : n + ".";
        return "(" + c + "state>=4096 OR " + c + "mtype<>0"
                + " OR length(" + c + "body)>0)";
    }
    /**
     * latest is a shared FROM/WHERE tail, so all three scalar subqueries pick the same highest-id
     * visible message of the chain. If none exists they all yield NULL. json() keeps lastMessage a
     * nested object rather than a quoted string, which dto relies on. Its revision is 0 when the
     * message was never journaled.
     */
    static String chainSql(String n) {
        String latest = " FROM messages m WHERE m.chain_id=" + n + ".id AND " + visibleMessage("m") + " ORDER BY m.id DESC LIMIT 1";
        String message = "json_set(" + messageSql("m") + ",'$.revision'," + id("coalesce((SELECT seq FROM companion_revisions WHERE entity='message' AND entity_id=CAST(m.id AS TEXT)),0)") + ")";
        return "json_object('id'," + id(n + ".id") + ",'peerId'," + n + ".cuid"
                + ",'name',substr(" + n + ".name,1,1024),'messageCount'," + n + ".cnt,'unread'," + n + ".newcnt"
                + ",'lastMessageId',(SELECT " + id("m.id") + latest + "),'lastActivity',(SELECT m.ctime*1000" + latest + ")"
                + ",'lastMessage'," + "json((SELECT " + message + latest + "))" + ")";
    }
    static String groupSql(String n) {
        return "json_object('id'," + id(n + ".chain_id") + ",'access'," + n + ".my_access"
                + ",'description',substr(" + n + ".description,1,4096),'owner'," + n + ".owner)";
    }
    static String memberSql(String n) {
        return "json_object('id'," + id(n + ".id") + ",'conversationId'," + id(n + ".chain_id")
                + ",'peerId'," + n + ".number,'access'," + n + ".access)";
    }
    /**
     * Names are cut to 1024 characters and notes to 4096. Only whether an image exists is
     * exported, not the image itself.
     */
    static String contactSql(String n) {
        return "json_object('id'," + id(n + ".id") + ",'peerId'," + n + ".uuid,'name',substr(" + n + ".name,1,1024)"
                + ",'notes',substr(" + n + ".notes,1,4096),'favorite'," + n + ".fav"
                + ",'hasAvatar',CASE WHEN length(" + n + ".image)>0 THEN 1 ELSE 0 END)";
    }
    static String peerSql(String n) {
        return "json_object('id'," + id(n + ".id") + ",'peerId'," + n + ".uuid,'name',substr(" + n + ".name,1,1024)"
                + ",'keyState'," + n + ".pub_key_state,'keyTimestamp',CAST(" + n + ".pub_key_ts AS TEXT)"
                + ",'hasAvatar',CASE WHEN length(" + n + ".image)>0 THEN 1 ELSE 0 END)";
    }

    /**
     * Returns 0 when the query yields no row, so head reads 0 without a sequence row and revision
     * reads 0 for an entity never journaled.
     */
    static long number(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args.length == 0 ? null : args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
    /**
     * Throws when install has not run on this database.
     */
    static String epoch(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT value FROM companion_meta WHERE name='db_epoch'", null)) {
            if (!c.moveToFirst()) throw new IllegalStateException("Missing journal");
            return c.getString(0);
        }
    }
    static long head(SQLiteDatabase db) {
        return number(db, "SELECT last_seq FROM companion_sequence WHERE singleton=1");
    }
    static long revision(SQLiteDatabase db, String entity, String id) {
        return number(db, "SELECT seq FROM companion_revisions WHERE entity=? AND entity_id=?", entity, id);
    }
    /**
     * 16 random bytes, encoded as URL-safe Base64 with no padding, give a 22-character token. It
     * serves as both the epoch and the snapshot handle.
     */
    public static String token() {
        byte[] entropy = new byte[16];
        new SecureRandom().nextBytes(entropy);
        return Base64.encodeToString(entropy, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Converts a stored payload into the client form. Only message payloads carry nativeState and
     * get derived fields. A conversation's lastMessage passes through the same conversion
     * recursively.
     */
    static JSONObject dto(String payload) throws Exception {
        JSONObject object = new JSONObject(payload);
        if (object.has("nativeState")) {
            int state = object.getInt("nativeState");
            // States below 8 are incoming and the rest outgoing. For example 10 maps to queued, 14
            // to failed and 5000 to call, and only state 0 counts as verified.
            object.put("direction", state < 8 ? "in" : "out");
            object.put("state", state < 8 ? "received"
                    : state < 12 ? "queued"
                    : state == 16 ? "server-accepted"
                    : state == 18 ? "delivered" : state >= 4096 ? "call" : "failed");
            object.put("verified", state == 0);
            if (!object.isNull("inlineHex")) {
                String hex = object.getString("inlineHex");
                // Each pair of hex digits becomes one byte, so 8 digits give 4 bytes.
                byte[] body = new byte[hex.length() / 2];
                for (int i = 0; i < body.length; i++)
                    body[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                try {
                    // Malformed UTF-8 raises an exception instead of becoming replacement
                    // characters, so undecodable bodies are flagged rather than shown garbled.
                    object.put("text", StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(body)).toString());
                } catch (CharacterCodingException e) {
                    object.put("textUnavailable", true);
                }
            }
            // An mtype 0 body that was too large to inline also has no text, so it is flagged the
            // same way.
            if (object.getInt("nativeType") == 0 && !object.has("text"))
                object.put("textUnavailable", true);
            // The raw hex is removed in every case, so clients only ever see text or the flag.
            object.remove("inlineHex");
        }
        // isNull is true both for a missing key and for JSON null, which covers chains with no
        // visible message.
        if (!object.isNull("lastMessage"))
            object.put("lastMessage", dto(object.getJSONObject("lastMessage").toString()));
        return object;
    }

    public static void cleanupExpired(SQLiteDatabase db, boolean messaging) {
        db.beginTransaction();
        try { cleanup(db, System.currentTimeMillis(), messaging); db.setTransactionSuccessful(); }
        finally { finish(db); }
    }
    /**
     * Child rows are deleted before their parents because the IN subquery finds handles and
     * transfer ids through the parent rows. expires_at<=now treats a lease ending exactly now as
     * expired, which matches page's expires_at>now test.
     */
    static void cleanup(SQLiteDatabase db, long now, boolean messaging) {
        db.execSQL("DELETE FROM companion_snapshot_rows WHERE handle IN(SELECT handle FROM companion_snapshots WHERE expires_at<=?)", new Object[]{now});
        db.execSQL("DELETE FROM companion_snapshots WHERE expires_at<=?", new Object[]{now});
        db.execSQL("DELETE FROM companion_requests WHERE expires_at<=?", new Object[]{now});
        if (messaging) {
            db.execSQL("DELETE FROM companion_chunks WHERE transfer_id IN(SELECT id FROM companion_transfers WHERE expires_at<=?)", new Object[]{now});
            db.execSQL("DELETE FROM companion_transfers WHERE expires_at<=?", new Object[]{now});
        }
    }
    /**
     * endTransaction commits only if setTransactionSuccessful was called and otherwise rolls back.
     * If endTransaction itself throws, a raw ROLLBACK is tried. If that also fails the database is
     * closed, after which Store.sql() rejects further use. The first failure is always rethrown,
     * carrying the later ones as suppressed.
     */
    static void finish(SQLiteDatabase db) {
        try { db.endTransaction(); }
        catch (RuntimeException failure) {
            try { db.rawExecSQL("ROLLBACK"); }
            catch (RuntimeException rollback) { failure.addSuppressed(rollback); try { db.close(); } catch (RuntimeException close) { failure.addSuppressed(close); } }
            throw failure;
        }
    }

    public static final class Store {
        private final SQLiteDatabase db;
        public final boolean messaging;
        public Store(SQLiteDatabase database, boolean messaging) { db = database; this.messaging = messaging; }
        /**
         * Every public Store method goes through this check, so use after close fails with
         * IllegalStateException.
         */
        SQLiteDatabase sql() { if (db == null || !db.isOpen()) throw new IllegalStateException("Database closed"); return db; }

        /**
         * floor is the highest seq that can no longer be read: the oldest kept event minus one, or
         * head when no events remain. With events 501..10500 this gives floor 500 and seq 10500.
         * Numbers are sent as strings.
         */
        public JSONObject cursor() throws Exception {
            SQLiteDatabase database = sql();
            long head = head(database), oldest = number(database, "SELECT coalesce(min(seq),0) FROM companion_events");
            return new JSONObject().put("dbEpoch", epoch(database)).put("seq", Long.toString(head))
                    .put("floor", Long.toString(oldest == 0 ? head : oldest - 1));
        }
        /**
         * A cursor is valid when its epoch matches and floor <= after <= head. For example,
         * after=500 is accepted when event 501 is the oldest kept, but 499 is refused because
         * event 500 is gone. At most min(100, limit) events are read, and next is the last seq
         * returned.
         */
        public JSONObject resume(String epoch, long after, int limit) throws Exception {
            SQLiteDatabase database = sql();
            JSONObject cursor = cursor();
            long floor = Long.parseLong(cursor.getString("floor")), head = Long.parseLong(cursor.getString("seq"));
            if (!epoch(database).equals(epoch) || after < floor || after > head)
                throw new CompanionDataBridge.Problem("CURSOR_GONE");
            JSONArray events = new JSONArray(); long next = after;
            int bytes = 0;
            try (Cursor changes = database.rawQuery("SELECT seq,entity,entity_id,operation,payload FROM companion_events WHERE seq>? ORDER BY seq LIMIT ?", new String[]{Long.toString(after), Integer.toString(Math.min(100, limit))})) {
                while (changes.moveToNext()) {
                    JSONObject event;
                    event = new JSONObject()
                            .put("seq", changes.getString(0)).put("event", changes.getString(1) + "." + changes.getString(3))
                            .put("entityId", changes.getString(2)).put("revision", changes.getString(0))
                            .put("data", dto(changes.getString(4)));
                    int size = event.toString().getBytes(StandardCharsets.UTF_8).length;
                    // The 48000-byte budget always admits the first event, so an oversized event
                    // still moves next forward instead of stalling the client.
                    if (events.length() > 0 && bytes + size > 48000) break;
                    events.put(event); bytes += size;
                    next = changes.getLong(0);
                }
            }
            // Sequences have no gaps, so next < head means events remain to be read.
            return cursor.put("events", events).put("next", Long.toString(next)).put("hasMore", next < head);
        }

        /**
         * Within one transaction this purges expired leases, caps live snapshots at two per grant,
         * records the cut and copies the rows, so the rows match the state at the cut. The lease
         * lasts 300000 ms. Messages themselves are not copied; conversations carry their latest
         * message, and history serves older ones.
         */
        public JSONObject snapshot(String grant) throws Exception {
            SQLiteDatabase database = sql(); database.beginTransaction();
            try {
                long now = System.currentTimeMillis(); cleanup(database, now, messaging);
                // Two live snapshots already existing for the grant cause the third request to be
                // refused.
                if (number(database, "SELECT count(*) FROM companion_snapshots WHERE grant_id=?", grant) >= 2)
                    throw new CompanionDataBridge.Problem("LIMIT_EXCEEDED");
                String handle = token(); long cut = head(database);
                database.execSQL("INSERT INTO companion_snapshots VALUES(?,?,?,?)", new Object[]{handle, grant, cut, now + 300_000L});
                if (messaging) {
                    snapshotTable(database, handle, "conversation", "chains", "id", chainSql("t"));
                    snapshotTable(database, handle, "group", "chat_groups", "chain_id", groupSql("t"));
                    snapshotTable(database, handle, "groupMember", "chat_group_members", "id", memberSql("t"));
                } else {
                    snapshotTable(database, handle, "contact", "contacts", "id", contactSql("t"));
                    snapshotTable(database, handle, "peer", "pub_keys", "id", peerSql("t"));
                }
                database.setTransactionSuccessful();
                return new JSONObject().put("snapshotHandle", handle).put("dbEpoch", epoch(database))
                        .put("cut", Long.toString(cut)).put("next", "0");
            } finally { finish(database); }
        }
        /**
         * count and total restart from the rows already stored for this handle, so the 20000-row
         * cap and the 16777216-byte cap cover all tables of one snapshot together. The row cap is
         * checked against the whole table before copying. The byte cap can fail midway, and the
         * caller's transaction then discards the partial snapshot.
         */
        private static void snapshotTable(SQLiteDatabase db, String handle, String entity, String table, String idColumn, String sql) throws Exception {
            long count = number(db, "SELECT count(*) FROM companion_snapshot_rows WHERE handle=?", handle);
            long total = number(db, "SELECT coalesce(sum(length(CAST(payload AS BLOB))),0) FROM companion_snapshot_rows WHERE handle=?", handle);
            if (count + number(db, "SELECT count(*) FROM " + table) > 20_000L)
                throw new CompanionDataBridge.Problem("LIMIT_EXCEEDED");
            try (Cursor c = db.rawQuery("SELECT " + sql + " FROM " + table + " t ORDER BY " + idColumn, null)) {
                while (c.moveToNext()) {
                    JSONObject dto = dto(c.getString(0)); dto.put("entity", entity).put("revision", Long.toString(revision(db, entity, dto.getString("id"))));
                    String payload = dto.toString();
                    total += payload.getBytes(StandardCharsets.UTF_8).length;
                    if (total > 16_777_216L) throw new CompanionDataBridge.Problem("LIMIT_EXCEEDED");
                    // Positions continue from count, so they run 1, 2, 3 and so on across every
                    // table of the handle.
                    db.execSQL("INSERT INTO companion_snapshot_rows VALUES(?,?,?)", new Object[]{handle, ++count, payload});
                }
            }
        }
        /**
         * The lease must match the handle, the grant and a future expiry; otherwise the result is
         * CURSOR_GONE, so one grant cannot read another's snapshot. Stored payloads are already in
         * client form and are only parsed. The byte budget works as in resume.
         */
        public JSONObject page(String grant, String handle, long after, int limit) throws Exception {
            SQLiteDatabase database = sql(); long cut;
            try (Cursor lease = database.rawQuery("SELECT cut FROM companion_snapshots WHERE handle=? AND grant_id=? AND expires_at>?", new String[]{handle, grant, Long.toString(System.currentTimeMillis())})) {
                if (!lease.moveToFirst()) throw new CompanionDataBridge.Problem("CURSOR_GONE");
                cut = lease.getLong(0);
            }
            JSONArray rows = new JSONArray(); long next = after;
            int bytes = 0;
            try (Cursor c = database.rawQuery("SELECT position,payload FROM companion_snapshot_rows WHERE handle=? AND position>? ORDER BY position LIMIT ?", new String[]{handle, Long.toString(after), Integer.toString(limit)})) {
                while (c.moveToNext()) {
                    String payload = c.getString(1);
                    int size = payload.getBytes(StandardCharsets.UTF_8).length;
                    if (rows.length() > 0 && bytes + size > 48000) break;
                    rows.put(new JSONObject(payload)); bytes += size;
                    next = c.getLong(0);
                }
            }
            // hasMore comes from a count beyond next, because the page may have stopped early on
            // the byte budget before reaching the LIMIT.
            boolean more = number(database, "SELECT count(*) FROM companion_snapshot_rows WHERE handle=? AND position>?", handle, Long.toString(next)) > 0;
            return new JSONObject().put("snapshotHandle", handle).put("dbEpoch", epoch(database)).put("cut", Long.toString(cut))
                    .put("rows", rows).put("next", Long.toString(next)).put("hasMore", more);
        }
        /**
         * Walks the conversation backwards from before, newest first. next is the smallest id
         * returned and can be passed as the next call's before. The result includes the current
         * journal cursor, so the client can follow later changes from that point.
         */
        public JSONObject history(long conversationId, long before, int limit) throws Exception {
            if (!messaging) throw new IllegalStateException();
            SQLiteDatabase database = sql();
            JSONArray messages = new JSONArray(); long next = before;
            int bytes = 0;
            try (Cursor c = database.rawQuery("SELECT " + messageSql("m") + " FROM messages m WHERE chain_id=? AND id<? AND " + visibleMessage("m") + " ORDER BY id DESC LIMIT ?", new String[]{Long.toString(conversationId), Long.toString(before), Integer.toString(limit)})) {
                while (c.moveToNext()) {
                    JSONObject dto = dto(c.getString(0));
                    dto.put("revision", Long.toString(revision(database, "message", dto.getString("id"))));
                    int size = dto.toString().getBytes(StandardCharsets.UTF_8).length;
                    // As in resume, the first message is always taken so paging cannot stall.
                    if (messages.length() > 0 && bytes + size > 48000) break;
                    messages.put(dto); bytes += size;
                    next = Long.parseLong(dto.getString("id"));
                }
            }
            return new JSONObject().put("messages", messages).put("next", Long.toString(next))
                    .put("hasMore", number(database, "SELECT count(*) FROM messages WHERE chain_id=? AND id<? AND " + visibleMessage(""), Long.toString(conversationId), Long.toString(next)) > 0)
                    .put("cursor", cursor());
        }
        /**
         * offset is zero-based and is shifted to SQLite's one-based substr, so offset 0 with
         * length 4 reads bytes 1..4. A missing message gives GONE, and an offset past the end
         * yields an empty result.
         */
        public byte[] bodyChunk(long messageId, long offset, int length) throws Exception {
            if (!messaging || offset < 0 || length < 1 || length > 32768) throw new CompanionDataBridge.Problem("INVALID_ARGUMENT");
            try (Cursor c = sql().rawQuery("SELECT substr(body,?,?) FROM messages WHERE id=?", new String[]{Long.toString(offset + 1), Integer.toString(length), Long.toString(messageId)})) {
                if (!c.moveToFirst()) throw new CompanionDataBridge.Problem("GONE");
                return c.getBlob(0);
            }
        }
        /**
         * Drops every snapshot and, in messaging mode, every transfer owned by the grant, deleting
         * children before parents as cleanup does.
         */
        public void revoke(String grant) {
            SQLiteDatabase database = sql(); database.beginTransaction();
            try {
                database.execSQL("DELETE FROM companion_snapshot_rows WHERE handle IN(SELECT handle FROM companion_snapshots WHERE grant_id=?)", new Object[]{grant});
                database.execSQL("DELETE FROM companion_snapshots WHERE grant_id=?", new Object[]{grant});
                if (messaging) {
                    database.execSQL("DELETE FROM companion_chunks WHERE transfer_id IN(SELECT id FROM companion_transfers WHERE grant_id=?)", new Object[]{grant});
                    database.execSQL("DELETE FROM companion_transfers WHERE grant_id=?", new Object[]{grant});
                }
                database.setTransactionSuccessful();
            } finally { finish(database); }
        }
    }
}
