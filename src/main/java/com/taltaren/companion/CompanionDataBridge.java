/*
 * Runs versioned JSON commands from a companion client against two encrypted stores: the messaging
 * history and the provider's contacts and profile. Each command passes through `execute`, which
 * checks expiry, grant and session epoch, then dispatches by operation name while holding both
 * store locks. Reads are answered directly, and paging positions are kept in a short-lived
 * in-memory token table. Writes go through `mutate`, which records a per-grant receipt keyed by
 * request id and body hash, so a repeated request returns its first result. File uploads follow a
 * fixed order: `file.begin`, then binary chunks via `acceptFileChunk`, then `file.finish`, and
 * finally a `message.send` that consumes the finished upload.
 */
package com.taltaren.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.taltaren.messaging.FileAttachment;
import com.taltaren.provider.DB;
import com.taltaren.provider.PublicInfoCapabilities;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/** Executes companion commands against the messaging and provider stores. Mutations are idempotent per request id. */
public final class CompanionDataBridge {
    /**
     * MAX_TEXT sets four limits: the longest text message in bytes, the upload chunk size, the
     * download slice, and the longest stored avatar string. MAX_COMMAND caps the raw command body
     * in bytes.
     */
    private static final int MAX_COMMAND = 60_000, MAX_TEXT = 32_768;
    private final DB provider;
    private final com.taltaren.messaging.DB history;
    private final Backend backend;
    /**
     * Maps opaque page tokens to saved paging positions. All access goes through its own monitor,
     * because `page`, `position` and `revoke` reach it from inside the store locks.
     */
    private final Map<String, Page> pages = new HashMap<>();
    /**
     * Grants revoked during this object's lifetime. It is only written under both store locks, so
     * `acceptFileChunk` can read it while holding the history lock alone.
     */
    private final Set<String> revoked = new HashSet<>();

    public CompanionDataBridge(DB provider, com.taltaren.messaging.DB history, Backend backend) {
        this.provider = provider; this.history = history; this.backend = backend;
    }

    /**
     * Failure carrying the error code that `execute` and `error` return to the client; the message
     * is the code itself.
     */
    public static final class Problem extends Exception {
        public final String code;
        public Problem(String code) { super(code); this.code = code; }
    }

    /**
     * Callbacks into the phone side. `execute` calls the notification methods after the store
     * locks are released, and discards any RuntimeException they throw.
     */
    public interface Backend {
        boolean phoneOnline();
        String publicSelfId();
        void wakeSender();
        void dataChanged();
        void profileChanged();
    }

    /**
     * Builds the session greeting: the fixed limits, the profile if `profile.read` is granted, and
     * a cursor for each stream the scopes allow. The provider cursor needs both `contacts.read`
     * and `profile.read`, the same pair that `store` requires for `sync.*` on that stream.
     */
    public JSONObject ready(Set<String> scopes) throws Exception {
        JSONObject result = new JSONObject()
            .put("phoneOnline", backend.phoneOnline()).put("maxFileBytes", 1046955)
            .put("fileChunkBytes", MAX_TEXT).put("maxHistoryPage", 100)
            .put("uploadNativeTypes", new JSONArray().put(1).put(16));
        // Locks are always taken history first, then provider, as in `execute` and `revoke`; this
        // shared order keeps these paths from deadlocking on each other.
        synchronized (history) { synchronized (provider) {
            if (scopes.contains("profile.read"))
                result.put("profile", profile(provider.companionStore()));
            JSONObject cursors = new JSONObject();
            if (scopes.contains("history.read"))
                cursors.put("messaging", history.companionStore().cursor());
            if (scopes.contains("contacts.read") && scopes.contains("profile.read"))
                cursors.put("provider", provider.companionStore().cursor());
            result.put("cursors", cursors);
        }}
        return result;
    }

    /**
     * Never throws: every failure becomes an error envelope, and a success reports `committed` for
     * writes and `completed` for reads. The request id stays empty until the body has been parsed
     * and its id validated, so earlier failures echo an empty requestId.
     */
    public JSONObject execute(String grant, String sessionEpoch, long expiresAt,
                              Set<String> scopes, byte[] body) {
        String requestId = "";
        try {
            // The bound is Long.MAX_VALUE minus 86,400,000, so the later `expires + 86_400_000L`
            // receipt expiry in `mutate` cannot overflow.
            if (expiresAt > 9_223_372_036_768_375_807L)
                throw new Problem("INVALID_ARGUMENT");
            if (expiresAt <= System.currentTimeMillis())
                throw new Problem("EXPIRED");
            // The grant must have the same 22-character token form as request ids, because it is a
            // key in receipts, transfers and page tokens.
            token(grant);
            JSONObject value = parse(body);
            // `keys` demands exactly these six fields, no more and no fewer.
            keys(value, "v", "type", "requestId", "sessionEpoch", "op", "args");
            // The version must be a JSON number, not the string "1", before `getInt` is trusted.
            if (!(value.get("v") instanceof Number) || value.getInt("v") != 1
                    || !"command".equals(str(value, "type")))
                throw new Problem("INVALID_ARGUMENT");
            requestId = str(value, "requestId"); token(requestId);
            // A command signed for an earlier session epoch is refused even when its grant is
            // still valid.
            if (!sessionEpoch.equals(str(value, "sessionEpoch")))
                throw new Problem("NOT_APPROVED");
            String op = str(value, "op");
            JSONObject args = value.getJSONObject("args");
            JSONObject result; boolean changed = false, notifyProvider = false;
            synchronized (history) { synchronized (provider) {
                // Revocation is checked inside the locks, so a `revoke` running at the same moment
                // either completes before this check or waits until the command finishes.
                if (revoked.contains(grant))
                    throw new Problem("REVOKED");
                // Checked a second time because waiting for the locks can carry a request past its
                // expiry.
                if (expiresAt <= System.currentTimeMillis())
                    throw new Problem("EXPIRED");
                CompanionJournal.Store messaging = history.companionStore();
                CompanionJournal.Store providerStore = provider.companionStore();
                switch (op) {
                    case "sync.begin":
                        result = store(args, scopes, messaging, providerStore).snapshot(grant);
                        // The snapshot handle and the page token are bound to each other through
                        // the `snapshot:` key. `position` later rejects a page token presented
                        // with a different handle or grant.
                        result.put("next", page(grant, "snapshot:" + result.getString("snapshotHandle"), 0));
                        break;
                    case "sync.page": {
                        CompanionJournal.Store s = store(args, scopes, messaging, providerStore);
                        String token = str(args, "snapshotHandle"); token(token);
                        result = s.page(grant, token, position(grant, "snapshot:" + token, str(args, "pageToken")), limit(args));
                        // The store reports its next position as a decimal string. It is turned
                        // into a fresh page token only when more rows remain; otherwise `next` is
                        // JSON null.
                        long next = Long.parseLong(result.getString("next"));
                        result.put("next", result.getBoolean("hasMore") ? page(grant, "snapshot:" + token, next) : JSONObject.NULL);
                        break; }
                    case "sync.resume": {
                        CompanionJournal.Store s = store(args, scopes, messaging, providerStore);
                        JSONObject cursor = args.getJSONObject("cursor");
                        // Resuming uses the client's own cursor (epoch plus sequence), not a page
                        // token, so it survives token expiry and restarts; sequence 0 is allowed.
                        result = s.resume(cursor.getString("dbEpoch"), decimal(cursor.getString("seq"), true), limit(args));
                        break; }
                    case "history.page": {
                        scope(scopes, "history.read");
                        long chain = decimal(str(args, "conversationId"), false);
                        String key = "history:" + chain;
                        // Without a page token, paging starts from Long.MAX_VALUE, meaning before
                        // every message. With a token, the position must come from the same
                        // conversation's `history:` key.
                        long before = args.has("pageToken")
                            ? position(grant, key, str(args, "pageToken")) : Long.MAX_VALUE;
                        result = messaging.history(chain, before, limit(args));
                        long next = Long.parseLong(result.getString("next"));
                        result.put("next", result.getBoolean("hasMore") ? page(grant, key, next) : JSONObject.NULL);
                        break; }
                    case "message.send":
                        scope(scopes, "messages.send");
                        result = mutate(messaging, grant, requestId, body, op, expiresAt,
                                () -> send(messaging, providerStore, grant, args, scopes));
                        changed = true; break;
                    case "read.mark":
                        scope(scopes, "read.mark");
                        result = mutate(messaging, grant, requestId, body, op, expiresAt,
                                () -> markRead(messaging, args));
                        changed = true; break;
                    case "message.status": {
                        scope(scopes, "history.read");
                        String id = str(args, "requestId"); token(id);
                        // A null hash skips the body comparison in `receipt`, so any stored
                        // receipt for this grant and request id is returned. A missing receipt
                        // yields GONE.
                        JSONObject status = receipt(messaging.sql(), grant, id, null);
                        if (status == null) throw new Problem("GONE");
                        result = status; break;
                    }
                    case "profile.get":
                        scope(scopes, "profile.read"); result = profile(providerStore); break;
                    case "profile.update":
                    case "contact.upsert":
                    case "contact.delete": {
                        // The profile and contact operations share one code path. Only
                        // `profile.update` needs `profile.write` and raises `profileChanged`
                        // afterwards.
                        boolean profile = op.equals("profile.update");
                        scope(scopes, profile ? "profile.write" : "contacts.write");
                        result = mutate(providerStore, grant, requestId, body, op, expiresAt,
                                () -> contact(providerStore, args, op));
                        changed = true; notifyProvider = profile; break;
                    }
                    case "avatar.get":
                        // Scope checks happen inside `avatar`, because the scope needed depends on
                        // which record is asked for.
                        result = avatar(providerStore, args, scopes); break;
                    case "file.begin":
                        scope(scopes, "files.write");
                        result = mutate(messaging, grant, requestId, body, op, expiresAt,
                                () -> beginFile(messaging, grant, args, expiresAt));
                        changed = true; break;
                    case "file.finish":
                        scope(scopes, "files.write");
                        result = mutate(messaging, grant, requestId, body, op, expiresAt,
                                () -> finishFile(messaging, grant, args));
                        changed = true; break;
                    case "file.cancel":
                        scope(scopes, "files.write");
                        result = mutate(messaging, grant, requestId, body, op, expiresAt,
                                () -> cancelFile(messaging, grant, args));
                        changed = true; break;
                    case "file.download": {
                        // Both scopes are required, because the downloaded bytes are message
                        // bodies.
                        scope(scopes, "files.read"); scope(scopes, "history.read");
                        result = download(messaging, args); break;
                    }
                    default: throw new Problem("UNSUPPORTED");
                }
            }}
            // Notifications run after the locks are released and after the transaction has ended.
            // A failing callback cannot turn a committed write into an error reply.
            if (changed) try { backend.dataChanged(); } catch (RuntimeException ignored) {}
            // Only a send wakes the sender, so queued messages go out without waiting.
            if ("message.send".equals(op))
                try { backend.wakeSender(); } catch (RuntimeException ignored) {}
            if (notifyProvider) try { backend.profileChanged(); } catch (RuntimeException ignored) {}
            return new JSONObject().put("v", 1).put("type", "result").put("requestId", requestId)
                .put("status", changed ? "committed" : "completed").put("result", result);
        } catch (Problem problem) {
            return error(requestId, problem.code);
        } catch (SQLiteException error) {
            return error(requestId, "STORAGE_FAILED");
        } catch (IllegalStateException error) {
            return error(requestId, "PHONE_OFFLINE");
        } catch (Exception error) {
            return error(requestId, "INVALID_ARGUMENT");
        }
    }

    /**
     * Reads contact row 0 as the user's own profile. If that row is absent, a stub with id "0" and
     * an empty name is used instead. The live public self id and the row's journal revision are
     * always added.
     */
    private JSONObject profile(CompanionJournal.Store store) throws Exception {
        try (Cursor cursor = store.sql().rawQuery("SELECT "
                + CompanionJournal.contactSql("c") + " FROM contacts c WHERE id=0", null)) {
            JSONObject value = cursor.moveToFirst() ? CompanionJournal.dto(cursor.getString(0))
                : new JSONObject().put("id", "0").put("name", "");
            return value.put("peerId", backend.publicSelfId())
                .put("revision", Long.toString(CompanionJournal.revision(store.sql(), "contact", "0")));
        }
    }

    /**
     * Returns a stored avatar either by numeric `contactId` or by `peerId`. Id "0" is the user's
     * own avatar and needs `profile.read`; every other lookup needs `contacts.read`.
     */
    private JSONObject avatar(CompanionJournal.Store store, JSONObject args, Set<String> scopes)
            throws Exception {
        String where, value;
        if (args.has("contactId")) {
            // `decimal` is called only for validation; the query binds the string itself.
            value = str(args, "contactId"); decimal(value, true);
            scope(scopes, value.equals("0") ? "profile.read" : "contacts.read");
            where = "SELECT avatar FROM contacts WHERE id=?";
        } else {
            value = str(args, "peerId"); PublicInfoCapabilities.decodeIdentity(value);
            scope(scopes, "contacts.read"); where = "SELECT avatar FROM pub_keys WHERE uuid=?";
        }
        try (Cursor cursor = store.sql().rawQuery(where, new String[]{value})) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) throw new Problem("GONE");
            String encoded = cursor.getString(0);
            // The limit applies to the stored base64 text before decoding, so decoding never
            // handles more than MAX_TEXT characters.
            if (encoded.length() > MAX_TEXT) throw new Problem("LIMIT_EXCEEDED");
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // The mime type is reported as fixed, not taken from the data. Re-encoding with
            // NO_WRAP removes any line breaks in the stored form.
            return new JSONObject().put("mime", "image/jpeg")
                .put("bytesBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("sha256", hash(bytes));
        }
    }

    /**
     * Chooses the journal for `sync.*` from the `stream` argument and applies that stream's read
     * scopes. Any other stream name is INVALID_ARGUMENT.
     */
    private static CompanionJournal.Store store(JSONObject args, Set<String> scopes,
            CompanionJournal.Store messaging, CompanionJournal.Store provider) throws Exception {
        String stream = str(args, "stream");
        if (stream.equals("messaging")) { scope(scopes, "history.read"); return messaging; }
        if (stream.equals("provider")) {
            scope(scopes, "contacts.read"); scope(scopes, "profile.read"); return provider;
        }
        throw new Problem("INVALID_ARGUMENT");
    }

    private interface Mutation { JSONObject run() throws Exception; }
    /**
     * Runs one write inside a transaction on the given store. A stored receipt with the same grant
     * and request id is returned instead of running the write again. The receipt stored with a new
     * result adds the stream, epoch, journal head and body hash, so a replay matches the first
     * reply exactly.
     */
    private JSONObject mutate(CompanionJournal.Store store, String grant, String requestId,
            byte[] body, String op, long expires, Mutation action) throws Exception {
        SQLiteDatabase db = store.sql(); String hash = hash(body);
        db.beginTransaction();
        try {
            JSONObject old = receipt(db, grant, requestId, hash);
            // The transaction is still marked successful here, so the lookup commits and `finish`
            // does not see it as a failure.
            if (old != null) { db.setTransactionSuccessful(); return old; }
            // Cleanup runs before the count, so expired receipts do not count toward this grant's
            // 10,000-receipt cap.
            CompanionJournal.cleanup(db, System.currentTimeMillis(), store.messaging);
            if (CompanionJournal.number(db, "SELECT count(*) FROM companion_requests WHERE grant_id=?",
                    grant) >= 10000L)
                throw new Problem("LIMIT_EXCEEDED");
            // The action's writes and the receipt insert share this transaction, so either both
            // persist or neither does.
            JSONObject result = action.run();
            result.put("stream", store.messaging ? "messaging" : "provider")
                .put("dbEpoch", CompanionJournal.epoch(db))
                .put("seq", Long.toString(CompanionJournal.head(db))).put("requestHash", hash);
            // The receipt is kept for one day (86,400,000 ms) beyond the command's own expiry.
            db.execSQL("INSERT INTO companion_requests VALUES(?,?,?,?,?,?)", new Object[]{
                grant, requestId, hash, op, result.toString(), expires + 86_400_000L});
            db.setTransactionSuccessful(); return result;
        } finally { CompanionJournal.finish(db); }
    }
    /**
     * The stored hash is compared with MessageDigest.isEqual over its ASCII bytes. The same
     * request id with a different body gives REQUEST_ID_REUSE rather than a stored result.
     */
    private static JSONObject receipt(SQLiteDatabase db, String grant, String requestId,
            String hash) throws Exception {
        try (Cursor cursor = db.rawQuery("SELECT request_hash,result FROM companion_requests WHERE grant_id=? AND request_id=?",
                new String[]{grant, requestId})) {
            if (!cursor.moveToFirst()) return null;
            if (hash != null && !MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII),
                    cursor.getString(0).getBytes(StandardCharsets.US_ASCII)))
                throw new Problem("REQUEST_ID_REUSE");
            return new JSONObject(cursor.getString(1));
        }
    }

    /**
     * Queues one outgoing message. The target is found by conversation id (which must exist) or by
     * peer id (a missing chain yields 0 and a chain row is created later). Permission is checked
     * before the content, and an upload is consumed only after the message is queued.
     */
    private JSONObject send(CompanionJournal.Store messaging, CompanionJournal.Store providerStore,
            String grant, JSONObject args, Set<String> scopes) throws Exception {
        SQLiteDatabase db = messaging.sql();
        int conversation = 0; String peer;
        if (args.has("conversationId")) {
            conversation = checkedInt(decimal(str(args, "conversationId"), false));
            try (Cursor cursor = db.rawQuery("SELECT cuid FROM chains WHERE id=?",
                    new String[]{Integer.toString(conversation)})) {
                if (!cursor.moveToFirst()) throw new Problem("GONE"); peer = cursor.getString(0);
            }
        } else { peer = str(args, "peerId"); PublicInfoCapabilities.decodeIdentity(peer);
            // A chain id that does not fit an int is cast here without a range check; 0 means no
            // chain exists yet for this peer.
            conversation = (int) CompanionJournal.number(db, "SELECT id FROM chains WHERE cuid=?", peer); }
        // Groups need an active membership; direct peers need an approved public key.
        boolean group = peer.startsWith("GRP:") || peer.startsWith("@");
        // The group case needs exactly one `chat_groups` row with access between 0 and 2; any
        // other count, including duplicates, is NOT_APPROVED.
        if (group) {
            if (CompanionJournal.number(db, "SELECT count(*) FROM chat_groups WHERE chain_id=? AND my_access BETWEEN 0 AND 2",
                    Integer.toString(conversation)) != 1) throw new Problem("NOT_APPROVED");
        } else {
            // A direct peer needs exactly one key row that has state 1, a positive timestamp and
            // non-empty key data.
            if (CompanionJournal.number(providerStore.sql(), "SELECT count(*) FROM pub_keys WHERE uuid=? AND pub_key_state=1 AND pub_key_ts>0 AND length(pub_key_data)>0",
                    peer) != 1) throw new Problem("KEY_APPROVAL_REQUIRED");
        }
        JSONObject content = args.getJSONObject("content"); int type; byte[] payload;
        String kind = str(content, "kind");
        if (kind.equals("text")) {
            payload = str(content, "text").getBytes(StandardCharsets.UTF_8); type = 0;
            // The limit is on UTF-8 bytes, not characters. An empty text is rejected along with an
            // oversized one.
            if (payload.length == 0 || payload.length > MAX_TEXT)
                throw new Problem("LIMIT_EXCEEDED");
        } else if (kind.equals("file")) {
            scope(scopes, "files.write");
            String upload = str(content, "uploadHandle"); token(upload);
            // Only a finished, unexpired upload of this grant can be sent. The stored body is
            // already in its final form from `finishFile`.
            try (Cursor cursor = db.rawQuery("SELECT body,native_type FROM companion_transfers WHERE id=? AND grant_id=? AND finished=1 AND expires_at>?",
                    new String[]{upload, grant, Long.toString(System.currentTimeMillis())})) {
                if (!cursor.moveToFirst()) throw new Problem("GONE");
                payload = cursor.getBlob(0); type = cursor.getInt(1);
            }
            // Type 16 is a wrapped file. It is re-parsed, refused for groups, and must fit the
            // limit reported for this peer, where zero or less means the peer cannot take such
            // files.
            if (type == 16) {
                if (group) throw new Problem("UNSUPPORTED");
                FileAttachment.parse(payload);
                int peerLimit = provider.getGenericFilePayloadLimit(peer);
                if (peerLimit <= 0) throw new Problem("UNSUPPORTED");
                if (payload.length > peerLimit) throw new Problem("LIMIT_EXCEEDED");
            } else if (type != 1) {
                throw new Problem("UNSUPPORTED");
            }
        } else throw new Problem("UNSUPPORTED");
        // The chain row is created only after every check has passed.
        if (conversation == 0) {
            ContentValues values = new ContentValues(); values.put("cuid", peer);
            conversation = checkedInt(db.insertOrThrow("chains", null, values));
        }
        if (!history.addMessageToSend(conversation, type, payload))
            throw new Problem("STORAGE_FAILED");
        // Reads the rowid of the insert made by `addMessageToSend` on this connection. That insert
        // must be the latest one for the id to be correct.
        long messageId = CompanionJournal.number(db, "SELECT last_insert_rowid()");
        if (messageId <= 0 || messageId > Integer.MAX_VALUE) throw new Problem("LIMIT_EXCEEDED");
        // `ctime` is in seconds, so `createdAt` multiplies by 1000 to get milliseconds; a ctime of
        // 5 becomes 5000.
        long created = CompanionJournal.number(db, "SELECT ctime FROM messages WHERE id=?",
                Long.toString(messageId));
        if (kind.equals("file")) {
            String upload = str(content, "uploadHandle");
            // Deleting the transfer makes an upload handle single-use; a replay of the same
            // request is answered from its receipt before reaching this point.
            db.execSQL("DELETE FROM companion_chunks WHERE transfer_id=?", new Object[]{upload});
            db.execSQL("DELETE FROM companion_transfers WHERE id=? AND grant_id=?",
                new Object[]{upload, grant});
        }
        return new JSONObject().put("messageId", Long.toString(messageId))
            .put("conversationId", Integer.toString(conversation)).put("nativeType", type)
            .put("nativeClientId", messageId).put("createdAt", created * 1000)
            .put("revision", Long.toString(CompanionJournal.revision(db, "message", Long.toString(messageId))))
            .put("storedBodyHash", hash(payload)).put("state", "queued");
    }

    /**
     * Lowers a conversation's unread count up to a given message. Requires the conversation's
     * current revision and a message that exists in that conversation.
     */
    private JSONObject markRead(CompanionJournal.Store store, JSONObject args) throws Exception {
        SQLiteDatabase db = store.sql(); String chain = str(args, "conversationId");
        decimal(chain, false); long through = decimal(str(args, "throughMessageId"), false);
        expected(db, "conversation", chain, args);
        if (through > CompanionJournal.number(db, "SELECT coalesce(max(id),0) FROM messages WHERE chain_id=?", chain) ||
            CompanionJournal.number(db, "SELECT count(*) FROM messages WHERE chain_id=? AND id=?",
                chain, Long.toString(through)) != 1) throw new Problem("INVALID_ARGUMENT");
        // The count of unread messages (state below 8) after `through` is passed through min, so
        // the stored count can only fall. Example: newcnt 5 with 2 such later messages becomes 2,
        // while newcnt 1 stays 1.
        db.execSQL("UPDATE chains SET newcnt=min(newcnt,?) WHERE id=?", new Object[]{
            CompanionJournal.number(db, "SELECT count(*) FROM messages WHERE chain_id=? AND id>? AND state<8",
                chain, Long.toString(through)), chain});
        return new JSONObject().put("conversationId", chain)
            .put("revision", Long.toString(CompanionJournal.revision(db, "conversation", chain)));
    }

    /**
     * Handles profile update, contact upsert and contact delete. The profile is always contact 0,
     * while the contact operations may never touch id 0. With no `contactId`, the call is an
     * insert, which skips the revision check but requires a new, valid `peerId`.
     */
    private JSONObject contact(CompanionJournal.Store store, JSONObject args, String op) throws Exception {
        SQLiteDatabase db = store.sql(); boolean profile = op.equals("profile.update");
        boolean delete = op.equals("contact.delete"); String id = profile ? "0" : optional(args, "contactId", "");
        if (!id.isEmpty()) {
            // "0" is only accepted as a decimal for the profile; for a contact it fails here, or,
            // with the zero form allowed, hits NOT_APPROVED just below.
            decimal(id, profile);
            if (!profile && id.equals("0")) throw new Problem("NOT_APPROVED");
            expected(db, "contact", id, args);
        }
        if (delete) {
            // A delete needs an id and must remove exactly one row; otherwise it is GONE.
            if (id.isEmpty() || db.delete("contacts", "id=?", new String[]{id}) != 1)
                throw new Problem("GONE");
            return new JSONObject().put("contactId", id).put("deleted", true);
        }
        String name = str(args, "name");
        if (name.length() > 1024) throw new Problem("LIMIT_EXCEEDED");
        ContentValues values = new ContentValues(); values.put("name", name);
        if (!profile) {
            String notes = optional(args, "notes", "");
            if (notes.length() > 4096) throw new Problem("LIMIT_EXCEEDED");
            values.put("notes", notes);
        }
        boolean insert = id.isEmpty();
        if (insert) {
            String peer = str(args, "peerId"); PublicInfoCapabilities.decodeIdentity(peer);
            // A peer already present as a contact yields REVISION_CONFLICT instead of a duplicate
            // row.
            if (CompanionJournal.number(db, "SELECT count(*) FROM contacts WHERE uuid=?", peer) > 0)
                throw new Problem("REVISION_CONFLICT");
            values.put("uuid", peer); id = Long.toString(db.insertOrThrow("contacts", null, values));
        } else if (db.update("contacts", values, "id=?", new String[]{id}) == 0) {
            if (!profile) throw new Problem("GONE"); values.put("id", 0);
            values.put("uuid", backend.publicSelfId()); db.insertOrThrow("contacts", null, values);
        }
        if (profile) {
            int old = provider.getSettingValueInt("my_pub_info_timestamp", 0);
            // The published profile timestamp, in seconds, must rise strictly. If the stored value
            // equals the current second, old + 1 is used. It must still fit an int.
            long unix = Math.max(System.currentTimeMillis() / 1000, old + 1L);
            if (unix > Integer.MAX_VALUE) throw new Problem("LIMIT_EXCEEDED");
            provider.setSettingValue("my_pub_info_timestamp", Long.toString(unix));
            provider.setSettingValue("my_pub_info_pending", "1");
        }
        return new JSONObject().put("contactId", id)
            .put("revision", Long.toString(CompanionJournal.revision(db, "contact", id)));
    }

    /**
     * Compares the client's `expectedRevision` (0 allowed) with the journal's revision for this
     * record; any difference is REVISION_CONFLICT.
     */
    private static void expected(SQLiteDatabase db, String kind, String id, JSONObject args)
            throws Exception {
        if (decimal(str(args, "expectedRevision"), true)
                != CompanionJournal.revision(db, kind, id))
            throw new Problem("REVISION_CONFLICT");
    }

    /**
     * Opens an upload slot bound to the grant and to the command's expiry. The declared size and
     * digest are fixed here and checked again in `acceptFileChunk` and `finishFile`.
     */
    private JSONObject beginFile(CompanionJournal.Store store, String grant, JSONObject args,
            long expires) throws Exception {
        if (!"message".equals(str(args, "purpose"))) throw new Problem("UNSUPPORTED");
        String name = str(args, "name"), mime = str(args, "mime"), digest = str(args, "sha256");
        long declaredSize = decimal(str(args, "size"), true);
        // The digest must be exactly 64 lowercase hex characters, the form `hash` produces, so the
        // string comparison in `finishFile` can match.
        if (!digest.matches("[0-9a-f]{64}") || declaredSize > 1046955L)
            throw new Problem("LIMIT_EXCEEDED");
        // The return value is discarded. The call runs `FileAttachment.encode`'s handling of this
        // name and mime, with an empty body, before any row is written.
        FileAttachment.encode(name, mime, new byte[0], 1047467);
        int requestedType = args.optInt("nativeType", 16);
        if (requestedType != 1
                && requestedType != 16)
            throw new Problem("UNSUPPORTED");
        if (requestedType == 1
                && !mime.equals("image/jpeg"))
            throw new Problem("INVALID_ARGUMENT");
        SQLiteDatabase db = store.sql();
        // At most four transfer rows per grant. Finished but unsent uploads still count until a
        // send or cancel removes them.
        if (CompanionJournal.number(db, "SELECT count(*) FROM companion_transfers WHERE grant_id=?",
                grant) >= 4L)
            throw new Problem("LIMIT_EXCEEDED");
        String id = CompanionJournal.token();
        db.execSQL("INSERT INTO companion_transfers(id,grant_id,name,mime,size,digest,native_type,expires_at)VALUES(?,?,?,?,?,?,?,?)",
            new Object[]{id, grant, name, mime, declaredSize, digest, requestedType, expires});
        return new JSONObject().put("transferId", id).put("chunkSize", MAX_TEXT)
            .put("maxInflight", 4).put("contiguousOffset", "0");
    }

    /**
     * Stores one binary chunk outside `execute`. It locks only the history store, because
     * transfers and chunks live there. Chunks must arrive in order at 32,768-byte boundaries; an
     * identical resend of a stored chunk is accepted without writing it again.
     */
    public JSONObject acceptFileChunk(String grant, Set<String> scopes, byte[] request) throws Exception {
        scope(scopes, "files.write"); token(grant);
        if (request == null || request.length < 29 || request.length > MAX_TEXT + 29)
            throw new Problem("INVALID_ARGUMENT");
        // Header: 16-byte transfer id, 8-byte offset, 4-byte length, 1-byte last flag; then the chunk.
        ByteBuffer b = ByteBuffer.wrap(request); byte[] raw = new byte[16]; b.get(raw);
        // Encoded with the same URL-safe, unpadded flags as `token`. 16 bytes give 22 characters,
        // so the id matches the transfer ids created in `beginFile`.
        String upload = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        long offset = b.getLong(); int length = b.getInt(); int last = b.get() & 255;
        if (offset < 0 || length <= 0 || length > MAX_TEXT || b.remaining() != length || last > 1)
            throw new Problem("INVALID_ARGUMENT");
        byte[] payload = new byte[length]; b.get(payload);
        synchronized (history) { if (revoked.contains(grant)) throw new Problem("REVOKED");
            SQLiteDatabase db = history.companionStore().sql(); db.beginTransaction();
            try {
                long declaredSize, contiguous;
                try (Cursor cursor = db.rawQuery("SELECT size,offset FROM companion_transfers WHERE id=? AND grant_id=? AND finished=0 AND expires_at>?",
                        new String[]{upload, grant, Long.toString(System.currentTimeMillis())})) {
                    if (!cursor.moveToFirst()) throw new Problem("GONE");
                    declaredSize = cursor.getLong(0); contiguous = cursor.getLong(1);
                }
                // Example with a declared size of 70,000 bytes: chunks start at 0 and 32,768 with
                // full length, and the last starts at 65,536 with 4,464 bytes and the last flag
                // set. Any gap, misaligned offset, short middle chunk, or flag not matching the
                // true end is rejected. A size-0 transfer accepts no chunk at all.
                if ((long) length + offset > declaredSize || offset > contiguous
                        || offset % MAX_TEXT != 0 || (long) offset + length < declaredSize && length != MAX_TEXT
                        || (last == 1) != (offset + (long) length == declaredSize))
                    throw new Problem("INVALID_ARGUMENT");
                // Below the contiguous offset, a chunk is a resend and must match the stored bytes
                // exactly; a different body is REVISION_CONFLICT.
                if (offset < contiguous) {
                    try (Cursor cursor = db.rawQuery("SELECT body FROM companion_chunks WHERE transfer_id=? AND offset=?",
                            new String[]{upload, Long.toString(offset)})) {
                        if (!cursor.moveToFirst() || !MessageDigest.isEqual(payload, cursor.getBlob(0)))
                            throw new Problem("REVISION_CONFLICT");
                    }
                } else {
                    db.execSQL("INSERT INTO companion_chunks VALUES(?,?,?)",
                        new Object[]{upload, offset, payload});
                    // Since `offset` equals `contiguous` here, the new offset is simply the old
                    // one plus this chunk's length.
                    contiguous += length;
                    db.execSQL("UPDATE companion_transfers SET offset=? WHERE id=?",
                        new Object[]{contiguous, upload});
                }
                db.setTransactionSuccessful();
                return new JSONObject().put("transferId", upload).put("contiguousOffset", Long.toString(contiguous));
            } finally { CompanionJournal.finish(db); }
        }
    }

    /**
     * Rebuilds the upload from its ordered chunks and checks it against the declared size and
     * digest. JPEG uploads are validated in place; other uploads are wrapped with
     * `FileAttachment.encode`. The resulting body is stored and the transfer is marked finished
     * for `send`.
     */
    private JSONObject finishFile(CompanionJournal.Store store, String grant, JSONObject args) throws Exception {
        String id = str(args, "transferId"); token(id); SQLiteDatabase db = store.sql();
        String name, mime, digest; int declaredSize, type; long contiguous;
        try (Cursor cursor = db.rawQuery("SELECT name,mime,size,digest,offset,native_type FROM companion_transfers WHERE id=? AND grant_id=? AND finished=0 AND expires_at>?",
                new String[]{id, grant, Long.toString(System.currentTimeMillis())})) {
            if (!cursor.moveToFirst()) throw new Problem("GONE");
            name = cursor.getString(0); mime = cursor.getString(1); declaredSize = cursor.getInt(2);
            digest = cursor.getString(3); contiguous = cursor.getLong(4); type = cursor.getInt(5);
        }
        // Every byte must have arrived before assembly begins.
        if (contiguous != declaredSize) throw new Problem("INVALID_ARGUMENT");
        ByteArrayOutputStream body = new ByteArrayOutputStream(declaredSize);
        long expected = 0;
        try (Cursor cursor = db.rawQuery("SELECT offset,body FROM companion_chunks WHERE transfer_id=? ORDER BY offset",
                new String[]{id})) {
            while (cursor.moveToNext()) {
                byte[] chunk = cursor.getBlob(1);
                // Each chunk must start where the previous one ended and must not run past the
                // declared size.
                if (cursor.getLong(0) != expected || expected + chunk.length > declaredSize)
                    throw new Problem("INVALID_ARGUMENT");
                body.write(chunk); expected += chunk.length;
            }
        }
        byte[] encoded = body.toByteArray();
        if (expected != declaredSize || !digest.equals(hash(encoded)))
            throw new Problem("INVALID_ARGUMENT");
        if (type == 1) {
            // The body must start with the JPEG start bytes FF D8 FF. Then only the bounds are
            // decoded: both sides from 1 to 8192 and at most 16,777,216 pixels, which equals 4096
            // × 4096.
            if (encoded.length < 4 || (encoded[0] & 255) != 0xff || (encoded[1] & 255) != 0xd8
                    || (encoded[2] & 255) != 0xff)
                throw new Problem("INVALID_ARGUMENT");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
            if (!"image/jpeg".equals(options.outMimeType)
                    || options.outWidth < 1 || options.outHeight < 1
                    || options.outWidth > 8192 || options.outHeight > 8192
                    || (long) options.outWidth * options.outHeight > 16_777_216)
                throw new Problem("INVALID_ARGUMENT");
        } else {
            encoded = FileAttachment.encode(name, mime, encoded, 1047467);
        }
        // The chunks are deleted once the assembled body is saved, so only the finished body takes
        // space until `send` consumes it.
        db.execSQL("UPDATE companion_transfers SET body=?,finished=1 WHERE id=?", new Object[]{encoded, id});
        db.execSQL("DELETE FROM companion_chunks WHERE transfer_id=?", new Object[]{id});
        return new JSONObject().put("uploadHandle", id).put("nativeType", type)
            .put("size", Integer.toString(declaredSize)).put("sha256", digest)
            .put("storedBodyHash", hash(encoded));
    }

    /**
     * Drops a transfer and its chunks whether or not it was finished; the only requirement is that
     * this grant owns it.
     */
    private JSONObject cancelFile(CompanionJournal.Store store, String grant, JSONObject args) throws Exception {
        String id = str(args, "transferId"); token(id); SQLiteDatabase db = store.sql();
        if (CompanionJournal.number(db, "SELECT count(*) FROM companion_transfers WHERE id=? AND grant_id=?",
                new String[]{id, grant}) == 0) throw new Problem("GONE");
        db.execSQL("DELETE FROM companion_chunks WHERE transfer_id=?", new Object[]{id});
        db.execSQL("DELETE FROM companion_transfers WHERE id=?", new Object[]{id});
        return new JSONObject().put("transferId", id).put("cancelled", true);
    }

    /**
     * Returns one slice of at most 32,768 bytes of a message body, together with the SHA-256 of
     * the whole body. A slice beyond the start, or any request that names a revision, must match
     * both the current revision and the database epoch, so the slices a client joins all come from
     * one version.
     */
    private JSONObject download(CompanionJournal.Store store, JSONObject args) throws Exception {
        long messageId = decimal(str(args, "messageId"), false);
        long offset = decimal(optional(args, "offset", "0"), true);
        int length = Math.min(MAX_TEXT, args.optInt("length", MAX_TEXT));
        SQLiteDatabase db = store.sql();
        long revision = CompanionJournal.revision(db, "message", Long.toString(messageId));
        if (offset > 0 || args.has("expectedRevision")) {
            if (decimal(str(args, "expectedRevision"), true) != revision
                    || !CompanionJournal.epoch(db).equals(str(args, "dbEpoch")))
                throw new Problem("REVISION_CONFLICT");
        }
        long total; int type;
        try (Cursor cursor = db.rawQuery("SELECT length(body),mtype FROM messages WHERE id=?",
                new String[]{Long.toString(messageId)})) {
            if (!cursor.moveToFirst()) throw new Problem("GONE"); total = cursor.getLong(0); type = cursor.getInt(1);
        }
        // An offset equal to the total is allowed and returns an empty final slice. Bodies over
        // 16,777,216 bytes are refused before hashing.
        if (offset > total || total > 16_777_216L) throw new Problem("LIMIT_EXCEEDED");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The full body is read in 32,768-byte pieces to build the digest. An empty piece before
        // the end means the body is gone.
        for (long pos = 0; pos < total; ) {
            byte[] part = store.bodyChunk(messageId, pos, (int) Math.min(MAX_TEXT, total - pos));
            if (part.length == 0) throw new Problem("GONE"); digest.update(part); pos += part.length;
        }
        StringBuilder full = new StringBuilder();
        for (byte b : digest.digest()) full.append(String.format(Locale.ROOT, "%02x", b & 255));
        byte[] part = store.bodyChunk(messageId, offset, length);
        return new JSONObject().put("messageId", Long.toString(messageId)).put("nativeType", type)
            .put("revision", Long.toString(revision)).put("dbEpoch", CompanionJournal.epoch(db))
            .put("sha256", full.toString()).put("offset", Long.toString(offset))
            .put("size", Long.toString(total)).put("bytesBase64", Base64.encodeToString(part, Base64.NO_WRAP))
            .put("final", offset + part.length == total);
    }

    /**
     * Blocks the grant from now on: new commands and chunks get REVOKED, both journals drop their
     * state for the grant, and its page tokens are discarded.
     */
    public void revoke(String grant) {
        synchronized (history) { synchronized (provider) { revoked.add(grant);
            history.companionStore().revoke(grant); provider.companionStore().revoke(grant);
            synchronized (pages) { pages.values().removeIf(page -> page.grant.equals(grant)); }
        }}
    }

    /**
     * Issues a random page token for a grant, key and position, valid for five minutes. Expired
     * tokens are purged first, and no more than 256 live tokens are kept.
     */
    private String page(String grant, String key, long position) throws Exception {
        synchronized (pages) {
            long now = System.currentTimeMillis(); pages.values().removeIf(page -> page.expires < now);
            if (pages.size() >= 256) throw new Problem("LIMIT_EXCEEDED");
            String id = CompanionJournal.token(); pages.put(id, new Page(grant, key, position)); return id;
        }
    }
    /**
     * Turns a page token back into a position only for the same grant and key. A token stays
     * usable for repeat reads until it expires or its grant is revoked.
     */
    private long position(String grant, String key, String id) throws Exception {
        synchronized (pages) { Page page = pages.get(id); if (page == null || !page.grant.equals(grant)
            || !page.key.equals(key) || page.expires < System.currentTimeMillis())
            throw new Problem("CURSOR_GONE"); return page.position; }
    }
    private static final class Page { String grant, key; long position, expires; Page(String grant,
            String key, long position) { this.grant = grant; this.key = key; this.position = position;
            this.expires = System.currentTimeMillis() + 300_000L; } }

    /**
     * Page size defaults to 50; anything outside 1 to 100 is LIMIT_EXCEEDED rather than being
     * clamped.
     */
    private static int limit(JSONObject args) throws Exception {
        int value = args.optInt("limit", 50);
        if (value < 1 || value > 100) throw new Problem("LIMIT_EXCEEDED");
        return value;
    }
    private static void scope(Set<String> scopes, String scope) throws Problem {
        if (scopes == null || !scopes.contains(scope)) throw new Problem("NOT_APPROVED");
    }
    /**
     * Accepts only 1 to Integer.MAX_VALUE, so zero and any value too large for an int column are
     * rejected.
     */
    private static int checkedInt(long value) throws Problem {
        if (value < 1 || value > Integer.MAX_VALUE) throw new Problem("LIMIT_EXCEEDED");
        return (int) value;
    }
    /**
     * Canonical decimal only: no sign and no leading zeros, and "0" only when `zero` is set.
     * Nineteen digits above Long.MAX_VALUE, such as 9999999999999999999, pass the pattern but fail
     * parsing, and are likewise INVALID_ARGUMENT.
     */
    private static long decimal(String value, boolean zero) throws Problem {
        if (value == null || !value.matches(zero ? "0|[1-9][0-9]{0,18}" : "[1-9][0-9]{0,18}"))
            throw new Problem("INVALID_ARGUMENT"); try { return Long.parseLong(value); }
        catch (NumberFormatException error) { throw new Problem("INVALID_ARGUMENT"); }
    }
    /**
     * 22 URL-safe base64 characters hold 16 bytes plus 4 spare bits. The round-trip comparison
     * rejects strings whose spare bits are non-zero, so each 16-byte value has exactly one
     * accepted spelling.
     */
    private static void token(String value) throws Problem { if (value == null
        || !value.matches("[A-Za-z0-9_-]{22}") || !Base64.encodeToString(Base64.decode(value, Base64.URL_SAFE
            | Base64.NO_PADDING | Base64.NO_WRAP), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
            .equals(value)) throw new Problem("INVALID_ARGUMENT"); }
    /**
     * Lowercase hex SHA-256 of the whole array, always 64 characters.
     */
    private static String hash(byte[] body) throws Exception { StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body))
            out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }
    /**
     * Only STORAGE_FAILED and PHONE_OFFLINE are flagged retryable.
     */
    private static JSONObject error(String requestId, String code) { try { return new JSONObject().put("v", 1)
        .put("type", "result").put("requestId", requestId).put("status", "error").put("error",
            new JSONObject().put("code", code).put("retryable", code.equals("STORAGE_FAILED")
                || code.equals("PHONE_OFFLINE"))); } catch (Exception error) {
        throw new IllegalStateException(error); } }
    /**
     * Every key present must be in the allowed list, and the count must equal the list's length,
     * so each listed key must also be present.
     */
    private static void keys(JSONObject value, String... required) throws Exception { Set<String> allowed
        = new HashSet<>(Arrays.asList(required)); Iterator<String> iterator = value.keys();
        while (iterator.hasNext()) if (!allowed.contains(iterator.next())) throw new Problem("INVALID_ARGUMENT");
        if (value.length() != required.length) throw new Problem("INVALID_ARGUMENT"); }
    /**
     * Empty or oversized bodies (over 60,000 bytes) are refused before any parsing.
     */
    private static JSONObject parse(byte[] body) throws Exception { if (body == null || body.length == 0
        || body.length > MAX_COMMAND) throw new Problem("LIMIT_EXCEEDED"); return CompanionJson.object(body); }
    /**
     * A missing key throws from `get`, and a present but non-string value (for example a number)
     * is INVALID_ARGUMENT.
     */
    private static String str(JSONObject value, String key) throws Exception {
        Object result = value.get(key); if (!(result instanceof String)) throw new Problem("INVALID_ARGUMENT");
        return (String) result;
    }
    /**
     * The fallback applies only when the key is absent; a present non-string value still fails in
     * `str`.
     */
    private static String optional(JSONObject value, String key, String fallback) throws Exception {
        return value.has(key) ? str(value, key) : fallback;
    }
}
