package com.taltaren.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.taltaren.R;
import com.taltaren.companion.CompanionJournal;
import com.taltaren.connector.CallHistory;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Contact;
import com.taltaren.connector.GroupMember;
import com.taltaren.connector.Message;
import com.taltaren.connector.MsgInfo;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;
import com.taltaren.utils.EncryptedDatabaseUpgrade;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

// Encrypted message database: helper that opens and upgrades the store, table schemas,
// message constants, settings access, export of a migration snapshot and listing of chats.
public abstract class DB {

    public final static String		DB_NAME = "messaging";
    /**
     * Schema version handed to the open helper; upgradeSqlDB has steps for files older than 2 and
     * older than 4, so raising this needs a matching step there.
     */
    public final static int			DB_VERSION = 4;
    /**
     * Set by InitDbFile and read by open() for the format check, so InitDbFile must run before
     * open(); until then open() passes null to EncryptedDatabaseUpgrade.
     */
    public static File DB_FILE = null;

    private static final String TAG = "MESSAGING_DB";
    private static boolean mbDEBUG;

    private static final int AvatarSize = 128;

    private static final int GRP_CHAT_BLOCK_GENESIS = 0;
    private static final int GRP_CHAT_BLOCK_STATUS = 1;
    private static final int GRP_CHAT_BLOCK_AGREEMENT = 2;

    /**
     * Command codes carried in the first 4 bytes of a group control body (message type 255).
     * validateGroupCommand accepts only 0 to 3, and the builders below write these same values as
     * literals.
     */
    private static final int GRP_CHAT_CMD_INVITE = 0;
    private static final int GRP_CHAT_CMD_INVITE_ANSWER = 1;
    private static final int GRP_CHAT_CMD_SYNC = 2;
    private static final int GRP_CHAT_CMD_SYNC_ANSWER = 3;

    /**
     * Eight-byte marker at the start of a block header signed in the newer format; buildAndSignCmd
     * writes it before the signature and ParseAndCheckGrpBlock compares against it to choose how
     * to verify.
     */
    private static final byte[] GROUP_SIGNATURE_V2 = {66, 81, 71, 83, 2, 0, 0, 0};

    /**
     * Call records share the messages table, with states from 4096 up to but not including
     * MSG_HISTORY_END (4112); GetHistoryList and DeleteHistory select that range, and getMessages
     * always keeps such rows.
     */
    public static final int MSG_HISTORY_BASE = 4096;
    public static final int MSG_HISTORY_IN_FAILED = 4096;
    public static final int MSG_HISTORY_INCOMMING = 4097;
    public static final int MSG_HISTORY_OUT_CALLING = 4098;
    public static final int MSG_HISTORY_OUT_WAITING = 4099;
    public static final int MSG_HISTORY_CONV_IN = 4100;
    public static final int MSG_HISTORY_CONV_OUT = 4101;
    public static final int MSG_HISTORY_IN_DECLINED = 4102;
    public static final int MSG_HISTORY_OUT_DECLINED = 4103;
    public static final int MSG_HISTORY_VID_INCOMMING = 4105;
    public static final int MSG_HISTORY_VID_OUT_CALLING = 4106;
    public static final int MSG_HISTORY_VID_OUT_WAITING = 4107;
    public static final int MSG_HISTORY_VID_CONV_IN = 4108;
    public static final int MSG_HISTORY_VID_CONV_OUT = 4109;
    public static final int MSG_HISTORY_VID_IN_DECLINED = 4110;
    public static final int MSG_HISTORY_VID_OUT_DECLINED = 4111;
    public static final int MSG_HISTORY_END = 4112;

    /**
     * States fall in ranges the queries below rely on: received copies 0 to 7, queued outgoing 8
     * to 11 (the range getMessageToSend scans), send errors 12 to 15, then 16 once handed to the
     * server. DRAFT is never stored; getChains only sets it on a preview.
     */
    public static final int MSG_STATE_DRAFT = -1;
    public static final int MSG_STATE_RECEIVED_CONFIRMED = 0;
    public static final int MSG_STATE_RECEIVED_UNSIGNED = 1;
    public static final int MSG_STATE_RECEIVED_NO_KEY = 2;
    public static final int MSG_STATE_RECEIVED_BAD_KEY = 3;
    public static final int MSG_STATE_RECEIVED_BAD_SIGNATURE = 4;
    public static final int MSG_STATE_RECEIVED_NOT_CONFIRMED = 6;
    public static final int MSG_STATE_RECEIVED_MAX = 7;
    public static final int MSG_STATE_SENDING_MIN = 8;
    /**
     * State 8 marks a row that getMessageToSend may pass from group member to group member; state
     * 9 marks a row meant for exactly one member, which is never passed on to others.
     */
    public static final int MSG_STATE_SENDING_DEFAULT = 8;
    public static final int MSG_STATE_SENDING_PERSONAL = 9;
    public static final int MSG_STATE_SENDING_MAX = 11;
    public static final int MSG_STATE_SEND_ERROR_MIN = 12;
    public static final int MSG_STATE_SEND_ERROR_NO_KEY = 12;
    public static final int MSG_STATE_SEND_ERROR_BAD_KEY = 13;
    public static final int MSG_STATE_SEND_ERROR_NOT_CONF = 14;
    public static final int MSG_STATE_SEND_ERROR_BAD_CODING = 15;
    public static final int MSG_STATE_SEND_ERROR_MAX = 15;
    public static final int MSG_STATE_SENT_TO_SERVER = 16;
    public static final int MSG_STATE_PARTIAL_SENT = 17;
    public static final int MSG_STATE_DELIVERED = 18;
    public static final int MSG_STATE_NO_SUCH_ABONENT = 21;
    public static final int MSG_STATE_FAILURE = 32;


    /**
     * Must run before open(): resolves the platform database path for DB_NAME and keeps it in
     * DB_FILE for the format check.
     */
    public static void InitDbFile(Context ctx)
    {
        DB_FILE = ctx.getDatabasePath(DB_NAME);
        Log.i(TAG, "DB file: " + DB_FILE.getAbsolutePath());
    }


    /**
     * Only keeps the context; nothing is opened until open() is called with the password.
     */
    public DB(Context mCtx)
    {
        this.mCtx = mCtx;
    }


    // Text shown for a group control message; the command code is in the first 4 bytes
    public static String getGroupMetaMsgText(Context context, byte[] data, int length, GroupMember member)
    {
        int cmd = CT.getInt32(data, 0);
        // The display name falls back to CT.getHexFromNumber of the member number when there is no
        // contact or its name is empty; a null member gives the generic texts without a name.
        String memberName = null;
        if (member != null)
        {
            Contact contact = (Contact) member.ContactInfo;
            if (contact != null && contact.Name != null && contact.Name.length() > 0)
                memberName = contact.Name;
            else
                memberName = CT.getHexFromNumber(member.Number);
        }

        if (cmd == GRP_CHAT_CMD_INVITE)
        {
            if (memberName != null && memberName.length() > 0)
                return context.getString(R.string.msgInvitationSentTo) + " " + memberName;
            return context.getString(R.string.msgInvitationSent);
        }

        if (cmd == GRP_CHAT_CMD_INVITE_ANSWER)
        {
            String text;
            if (memberName != null && memberName.length() > 0)
                text = context.getString(R.string.msgInvitationFrom) + " " + memberName + " ";
            else
                text = context.getString(R.string.msgInvitation) + " ";

            // The second int is the block count of the answer: HandleInvitation sends one signed
            // agreement block on accept and none on decline, so any positive count reads as
            // accepted.
            if (CT.getInt32(data, 4) > 0)
                return text + context.getString(R.string.msgInvitationAcepted);
            return text + context.getString(R.string.msgInvitationDeclined);
        }

        // Sync and sync answer (2 and 3) share one text; any other code is shown with its raw
        // value.
        if (cmd != GRP_CHAT_CMD_SYNC && cmd != GRP_CHAT_CMD_SYNC_ANSWER)
            return "Group control message " + cmd;

        return context.getString(R.string.msgGroupSync);
    }


    public synchronized boolean isOpen()
    {
        // Only reflects whether open() succeeded and close() has not run since.
        return (mDB != null);
    }


    public synchronized boolean open(String password)
    {
        // Repeated calls return true without checking the password again.
        if (mDB != null)
            return true;

        try
        {
            // The native SQLCipher library must be loaded before the helper touches the file.
            System.loadLibrary("sqlcipher");
            // Brings an existing file into the format the current library expects before the
            // helper opens it; a false result ends the open with nothing opened.
            if (!EncryptedDatabaseUpgrade.ensureCurrentFormat(DB_FILE, password))
                return false;

            // getWritableDatabase runs onCreate for a new file, or onUpgrade when the stored
            // version is below DB_VERSION.
            mDBHelper = new DBHelper(mCtx, DB_NAME, password, DB_VERSION);
            mDB = mDBHelper.getWritableDatabase();
            // Expired companion journal rows are purged on every successful open.
            CompanionJournal.cleanupExpired(mDB, true);

            getSettingValue("crypt_id");
            // The password is kept under crypt_id because createMigrationSnapshot keys the
            // exported copy with that stored value.
            setSettingValue("crypt_id", password);
            // Caches this device's server id; group code compares it with block creators and
            // member numbers, and setSettingValue keeps it current when my_uuid changes.
            mMyServerUUID = getSettingValue("my_uuid");

            return true;
        }
        catch (Exception e)
        {
            // Any failure, including a wrong password, releases whatever was opened so isOpen()
            // stays false.
            close();
            Log.e(TAG, "Database open failed; existing files and migration backups retained", e);
            return false;
        }
    }


    public synchronized void close()
    {
        // The database is closed before its helper, and both references are cleared so a later
        // open() starts over.
        if (mDB != null)
        {
            mDB.close();
            mDB = null;
        }

        if (mDBHelper != null)
        {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    /**
     * Builds a new store around the current handle on each call, so it should be called only after
     * open() has succeeded.
     */
    public synchronized CompanionJournal.Store companionStore()
    {
        return new CompanionJournal.Store(mDB, true);
    }

    /**
     * Writes a full encrypted copy of the database to a new file in the cache directory and
     * returns that file to the caller. It throws when the database is closed or no key is stored.
     */
    public synchronized File createMigrationSnapshot() throws Exception {
        if (mDB == null || !mDB.isOpen())
            throw new IOException("Message database is closed");
        // The copy is keyed with the same password open() stored under crypt_id, so it opens with
        // that password.
        String key = getSettingValue("crypt_id");
        if (key == null || key.isEmpty())
            throw new IOException("Message key unavailable");

        // createTempFile reserves a unique name; the empty file is then deleted so the path is
        // free when ATTACH creates the database there.
        File out = File.createTempFile("message-transfer-", ".db", mCtx.getCacheDir());
        if (!out.delete())
            throw new IOException("Cannot prepare snapshot");

        boolean attached = false;
        try {
            // Path and key go in as bound parameters; the attached copy is encrypted with that
            // key.
            mDB.execSQL("ATTACH DATABASE ? AS migration_snapshot KEY ?",
                    new Object[]{out.getPath(), key});
            attached = true;
            // Export runs inside a transaction so the copy reflects one consistent state of the
            // main database.
            mDB.beginTransaction();
            try {
                try (Cursor exported = mDB.rawQuery(
                        "SELECT sqlcipher_export('migration_snapshot')", null)) {
                    // sqlcipher_export yields one row when it completes; no row is treated as a
                    // failed export.
                    if (!exported.moveToFirst())
                        throw new IOException("Export did not complete");
                }
                // The copy gets the main schema version, so a helper opening it later does not
                // treat it as a new file and run onCreate again.
                mDB.execSQL("PRAGMA migration_snapshot.user_version = " + mDB.getVersion());
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
            // Detaching releases the copy from this connection before it is flushed to storage.
            mDB.execSQL("DETACH DATABASE migration_snapshot");
            attached = false;
            // Append mode leaves the contents untouched; the stream is opened only to sync the
            // file to storage.
            try (FileOutputStream stream = new FileOutputStream(out, true)) {
                stream.getFD().sync();
            }
            return out;
        } catch (Throwable failed) {
            // On failure the copy is detached if still attached, then the file and its journal
            // side files (the empty suffix is the file itself) are deleted before rethrowing.
            if (attached) {
                try { mDB.execSQL("DETACH DATABASE migration_snapshot"); }
                catch (Exception ignored) {}
            }
            for (String sidecar : new String[]{"", "-wal", "-shm", "-journal"})
                new File(out.getPath() + sidecar).delete();
            throw failed;
        }
    }



    /**
     * Stores or updates a setting, and a null value deletes it. Unlike getSettingValue it does not
     * check isOpen, so the database must be open.
     */
    public void setSettingValue(String name, String val)
    {
        synchronized (this)
        {
            if (val != null)
            {
                Cursor c = mDB.query("settings", null, "setting = ?", new String[]{name}, null, null, null);
                if (c.moveToFirst())
                {
                    String _val = c.getString(c.getColumnIndex("value"));
                    try
                    {
                        c.close();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    // Writes only when the stored value differs.
                    if (_val == null || !_val.equals(val))
                        mDB.execSQL("UPDATE settings SET value = ? WHERE setting = ?;", new Object[]{val, name});
                }
                else
                {
                    try
                    {
                        c.close();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    // The schema puts no unique constraint on setting, so this lookup before
                    // insert is what keeps one row per name.
                    mDB.execSQL("INSERT INTO settings (setting, value) VALUES(?, ?);", new Object[]{name, val});
                }

                // Keeps the cached server id in step with the stored my_uuid.
                if (name.equals("my_uuid"))
                {
                    try
                    {
                        mMyServerUUID = val;
                    } catch (Exception ex)
                    {
                    }
                }
            }
            else
            {
                // Null removes every row with this name.
                mDB.execSQL("DELETE FROM settings WHERE setting = ?;", new Object[]{name});
            }
        }
    }



    /**
     * Returns null when the database is closed, an empty string when the setting is missing,
     * otherwise the stored value; the typed getters below treat null and empty the same.
     */
    public String getSettingValue(String name)
    {
        if (!isOpen())
            return null;

        String val = "";
        synchronized (this)
        {
            Cursor c = mDB.query("settings", null, "setting = ?", new String[]{name}, null, null, null);
            if (c.moveToFirst())
            {
                val = c.getString(c.getColumnIndex("value"));
            }

            try
            {
                c.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return val;
    }



    /**
     * Falls back to defValue when the setting is missing, empty or the database is closed.
     */
    public String getSettingValueStr(String name, String defValue)
    {
        String val = getSettingValue(name);
        if (val == null || val.length() == 0)
            return defValue;
        return val;
    }



    /**
     * Falls back to defValue when the setting is missing, empty or the database is closed;
     * otherwise the text is parsed as a decimal int.
     */
    public int getSettingValueInt(String name, int defValue)
    {
        String val = getSettingValue(name);
        if (val == null || val.length() == 0)
            return defValue;

        try
        {
            return Integer.parseInt(val);
        }
        catch (Exception ex)
        {
        }
        return 0;
    }



    /**
     * Same lookup as getSettingValueInt, parsed as a long.
     */
    public long getSettingValueLong(String name, long defValue)
    {
        String val = getSettingValue(name);
        if (val == null || val.length() == 0)
            return defValue;

        try
        {
            return Long.parseLong(val);
        }
        catch (Exception ex)
        {
        }
        return 0;
    }



    /**
     * Overwrites the chain's draft column; a null message clears it, and an unknown chain id
     * updates nothing.
     */
    public void SaveDraftMessage(int chainID, String msg)
    {
        synchronized (this)
        {
            ContentValues values = new ContentValues();
            values.put("msg_draft", msg);
            mDB.update("chains", values, "id = ?", new String[]{String.valueOf(chainID)});
        }
    }



    /**
     * Returns null when the chain is missing or has no draft.
     */
    public String GetDraftMessage(int chainID)
    {
        synchronized (this)
        {
            String msg = null;
            Cursor c = mDB.rawQuery("SELECT msg_draft FROM chains where id = ?", new String[]{String.valueOf(chainID)});
            if (c.moveToFirst())
            {
                msg = c.getString(c.getColumnIndex("msg_draft"));
            }
            c.close();
            return msg;
        }
    }




    /**
     * Builds the chat list. Without getLastMessage every chain is returned in query order; with
     * it, each chain gets its newest message and the list is kept sorted by that message's ttime,
     * newest first, with chains lacking a message at the end. A non-empty FTFilter keeps only
     * chains that have a matching text message.
     */
    public ArrayList<Chain> getChains(boolean getLastMessage, String FTFilter)
    {
        ArrayList<Chain> list = new ArrayList<Chain>();

        synchronized (this)
        {
            try
            {
                // The filter is used as a LIKE pattern on the body, wrapped in % on both sides.
                boolean filter_use = (FTFilter != null && FTFilter.length() > 0);
                // LEFT JOIN keeps peer chains, which have no chat_groups row; their group columns
                // come back null.
                Cursor c1 = mDB.rawQuery("SELECT chains.id, chains.cuid, cnt, newcnt, name, avatar, my_access, msg_draft " +
                                                 " FROM chains " +
                                                 " LEFT JOIN chat_groups ON chains.id = chat_groups.chain_id"
                        , null);
                if (c1.moveToFirst())
                {
                    do
                    {
                        Chain chain = new Chain(c1.getInt(c1.getColumnIndex("id")), c1.getString(c1.getColumnIndex("cuid")),
                                                c1.getInt(c1.getColumnIndex("cnt")), c1.getInt(c1.getColumnIndex("newcnt")),
                                                c1.getString(c1.getColumnIndex("name")));
                        // Group-only columns are read only for chains that Chain.isPeer does not
                        // report as peer chats.
                        if (!chain.isPeer())
                        {
                            chain.Access = c1.getInt(c1.getColumnIndex("my_access"));
                            String strAvatar = c1.getString(c1.getColumnIndex("avatar"));
                            if (strAvatar != null && strAvatar.length() > 0)
                                chain.Avatar = Base64Coder.decode(strAvatar);
                        }

                        // One extra query per chain fetches its newest message (highest id),
                        // limited to text messages when filtering.
                        if (getLastMessage)
                        {
                            String MsgQuery = "SELECT id, member_id, chain_id, state, ttime, ctime, mtype FROM messages WHERE chain_id = ?";
                            String args[] = null;
                            if (filter_use)
                            {
                                MsgQuery += " AND mtype = 0 AND body like ? ";
                                args = new String[2];
                                args[0] = String.valueOf(chain.ID);
                                args[1] = "%" + FTFilter + "%";
                            }
                            else
                            {
                                args = new String[1];
                                args[0] = String.valueOf(chain.ID);
                            }
                            // The highest id stands for the newest message, since ids grow with
                            // each insert.
                            MsgQuery += " ORDER BY id DESC LIMIT 1";

                            Cursor c2 = mDB.rawQuery(MsgQuery, args);
                            if (c2 != null && c2.moveToFirst())
                            {
                                chain.LastMessage = createMessageFromCursor(c1.getInt(c2.getColumnIndex("id")), c2, 0);
                                // The query has no body column, so createMessageFromCursor leaves
                                // Body empty; text (0) and control (255) bodies are fetched by id
                                // for the preview.
                                if (chain.LastMessage != null && (chain.LastMessage.MType == 0 || chain.LastMessage.MType == 255))
                                {
                                    chain.LastMessage.Body = getMessageBody(chain.LastMessage.ID);
                                }
                            }

                            if (c2 != null)
                                c2.close();

                            if (chain.LastMessage != null)
                            {
                                int idx;
                                // Insertion sort on the last message's ttime: the scan stops at
                                // the first entry that is older or has no last message. Example:
                                // A(50), B(30), C(none) plus new D(40) stops at B, giving A, D, B,
                                // C.
                                for (idx = 0; idx < list.size(); idx++)
                                {
                                    Message lm = list.get(idx).LastMessage;
                                    if (lm == null)
                                        break;

                                    if (chain.LastMessage.TTime > lm.TTime)
                                        break;
                                }

                                // A saved draft replaces the preview text and marks it
                                // MSG_STATE_DRAFT; the chain keeps the sort position of its real
                                // last message.
                                String draft = c1.getString(c1.getColumnIndex("msg_draft"));
                                if (draft != null && draft.length() > 0)
                                {
                                    chain.LastMessage.Body = (mCtx.getString(R.string.msgDraft) + ": " + draft).getBytes();
                                    chain.LastMessage.MType = 0;
                                    chain.LastMessage.State = DB.MSG_STATE_DRAFT;
                                }

                                list.add(idx, chain);
                            }
                            else
                            {
                                // Chains without messages are appended only when not filtering, so
                                // a filter drops them.
                                if (!filter_use)
                                    list.add(chain);
                            }
                        }
                        else
                        {
                            list.add(chain);
                        }

                    }
                    while (c1.moveToNext());


                    if (mbDEBUG)
                        Log.v(TAG, "getChains > got: " + String.valueOf(list.size()));
                }
                try
                {
                    c1.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return list;
    }




    /**
     * Stores the per-chain notification setting; the schema default for this column is -1 until
     * set.
     */
    public void SetChainNotification(int chainID, int notif)
    {
        synchronized (this)
        {
            mDB.execSQL("UPDATE chains SET notification =" + String.valueOf(notif) + " WHERE id =" + String.valueOf(chainID) + ";");
        }
    }



    /**
     * Stores the per-chain vibration setting; the schema default for this column is -1 until set.
     */
    public void SetChainVibration(int chainID, int vibr)
    {
        synchronized (this)
        {
            mDB.execSQL("UPDATE chains SET vibration =" + String.valueOf(vibr) + " WHERE id =" + String.valueOf(chainID) + ";");
        }
    }



    private DBHelper mDBHelper;
    /**
     * True only while ReceiveMessage runs; internalInjectMessage, EnsureGroupSignatureV2 and
     * propagateReceiveStorageFailure then throw storage failures instead of returning false, so
     * the whole receive transaction rolls back.
     */
    private boolean receivingMessage;
    /**
     * Null until open() succeeds and again after close().
     */
    private SQLiteDatabase mDB = null;
    /**
     * This device's own server id, loaded by open() from the my_uuid setting; group logic treats
     * it as me when comparing with owners, block creators and member numbers.
     */
    public String mMyServerUUID = null;


    private Context mCtx;



    /**
     * Single-statement table definitions matching the schema that createSQLNewDB issues inline.
     */
    private static final String CREATE_MESSAGES = "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, chain_id INTEGER NOT NULL, member_id INTEGER NOT NULL DEFAULT 0,state INTEGER NOT NULL DEFAULT 0, ttime INTEGER NOT NULL DEFAULT 0, ctime INTEGER NOT NULL, cid INTEGER NOT NULL DEFAULT 0, body BLOB NOT NULL, mtype INTEGER NOT NULL DEFAULT 0);";
    private static final String CREATE_FAILED_GROUP_MSG = "CREATE TABLE failed_group_msg (msg_id INTEGER NOT NULL, number VARCHAR(45), first_time INTEGER NOT NULL DEFAULT 0, last_time INTEGER NOT NULL DEFAULT 0, UNIQUE(msg_id, number));";
    private static final String CREATE_CHAINS = "CREATE TABLE chains (id INTEGER PRIMARY KEY AUTOINCREMENT, cuid VARCHAR(45) NOT NULL, cnt INTEGER NOT NULL DEFAULT 0,newcnt INTEGER NOT NULL DEFAULT 0,name TEXT DEFAULT NULL,notification TINYINT NOT NULL DEFAULT -1,vibration TINYINT NOT NULL DEFAULT -1,sound TEXT DEFAULT NULL,msg_draft TEXT DEFAULT NULL);";
    private static final String CREATE_FAILED_NUMBERS = "CREATE TABLE failed_numbers (number VARCHAR(45) PRIMARY KEY, first_time INTEGER NOT NULL DEFAULT 0, last_time INTEGER NOT NULL DEFAULT 0, last_error TEXT NULL);";
    private static final String CREATE_CHAT_GROUPS = "CREATE TABLE chat_groups (chain_id INTEGER PRIMARY KEY,my_access INTEGER NOT NULL,description TEXT DEFAULT NULL,avatar TEXT DEFAULT NULL,owner VARCHAR(45) DEFAULT NULL,genesis BLOB NOT NULL,genesis_hash BLOB NOT NULL,full_hash BLOB NOT NULL);";
    private static final String CREATE_CHAT_GROUP_MEMBERS = "CREATE TABLE chat_group_members (id INTEGER PRIMARY KEY AUTOINCREMENT, chain_id INTEGER NOT NULL,number VARCHAR(45) NOT NULL, state_block BLOB DEFAULT NULL,stblk_hash BLOB DEFAULT NULL,access INTEGER NOT NULL DEFAULT 0);";
    private static final String CREATE_CHAT_GROUP_MEMBERS_IDX = "CREATE INDEX IF NOT EXISTS idx_group_members_chain ON chat_group_members(chain_id);";
    private static final String CREATE_SETTINGS = "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting TEXT NOT NULL, value TEXT NOT NULL); ";



    /**
     * Opens the encrypted file with the password as key and forwards creation and upgrade to the
     * outer class, so all schema code lives in createSQLNewDB and upgradeSqlDB.
     */
    private class DBHelper extends SQLiteOpenHelper
    {

        public DBHelper(Context context, String name, String crypt_key, int version)
        {
            // The password given to open() becomes the database key; version drives onCreate and
            // onUpgrade.
            super(context, name, crypt_key, null, version, 1, null, null, false);
        }


        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createSQLNewDB(db);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only the old version is passed; upgradeSqlDB always brings the file to the current
            // schema.
            upgradeSqlDB(db, oldVersion);
        }
    }


    //----------------------------------------------------------------------
    //
    private void addAvatar(ContentValues cv, byte[] imageData)
    {
        // No image leaves the avatar key out of the values, so an update keeps the previously
        // stored avatar.
        if (imageData == null || imageData.length <= 0)
            return;

        // Precondition: the bytes must decode as an image, since the following calls use the
        // bitmap directly.
        Bitmap source  = BitmapFactory.decodeByteArray(imageData,0,imageData.length);

        // The shorter side bounds the square crop.
        int     size = source.getWidth() < source.getHeight() ?
                       source.getWidth() : source.getHeight();

        int    nFFilmSizes = size * 9 / 16; // centered square of 9/16 of the shorter side

        Log.i("MESSAGING_DB", "Original picture jpeg size: " + imageData.length);
        Log.i("MESSAGING_DB", "Original picture size: " +
                            source.getWidth() + "x" + source.getHeight() +
                            ", center cutted size for avatar: " +
                                nFFilmSizes + "x" + nFFilmSizes);

        // The crop is centred: a 1600x1200 picture gives size 1200 and a 675-pixel square taken
        // from x 462, y 262.
        Bitmap cutted_source = Bitmap.createBitmap(source,
                (source.getWidth()-nFFilmSizes)/2,
                (source.getHeight() - nFFilmSizes)/2,
                nFFilmSizes,
                nFFilmSizes);

        // The crop is scaled to a fixed 128 by 128 with filtering, whatever the source size.
        Bitmap avatar = Bitmap.createScaledBitmap(cutted_source,
                128,
                128,
                true);

        Log.i("MESSAGING_DB", "Avatar new size: " + avatar.getWidth() + "x" + avatar.getWidth());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the output; the stored avatar
        // is this PNG whatever the input format was.
        avatar.compress(Bitmap.CompressFormat.PNG,100, bos);
        imageData = bos.toByteArray();

        Log.i("MESSAGING_DB", "Avatar jpeg size: " + imageData.length);

        // Stored as Base64 text because the avatar column is TEXT; readers decode it with
        // Base64Coder.decode.
        cv.put("avatar", new String(Base64Coder.encode(imageData)));
    }

    /**
     * Digest that newer signatures cover: SHA-256 over a fixed label, a zero separator byte, then
     * the block content. Content shorter than 76 bytes is refused: group id (20), type (4),
     * timestamp (4), creator length (4) and a 44-character creator.
     */
    private static byte [] groupSignatureDigest(final byte[] data, int offset, int length)
    {
        // The range test is written as offset > data.length - length so a huge length cannot
        // overflow a sum.
        if (data == null || length < 76 ||
            offset < 0 || offset > data.length - length)
            return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The fixed label and separator keep this digest distinct from a plain SHA-256 of the
            // same content.
            digest.update("taltaren/group-block/v2".getBytes(StandardCharsets.US_ASCII));
            digest.update((byte)0);
            digest.update(data, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * Accepts an identity only if CT.isValidNumber accepts it and its character at index 42,
     * looked up in a 64-symbol alphabet, has both low bits clear.
     */
    private static boolean canonicalGroupIdentity(final String identity)
    {
        if (!CT.isValidNumber(identity))
            return false;
        final String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
        // the character at position 42 must carry a value with the two low bits clear
        int value = alphabet.indexOf(identity.charAt(42));
        // A character outside the alphabet gives indexOf -1, whose low bits are set, so it is
        // rejected; 'A' (0), 'E' (4) and 'I' (8) pass, while 'B' (1) does not.
        return (value & 0x03) == 0;
    }

    /**
     * Signs the first srcDataSize bytes of srcData in the newer format and returns a block that
     * ParseAndCheckGrpBlock reads back from a whole buffer: header size, header with marker and
     * signature, then the content unchanged. Returns null when the content is under 76 bytes or
     * signing fails.
     */
    private byte[] buildAndSignCmd(byte[] srcData, int srcDataSize)
    {
        byte []body = null;
        {
            byte[] digest = groupSignatureDigest(srcData, 0, srcDataSize);
            if (digest == null)
                return null;

            // The signature covers the 32-byte digest, not the raw content, matching the
            // newer-format branch of ParseAndCheckGrpBlock.
            byte[] signature = SignDataByMyAuthKey(digest, 0, digest.length);
            if (signature == null)
                return null;

            byte[] signatureBlock = new byte[GROUP_SIGNATURE_V2.length + signature.length];
            System.arraycopy(GROUP_SIGNATURE_V2, 0, signatureBlock, 0, GROUP_SIGNATURE_V2.length);
            System.arraycopy(signature, 0, signatureBlock, GROUP_SIGNATURE_V2.length, signature.length);

            // Sized for the signature block, 4 more bytes and the content; callers take its length
            // as the block size.
            body = new byte[signatureBlock.length+4+srcDataSize];
            int nOffs = CT.setBytes(body,0, signatureBlock);
            System.arraycopy(srcData,0, body, nOffs, srcDataSize);
        }
        return body;
    }

    /**
     * Builds the signed genesis block of a group. With additionalData null a fresh descriptor is
     * made; otherwise it is the stored genesis, which must be mine, and the result keeps its group
     * id and operator list. Returns null on failure and an empty array when nothing would change.
     */
    private byte[] formGenesisBlock(String sGroup, String sGroupName, String sDescription,
                                    byte [] groupImage, byte [] additionalData)
    {

        // The creator field written into the block is this id, so no genesis can be built before
        // my_uuid is known.
        if (!CT.isValidNumber(mMyServerUUID)) {
            Log.e("MESSAGING_DB", "formGenesisBlock > my server id is not defined");
            return null;
        }
        // Block timestamps are whole seconds in a signed int.
        final int nTimeStamp = (int)(System.currentTimeMillis()/1000);


        GensisBlockExtDescr genesis = null;

        if (additionalData != null) {

            genesis = ParseStoredGenesisBlock(additionalData);

            // Only the creator may reissue a genesis; a timestamp already at Integer.MAX_VALUE is
            // refused because bumping it would wrap to a negative value.
            if (genesis == null ||
                    !mMyServerUUID.equals(genesis.BlockDescr.sCreator) ||
                    genesis.BlockDescr.nTimeStamp == Integer.MAX_VALUE)
                return null;

            // Nothing changed and already in the newer signature format: the empty array makes
            // SetGroupChainParams report 0 and skip the update. An older-format genesis is always
            // reissued so it gets the newer signature. Arrays.equals treats two null images as
            // equal.
            if ((genesis.BlockDescr.signatureVersion == 2) &&
                    genesis.sGroupName.equals(sGroupName) &&
                    genesis.sDescription.equals(sDescription) &&
                    Arrays.equals(groupImage, genesis.GroupImage)) {
                Log.i("MESSAGING_DB", "Nothing changed");
                return new byte[0];
            }

            // The new genesis must carry a later timestamp than the stored one, since
            // mergeGenesisBlock on peers replaces only an older one. Example: stored 1000 and
            // clock 990 gives 1001.
            if (nTimeStamp > genesis.BlockDescr.nTimeStamp) {
                genesis.BlockDescr.nTimeStamp = nTimeStamp;
            } else {
                genesis.BlockDescr.nTimeStamp++;
            }

        } else {
            // A fresh descriptor has no block data and no operators; BuildGenesisBlockFromDescr
            // fills in the rest.
            genesis = new GensisBlockExtDescr(new GrpBlockDescr(null));
            genesis.BlockDescr.sGroup     = sGroup;
            genesis.BlockDescr.nBlockType = 0; // genesis block
            genesis.BlockDescr.nTimeStamp = nTimeStamp;
        }

        genesis.sGroupName = sGroupName;
        genesis.sDescription = sDescription;
        genesis.GroupImage = groupImage;

        return BuildGenesisBlockFromDescr(genesis);
    }

    /**
     * Serializes the descriptor in the order ParseGenesisBlock reads it: 20 bytes of group id,
     * type 0, timestamp, creator, name, description, image or a zero count, operator count and
     * operators; then signs the used part. The result is also stored in the descriptor with offset
     * 0 and its own length.
     */
    private byte[] BuildGenesisBlockFromDescr(GensisBlockExtDescr genesis) {
        byte[] srcData = genesis.BlockDescr.sGroup.getBytes();

        // Fixed 256 KiB working buffer; only the first nOffs bytes are signed and kept.
        final int gensisBlockSize = 256*1024;

        byte[] block = new byte[gensisBlockSize];

        // Exactly 20 bytes of the group id are copied, the fixed width the parser reads.
        System.arraycopy(srcData,0, block,0, 20);
        int nOffs = 20;
        // Type 0 marks a genesis block; state blocks use 1.
        CT.setInt32(block,nOffs,0); // genesis block
        nOffs += 4;
        CT.setInt32(block,nOffs,genesis.BlockDescr.nTimeStamp);
        nOffs += 4;

        // The creator is always this device's id, not a value taken from the descriptor.
        nOffs = CT.setBytes(block, nOffs, mMyServerUUID.getBytes());
        nOffs = CT.setBytes(block, nOffs, genesis.sGroupName.getBytes());
        nOffs = CT.setBytes(block, nOffs, genesis.sDescription.getBytes());

        // A missing image is written as a zero count, which ParseGenesisBlock reads back as a null
        // GroupImage.
        if (genesis.GroupImage != null) {
            nOffs = CT.setBytes(block, nOffs, genesis.GroupImage);
        } else {
            CT.setInt32(block,nOffs,0);
            nOffs += 4;
        }

        if (genesis.vOperators != null) {

            CT.setInt32(block,nOffs,genesis.vOperators.size());
            nOffs += 4;
            for(int i=0;i<genesis.vOperators.size();i++) {
                String s = genesis.vOperators.get(i);
                nOffs = CT.setBytes(block,nOffs,s.getBytes());
            }
        } else {
            CT.setInt32(block,nOffs,0);
            nOffs += 4;
        }

        // Only the used prefix of the buffer is signed.
        genesis.BlockDescr.BlockData = buildAndSignCmd(block,nOffs);
        if (genesis.BlockDescr.BlockData == null)
            return null;

        // The descriptor now describes the new standalone block, so later hashing with nBlockOfs
        // and nBlockSize covers exactly these bytes.
        genesis.BlockDescr.nBlockOfs  = 0;
        genesis.BlockDescr.nBlockSize = genesis.BlockDescr.BlockData.length;

        return genesis.BlockDescr.BlockData;
    }

    /**
     * Serializes a state block in the order ParseStateBlock reads it: group id, type 1, timestamp,
     * creator (always this device), state, then the member's agreement block. Returns null without
     * an agreement or when signing fails.
     */
    private byte[] BuildStateBlockFromDescr(StateBlockExtDescr state) {


        if (state.Agreement == null)
            return null;

        byte[] srcData = state.BlockDescr.sGroup.getBytes();

        final int stateBlockSize = 256*1024;

        byte[] block = new byte[stateBlockSize];

        System.arraycopy(srcData,0, block,0, 20);

        int nOffs = 20;
        CT.setInt32(block,nOffs,1); // state block
        nOffs += 4;
        CT.setInt32(block,nOffs,state.BlockDescr.nTimeStamp);
        nOffs += 4;

        // Rebuilding replaces the creator with this device, so a re-signed block is authored by me
        // even if the old one was not.
        nOffs = CT.setBytes(block, nOffs, mMyServerUUID.getBytes());

        // State values written here are 0, 1 or 2; ParseStateBlock refuses any other value.
        CT.setInt32(block, nOffs, state.State);
        nOffs += 4;

        nOffs = CT.setBytes(block, nOffs, state.Agreement);

        return buildAndSignCmd(block,nOffs);
    }

    /**
     * Queues a sync command (2) carrying one block, the new genesis, as an outgoing broadcast that
     * starts at the lowest-id active member; with no active member nothing is queued.
     */
    private void shareGenesisBlock(int chainId, byte [] genesis)
    {
        // access > 0 selects active members, skipping candidates (-1) and removed members (0);
        // ordering by id gives the first member getMessageToSend would visit.
        Cursor cur = mDB.rawQuery(
                "SELECT id FROM chat_group_members WHERE chain_id = ? AND access > 0 ORDER BY id ASC",
                new String[] { String.valueOf(chainId) });

        int nMinMemberIdForSend = 0;
        if (cur != null) {
            if (cur.moveToFirst()) {
                nMinMemberIdForSend = cur.getInt(cur.getColumnIndex("id"));
            }
            cur.close();
        }

        if (nMinMemberIdForSend > 0) {
            Log.i("MESSAGING_DB", "Send genesis to all members");

            // The body is 8 bytes of command and count, 4 more bytes and the block, the layout
            // validateGroupCommand walks.
            byte[] msg = new byte[genesis.length + 12];
            CT.setInt32(msg, 0, 2);
            CT.setInt32(msg, 4, 1);
            CT.setBytes(msg, 8, genesis);

            // State 8 lets setSendMessageResult pass the row on to each later member; type 255
            // marks it as a group control message.
            internalInjectMessage(chainId, nMinMemberIdForSend,
                    8, 255,
                    msg, 0, 0, false);
        }
    }

    /**
     * Queues one sync command (2) with the state block for all members and, when
     * nMinMemberIdForSend is positive, a personal copy for that member.
     */
    private void shareStateBlock(int chainId, byte [] stateBlock, int nMinMemberIdForSend)
    {
        Log.i("MESSAGING_DB", "Send state to all members");
        byte[] msg = new byte[stateBlock.length + 12];
        CT.setInt32(msg, 0, 2);
        CT.setInt32(msg, 4, 1);
        CT.setBytes(msg, 8, stateBlock);

        internalInjectMessage(chainId, 0,
                8, 255,
                msg, 0, 0, false);

        // The extra personal copy (state 9) reaches a member who may no longer count as active,
        // such as one just removed.
        if (nMinMemberIdForSend > 0) {
            internalInjectMessage(chainId, nMinMemberIdForSend,
                    9, 255,
                    msg, 0, 0, false);
        }
    }

    /**
     * Creates a group owned by this device: builds and signs the genesis first, then inserts the
     * chains and chat_groups rows in one transaction. Returns the new chain id or -1.
     */
    public synchronized int CreateGroupChain(String sGroupName, String sDescription,
                                             byte [] groupImage)
    {
        if (sGroupName == null || sGroupName.length() <= 0) {
            Log.e("MESSAGING_DB", "CreateGroupChain > name cannot be empty");
            return -1;
        }

        String sDescr = (sDescription == null) ? "" : sDescription;

        // The group id is GRP: plus CT.getHexFromNumber of my id plus the current seconds as 8
        // upper-case hex digits; 4096 seconds would give 00001000.
        String sGroupIdToCreate = "GRP:" +
                CT.getHexFromNumber(mMyServerUUID) +
                String.format("%08X",(int)(System.currentTimeMillis()/1000));

        byte []genesisBlock = null;
        try {
            // Block building runs before the transaction; a RuntimeException from it is logged and
            // treated like a null result.
            genesisBlock = formGenesisBlock( sGroupIdToCreate,sGroupName, sDescr, groupImage,
                                                null);
        } catch (RuntimeException ex) {
            Log.e("MESSAGING_DB", "CreateGroupChain > genesis block could not be built", ex);
        }

        if (genesisBlock == null) {
            Log.e("MESSAGING_DB", "Failed to form genesis block");
            return -1;
        }


        // Both inserts commit together or not at all; any exception, including one from addAvatar,
        // rolls both back.
        mDB.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("cuid",  sGroupIdToCreate);
            cv.put("name",  sGroupName);

            // insert returns -1 on failure, which the check below turns into a rollback.
            int chainId = (int) mDB.insert("chains", null, cv);

            if (chainId < 0)
                throw new Exception("Failed to insert chain");

            cv.clear();
            cv.put("chain_id",      chainId);
            cv.put("description",   sDescr);

            addAvatar(cv, groupImage);

            cv.put("owner",         mMyServerUUID);
            // my_access 0 marks me as owner, which SetGroupChainParams and SetGroupMemberAccess
            // require.
            cv.put("my_access",     0);
            cv.put("genesis",       genesisBlock);
            // With no member state blocks yet, full_hash equals the genesis hash, the value
            // recalculateFullHash would produce.
            byte[] hash = groupBlockHash(genesisBlock);
            cv.put("genesis_hash", hash);
            cv.put("full_hash",   hash);

            if (mDB.insert("chat_groups", null, cv) < 0) {
                throw new Exception("Failed to insert chat_groups");
            }

            mDB.setTransactionSuccessful();
            return chainId;
        } catch ( Exception ex) {
            Log.e("MESSAGING_DB", "CreateGroupChain failed", ex);
        } finally {
            mDB.endTransaction();
        }
        return -1;
    }

    public synchronized int SetGroupChainParams(int chainId,
                                                String sNewGroupName, String sNewDescription,
                                                byte [] newGroupImage)
    {
        if (!CT.isValidNumber(mMyServerUUID)) {
            Log.e("MESSAGING_DB", "SetGroupChainParams > my server id is not defined");
            return -1;
        }

        if (sNewGroupName == null || sNewGroupName.length() <= 0) {
            Log.e("MESSAGING_DB", "SetGroupChainParams > name cannot be empty");
            return -1;
        }

        String sDescr = (sNewDescription == null) ? "" : sNewDescription;

        // Older-format blocks are upgraded first so the reissued genesis builds on current data.
        if (!EnsureGroupSignatureV2(chainId))
            return -1;

        Log.e("MESSAGING_DB", "SET PARAM: " + sNewGroupName + "  , " + sDescr);
        try {
            String cuid = null;
            {
                Cursor cur = mDB.rawQuery("SELECT id, cuid FROM chains WHERE id = ?",
                        new String[] { String.valueOf(chainId) });
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        cuid = cur.getString(cur.getColumnIndex("cuid"));
                    }
                    cur.close();
                }
            }
            // Only chains whose cuid starts with GRP: are groups here.
            if (cuid == null || !cuid.startsWith("GRP:")) {
                Log.e("MESSAGING_DB","Group not found");
                return -1;
            }

            int nMyAccess = -1;
            byte[] genesis = null;

            {
                Cursor cur = mDB.rawQuery("SELECT my_access, genesis, owner " +
                                "FROM chat_groups WHERE chain_id = ?",
                        new String[] {String.valueOf(chainId)});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        nMyAccess = cur.getInt(cur.getColumnIndex("my_access"));
                        genesis = cur.getBlob(cur.getColumnIndex("genesis"));
                    }
                    cur.close();
                }
            }

            // my_access 0 is the owner; operators and members are refused.
            if (nMyAccess != 0) {
                Log.e("MESSAGING_DB","only owner may change name, description and picture. my access: " +
                        nMyAccess);
                return -1;
            }

            if (genesis == null) {
                Log.e("MESSAGING_DB","internal error, genesis cannot be null");
                return -1;
            }

            Log.e("MESSAGING_DB","make new genesis");

            // The stored genesis supplies the current fields, operators and timestamp to
            // formGenesisBlock.
            byte[] new_genesis = formGenesisBlock(cuid, sNewGroupName, sDescr,
                    newGroupImage, genesis);

            if (new_genesis == null) {
                Log.e("MESSAGING_DB", "Failed to form genesis block");
                return -1;
            }

            // An empty array from formGenesisBlock means the requested values match the stored
            // genesis.
            if (new_genesis.length <= 0) {
                Log.e("MESSAGING_DB", "Nothing changed");
                return 0;
            }

            // Chain name, group row and full hash change in one transaction; with a null image
            // addAvatar leaves the old avatar in place.
            mDB.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("name",  sNewGroupName);
                mDB.update("chains", cv, "id = ?", new String[]{String.valueOf(chainId)});

                cv.clear();
                cv.put("description",   sDescr);

                addAvatar(cv, newGroupImage);

                cv.put("genesis",       new_genesis);
                cv.put("genesis_hash", groupBlockHash(new_genesis));

                mDB.update("chat_groups", cv, "chain_id = ?",
                        new String[]{String.valueOf(chainId)});

                // full_hash depends on the genesis, so it is recomputed after the new genesis is
                // written.
                recalculateFullHash(chainId, groupBlockHash(new_genesis));

                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }

            // Queued after commit, so a failed update never announces a genesis that was not
            // stored.
            shareGenesisBlock(chainId, new_genesis);

            return 1;

        } catch ( Exception ex) {
            Log.e("MESSAGING_DB", "SetGroupChainParams failed", ex);
        }
        return -1;
    }

    /*=============================================================================================
    Create a chat associated to specified or imported peer cuid
    -------------------------------------------------------------------------------------------*/
    public int CreatePeerChain(String cuid) {
        // Only cuids that CT.isValidNumber accepts can be peer chats; anything else returns -1.
        if (!CT.isValidNumber(cuid)) {
            return -1;
        }

        int chainId = -1;

        // Lookup and insert share one lock, so two calls on this object for the same cuid do not
        // create two chains.
        synchronized (this) {
            try {
                boolean injectGetStatus = false;

                {
                    Cursor cur = mDB.rawQuery("SELECT id FROM chains WHERE cuid = ?",
                            new String[] { cuid });
                    // An existing chain is returned as is; only a newly inserted one may get the
                    // request below.
                    if (cur != null && cur.moveToFirst()) {
                        chainId = cur.getInt(cur.getColumnIndex("id"));
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("cuid", cuid);

                        chainId = (int) mDB.insert("chains", null, cv);
                        injectGetStatus = true;
                    }
                    if (cur != null) cur.close();
                }

                if (injectGetStatus) {
                    // Zero from getPubInfoTS means no public info is known for this cuid yet.
                    int ts = getPubInfoTS(cuid);

                    if (ts == 0) {

                        byte[] tmp = new byte[0];
                        // Queues an empty outgoing text with state 8; mergeStatusBlock queues the
                        // same empty body, there with state 9, as a public-info request. Empty
                        // text rows are left out of cnt and hidden by getMessages.
                        internalInjectMessage(chainId, 0,
                                8, 0,
                                tmp, 0, 0, false);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return chainId;
    }

    public synchronized void DeleteChain(int chainId)
    {
        try {
            String cuid = null;

            {
                Cursor cur = mDB.rawQuery("SELECT id, cuid  FROM chains WHERE id = ?",
                        new String[]{String.valueOf(chainId)});
                if (cur == null) return;
                if (!cur.moveToFirst()) {
                    cur.close();
                    Log.i("MESSAGING_DB", "Chain to delete not found");
                    return;
                }

                cuid = cur.getString(cur.getColumnIndex("cuid"));
                cur.close();
            }
            // Cuids that CT.isValidNumber rejects are treated as groups and checked first; peer
            // chats are deleted directly.
            if (!CT.isValidNumber(cuid)) {

                // Stays -1 when there is no chat_groups row, which lets the deletion go ahead.
                int nMyAccess = -1;
                {
                    Cursor cur = mDB.rawQuery("SELECT my_access, owner " +
                                    "FROM chat_groups WHERE chain_id = ?",
                            new String[]{String.valueOf(chainId)});
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            nMyAccess = cur.getInt(cur.getColumnIndex("my_access"));
                        }
                    }
                    if (cur != null) cur.close();
                }

                // Any positive access, including the invited values of 256 and above, blocks
                // deletion.
                if (nMyAccess > 0) {
                    Log.e("MESSAGING_DB", "Failed to delete, need delete myself");
                    return;
                }

                if (nMyAccess == 0) {
                    // do not delete group while there is at least one member with active access

                    Cursor cur = mDB.rawQuery(
                            "SELECT COUNT (*) FROM chat_group_members "+
                                    "WHERE chain_id = ? AND access > 0;",
                            new String[]{String.valueOf(chainId)});
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            if (cur.getInt(0) > 0) {
                                cur.close();
                                Log.e("MESSAGING_DB","Failed to delete, need delete members");
                                return;
                            }
                        }
                    }
                    if (cur != null) cur.close();
                }
            }

            mDB.delete("messages", "chain_id = ?", new String[] {String.valueOf(chainId)});
            mDB.delete("chat_group_members", "chain_id = " + String.valueOf(chainId), null);
            mDB.delete("chat_groups", "chain_id = "+String.valueOf(chainId), null);
            mDB.delete("chains", "id = "+String.valueOf(chainId), null);

            Log.i("MESSAGING_DB", "Chain "+chainId+" was deleted");

        } catch (Exception ex) {
            Log.e("MESSAGING_DB","Exception in DeleteChain", ex);
        }
    }

    /**
     * Deletes a chain's messages; a positive limit deletes only ids up to it, while zero or less
     * deletes them all.
     */
    public void ClearChain(int chainId, int nClearIdNoMoreThan) {
        synchronized (this) {
            String sWhere = "chain_id = " + String.valueOf(chainId);
            if (nClearIdNoMoreThan > 0)
                sWhere += " AND id <= "+String.valueOf(nClearIdNoMoreThan);

            mDB.delete("messages", sWhere, null);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public Chain GetChain(int nID)
    {
        // Returns a peer chain with basic columns, or a group chain with description, my access,
        // avatar and member count; null when the chain or its group row is missing.
        synchronized (DB.this)
        {
            Chain ch = null;

            Cursor crsr;

            try
            {
                crsr = mDB.rawQuery("SELECT id, cuid, cnt, newcnt, name, notification, vibration FROM chains WHERE id = ?",
                        new String[] {String.valueOf(nID)});

                if( crsr != null && crsr.moveToFirst())
                    ch = new Chain(crsr.getInt(crsr.getColumnIndex("id")),
                            crsr.getString(crsr.getColumnIndex("cuid")),
                            crsr.getInt(crsr.getColumnIndex("cnt")),
                            crsr.getInt(crsr.getColumnIndex("newcnt")),
                            crsr.getString(crsr.getColumnIndex("name")));
                else
                {
                    crsr.close();
                    return null;
                }

                ch.bNotifications = crsr.getInt(crsr.getColumnIndex("notification"));
                ch.bVibration = crsr.getInt(crsr.getColumnIndex("vibration"));
                crsr.close();

                // Peer chats have no chat_groups row, so they are complete here.
                if(ch.isPeer())
                    return ch;

                // Get extended attributes
                crsr = mDB.rawQuery("SELECT my_access, description, avatar, owner FROM chat_groups " +
                                "WHERE chain_id = ?",
                        new String[] {String.valueOf(nID)});

                if( crsr != null && crsr.moveToFirst())
                {
                    ch.Description = crsr.getString(crsr.getColumnIndex("description"));
                    ch.Access = crsr.getInt(crsr.getColumnIndex("my_access"));

                    String avatar = crsr.getString(crsr.getColumnIndex("avatar"));
                    if(avatar != null && avatar.length() > 0)
                        ch.Avatar = Base64Coder.decode(avatar);
                    crsr.close();

                    // Collect number of participants
                    crsr = mDB.rawQuery("SELECT COUNT (*) FROM chat_group_members WHERE chain_id = ? AND access > 0;",
                            new String[]{String.valueOf(nID)});

                    // Counts only active members (access > 0); the increment after it adds me, so
                    // two active members report 3.
                    if(crsr.moveToFirst())
                        ch.MemberCount = crsr.getInt(0);
                    crsr.close();

                    // Add myself
                    ch.MemberCount++;

                }
                else
                {
                    if(crsr != null)
                        crsr.close();

                    Log.e("MESSAGING_DB", "GetChain > exntended attributes not found");
                    ch = null;
                }

            }
            catch(Exception e)
            {
                Log.e("MESSAGING_DB", "failed to get chain", e);
            }

            return ch;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<GroupMember> GetGroupMembers(int nChainID, boolean bIncludeCandidates)
    {
        // Returns the owner first with id 0 and level 0, then the member rows ordered by stored
        // access, each mapped to a display level. Null when the group row is missing.
        synchronized (DB.this)
        {
            ArrayList<GroupMember> res = null;

            // retrieve extended chain attributes
            try
            {
                Cursor crsr = mDB.rawQuery("SELECT owner, genesis FROM chat_groups WHERE chain_id = ?",
                        new String[]{String.valueOf(nChainID)});

                if (crsr != null && crsr.moveToFirst())
                {
                    res = new ArrayList<GroupMember>();
                    // The owner entry comes from the owner column of chat_groups, not from a
                    // member row.
                    res.add(new GroupMember(0, crsr.getString(crsr.getColumnIndex("owner")), 0)); // owner is always 0, always first

                    byte[] GenesisBlock = crsr.getBlob(crsr.getColumnIndex("genesis"));

                    crsr.close();

                    GensisBlockExtDescr GENBDescr = ParseStoredGenesisBlock(GenesisBlock);

                    // ORDER BY access DESC lists active members before removed (0) and candidates
                    // (-1).
                    crsr = mDB.rawQuery("SELECT id, number, access FROM chat_group_members WHERE chain_id = ? ORDER BY access DESC",
                        new String[]{String.valueOf(nChainID)});

                    if ( crsr != null && crsr.moveToFirst())
                    {
                        do
                        {
                            String sNumber = crsr.getString(crsr.getColumnIndex("number"));
                            int nCurAccess = crsr.getInt(crsr.getColumnIndex("access"));
                            int nAccessLevel;

                            // Stored access to level: active and listed as operator in the genesis
                            // gives 1, negative gives 4, 1 gives 3, 2 gives 2, and anything else
                            // (0, or a higher unlisted value) gives -1. Example: stored 2 for an
                            // operator becomes 1.
                            if( nCurAccess > 0 && GENBDescr.isOperator(sNumber))
                                nAccessLevel = 1;
                            else if(nCurAccess < 0)
                                nAccessLevel = 4;
                            else if(nCurAccess == 1)
                                nAccessLevel = 3;
                            else if(nCurAccess == 2)
                                nAccessLevel = 2;
                            else
                                nAccessLevel = -1;

                            GroupMember g = new GroupMember(crsr.getInt(crsr.getColumnIndex("id")), sNumber, nAccessLevel);
                            // Level -1 rows are skipped unless bIncludeCandidates is set.
                            if(g.Access >= 0 || bIncludeCandidates)
                                res.add(g);
                        }
                        while(crsr.moveToNext());
                    }
                    crsr.close();

                } // if chain located
                else
                {
                    if(crsr != null)
                        crsr.close();

                    Log.e("MESSAGING_DB", "GetGroupMembers > extended attributes not found");
                }
            }
            catch(Exception e)
            {
                Log.e("MESSAGING_DB", "Failed to get groups", e);
            }

            return res;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized boolean SetGroupMemberAccess(int nChainID, String sNumber, int nNewAccess)
    {
        // Every change below signs a new block with my id, so it cannot run before my_uuid is
        // known.
        if(!CT.isValidNumber(mMyServerUUID))
        {
            Log.e("MESSAGING_DB", "SetGroupMemberAccess > my server id is not defined");
            return false;
        }

        // Requested levels: 0 removes, 1 makes operator, 2 and 3 set the state-block values 2 and
        // 1.
        if( nNewAccess < 0 || nNewAccess > 3)
        {
            Log.e("MESSAGING_DB", "SetGroupMemberAccess > invalid access value");
            return false;
        }

        // Older-format blocks are upgraded first so the rebuilt blocks start from current data.
        if( !EnsureGroupSignatureV2(nChainID))
            return false;

        try
        {
            Cursor crsr = mDB.rawQuery("SELECT owner, my_access, genesis FROM chat_groups WHERE chain_id = ?",
                    new String[]{String.valueOf(nChainID)});

            if (crsr != null && crsr.moveToFirst())
            {
                int nMyAccess = crsr.getInt(crsr.getColumnIndex("my_access"));

                byte[] GenesisBlock = crsr.getBlob(crsr.getColumnIndex("genesis"));

                crsr.close();

                // parse genesis block
                GensisBlockExtDescr GENBDescr = null;

                // make sure that I have right over current member
                if( sNumber == null || sNumber.equals(mMyServerUUID) == true)
                {
                    // Toward myself only removal is allowed: a member leaves, while the owner
                    // withdraws everyone else.
                    if(nNewAccess == 0)
                    {
                        // Leaving as a non-owner continues below with my own number as the target.
                        if(nMyAccess != 0)
                            sNumber = mMyServerUUID; // remove myself from group
                        else
                        {
                            // in the case when owner is leaving group - remove all candidates and withdraw all members

                            // delete all candidates
                            mDB.delete("chat_group_members", "chain_id = ? AND state_block is NULL",
                                        new String[]{String.valueOf(nChainID)});

                            // withdraw remaining members one by one
                            while(true)
                            {
                                // Each pass handles one member with access 1 or 2; the update
                                // below sets access to -1, so that member is not selected again
                                // and the loop ends when none remain.
                                Cursor crsrActive = mDB.rawQuery("SELECT id, state_block FROM chat_group_members WHERE chain_id = ? AND (access = 1 OR access = 2)",
                                        new String[]{String.valueOf(nChainID)});

                                if(crsrActive == null)
                                    return true;

                                if(!crsrActive.moveToFirst())
                                {
                                    crsrActive.close();
                                    break;
                                }

                                int nActiveID = crsrActive.getInt(crsrActive.getColumnIndex("id"));
                                byte[] ActiveStateBlock = crsrActive.getBlob(crsrActive.getColumnIndex("state_block"));
                                crsrActive.close();

                                // A stored block that does not parse stops the loop with false and
                                // leaves that member's row as it was.
                                StateBlockExtDescr ActiveStateDescr = ParseStoredStateBlock(ActiveStateBlock);
                                if(ActiveStateDescr == null)
                                {
                                    Log.e("MESSAGING_DB", "Invalid stored member state; preserving member record");
                                    return false;
                                }

                                // State 0 in a block means removed; the row's access becomes -1
                                // below, which storedGroupAccessMatches accepts for state 0.
                                ActiveStateDescr.State = 0;

                                // The timestamp must grow so peers take the new block, since
                                // mergeStatusBlock keeps an existing block with a later timestamp.
                                int nCurTime = (int) (System.currentTimeMillis() / 1000);
                                if(nCurTime > ActiveStateDescr.BlockDescr.nTimeStamp)
                                    ActiveStateDescr.BlockDescr.nTimeStamp = nCurTime;
                                else
                                    ActiveStateDescr.BlockDescr.nTimeStamp++; // in case when user sign multiple blocks at nearest time

                                byte[] WithdrawnStateBlock = BuildStateBlockFromDescr(ActiveStateDescr);
                                byte[] withdrawnHash = groupBlockHash(WithdrawnStateBlock);

                                ContentValues cvActive = new ContentValues();
                                cvActive.put("access", -1);
                                cvActive.put("state_block", WithdrawnStateBlock);
                                cvActive.put("stblk_hash", withdrawnHash);

                                mDB.update("chat_group_members", cvActive, "id = ?", new String[]{String.valueOf(nActiveID)});

                                // update full hash
                                recalculateFullHash(nChainID, groupBlockHash(GenesisBlock));

                                // Each withdrawn member also gets a personal copy, because once
                                // withdrawn they are no longer selected as an active recipient.
                                shareStateBlock(nChainID, WithdrawnStateBlock, nActiveID);
                            }

                            Log.i("MESSAGING_DB", "No more member found to delete !!!");
                            return true;
                        }
                    }
                    else
                    {
                        Log.e("MESSAGING_DB", "The only action to myself is delete");
                        return false;
                    }
                }
                else
                {
                    // Only the owner may add operators, and that changes the genesis, not the
                    // member's state block.
                    if (nNewAccess == 1) // set operator
                    {
                        if (nMyAccess != 0)
                        {
                            Log.e("MESSAGING_DB", "only owner may make operators");
                            return false;
                        }

                        return makeMemberOperator(nChainID, sNumber, GenesisBlock);
                    }

                    // For levels 0, 2 and 3 the genesis is parsed so an owner can strip operator
                    // rights first.
                    GENBDescr = ParseStoredGenesisBlock(GenesisBlock);
                    if( GENBDescr == null)
                    {
                        Log.e("MESSAGING_DB", "Failed to parse genesis block");
                        return false;
                    }

                    // When the owner changes any member's level, the member also loses operator
                    // rights; an operator (1) may change levels without touching the genesis, and
                    // everyone else is refused.
                    if( nMyAccess == 0 )
                        withdrawOperatorFromGenesis(nChainID, sNumber, GENBDescr);
                    else if(nMyAccess != 1)
                    {
                        Log.e("MESSAGING_DB", "only owner or operator may change member state");
                        return false;
                    }
                }
                // Retrieve old state block
                Cursor crsrMember = mDB.rawQuery("SELECT id, state_block FROM chat_group_members WHERE chain_id = ? AND number = ?",
                        new String[]{String.valueOf(nChainID), sNumber});

                int nMemberID = 0;
                byte[] OldStateBlock = null;
                if( crsrMember != null && crsrMember.moveToFirst())
                {
                    nMemberID = crsrMember.getInt(crsrMember.getColumnIndex("id"));
                    OldStateBlock = crsrMember.getBlob(crsrMember.getColumnIndex("state_block"));
                }
                if( crsrMember != null)
                    crsrMember.close();

                // No state block means a candidate who never accepted: only deletion applies, and
                // it also drops that candidate's pending retry links in this chain.
                if( OldStateBlock == null)
                {
                    if(nNewAccess == 0)
                    {
                        // Delete all candidate's failed messages
                        mDB.delete("failed_group_msg","number = ? AND msg_id IN (SELECT id FROM messages WHERE chain_id = ?)",
                                new String[]{sNumber, String.valueOf(nChainID)});

                        mDB.delete("chat_group_members", "chain_id = ? AND number = ?",
                                    new String[]{String.valueOf(nChainID), sNumber});

                        Log.i("MESSAGING_DB", "Candidate has been deleted");
                    }
                    else
                        Log.w("MESSAGING_DB", "Only delete is allowed on candidate");

                    // Other levels for a candidate change nothing, yet still report true.
                    return true; // Candidate is not approved yet
                }


                Log.i("MESSAGING_DB", "old state block size: " + OldStateBlock.length);

                // The stored block must parse as a state block with an agreement, which the
                // rebuild needs.
                StateBlockExtDescr OldStateDescr = ParseStoredStateBlock(OldStateBlock);

                if( OldStateDescr == null || nMemberID <= 0)
                {
                    Log.e("MESSAGING_DB", "Invalid stored member state; preserving member record");
                    return false;
                }

                // Requested level to block state: 3 gives 1, 2 gives 2, and 0 gives 0.
                OldStateDescr.State = 0;
                if( nNewAccess == 3)
                    OldStateDescr.State = 1;
                else if( nNewAccess == 2)
                    OldStateDescr.State = 2;

                // fix time stamp
                int nNowTime = (int) (System.currentTimeMillis() / 1000);
                // Example: stored timestamp 2000 and clock 1990 gives 2001, so peers still see the
                // new block as later.
                if(nNowTime > OldStateDescr.BlockDescr.nTimeStamp)
                    OldStateDescr.BlockDescr.nTimeStamp = nNowTime;
                else
                    OldStateDescr.BlockDescr.nTimeStamp++; // in case when user sign multiple blocks at nearest time

                byte[] NewStateBlock = BuildStateBlockFromDescr(OldStateDescr);
                byte[] stBlockHash = groupBlockHash(NewStateBlock);

                // The stored access mirrors the new block state; afterwards full_hash is
                // recomputed and the block queued to all members, with a personal copy to the
                // member only when the new state is 0.
                ContentValues cv = new ContentValues();
                cv.put("access", OldStateDescr.State);
                cv.put("state_block", NewStateBlock);
                cv.put("stblk_hash", stBlockHash);

                mDB.update("chat_group_members", cv, "chain_id = ? AND number = ?",
                                    new String[]{String.valueOf(nChainID), sNumber});

                // add notification to chat
                if(sNumber.equals(mMyServerUUID) && nNewAccess == 0)
                {
                    // Leaving sets my_access to -1 and records a notice in the chat.
                    mDB.execSQL("UPDATE chat_groups SET my_access = -1 WHERE chain_id = ?",
                            new String[]{String.valueOf(nChainID)});

                    internalInjectMessage(nChainID, nMemberID, 0, 0, mCtx.getString(R.string.msgYouLeft).getBytes(), 0, 0, false);
                }

                // update full hash
                recalculateFullHash(nChainID, groupBlockHash(GenesisBlock));

                // Send new state block to the my servers and members
                shareStateBlock(nChainID, NewStateBlock, OldStateDescr.State > 0 ?0:nMemberID);

                return true;
            } // if chain located
            else
            {
                if (crsr != null)
                    crsr.close();

                Log.e("MESSAGING_DB", "SetGroupMemberAccess > extended attributes not found");
                return false;
            }
        }
        catch(Exception e)
        {
            Log.e("MESSAGING_DB", "Failed to set member access", e);
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean makeMemberOperator(int nChainID, String sNumber, byte[] OldGenesisBlock)
    {
        // Adds an operator by reissuing the genesis with an extended operator list, stored and
        // queued like a settings change.
        GensisBlockExtDescr GENBDescr = ParseStoredGenesisBlock(OldGenesisBlock);
        if( GENBDescr == null)
        {
            Log.e("MESSAGING_DB", "Failed to parse genesis block");
            return false;
        }

        // Already an operator: nothing is reissued, so the timestamp does not move.
        if( GENBDescr.isOperator(sNumber))
        {
            Log.i("MESSAGING_DB", sNumber + " is already operator");
            return true;
        }

        GENBDescr.setOperator(sNumber);

        // fix time stamp
        int nNowTime = (int) (System.currentTimeMillis() / 1000);
        // Same timestamp rule as formGenesisBlock: now, or one past the stored value if the clock
        // is not ahead, so peers replace their copy.
        if(nNowTime > GENBDescr.BlockDescr.nTimeStamp)
            GENBDescr.BlockDescr.nTimeStamp = nNowTime;
        else
            GENBDescr.BlockDescr.nTimeStamp ++; // in case when user sign multiple blocks at nearest time

        byte[] NewGenesisBlock = BuildGenesisBlockFromDescr(GENBDescr);

        // genesis_hash and full_hash both derive from the new block, so they are rewritten right
        // after it.
        ContentValues cv = new ContentValues();
        cv.put("genesis", NewGenesisBlock);
        cv.put("genesis_hash", groupBlockHash(NewGenesisBlock));
        mDB.update("chat_groups", cv, "chain_id = ?",  new String[]{String.valueOf(nChainID)});

        // update full hash
        recalculateFullHash(nChainID, groupBlockHash(NewGenesisBlock));

        // Send new genesis block to the my servers and members
        shareGenesisBlock(nChainID, NewGenesisBlock);

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean withdrawOperatorFromGenesis(int nChainID, String sNumber, GensisBlockExtDescr GENBDescr )
    {
        // Removing a number that is not an operator changes nothing and reports true.
        if( !GENBDescr.isOperator(sNumber))
        {
            Log.i("MESSAGING_DB", sNumber + " is already not operator");
            return true;
        }

        // Removes the first matching entry; makeMemberOperator checks isOperator before adding, so
        // entries do not repeat.
        GENBDescr.removeOperator(sNumber);

        // fix time stamp
        int nNowTime = (int) (System.currentTimeMillis() / 1000);
        if(nNowTime > GENBDescr.BlockDescr.nTimeStamp)
            GENBDescr.BlockDescr.nTimeStamp = nNowTime;
        else
            GENBDescr.BlockDescr.nTimeStamp ++; // in case when user sign multiple blocks at nearest time

        byte[] NewGenesisBlock = BuildGenesisBlockFromDescr(GENBDescr);

        ContentValues cv = new ContentValues();
        cv.put("genesis", NewGenesisBlock);
        cv.put("genesis_hash", groupBlockHash(NewGenesisBlock));
        mDB.update("chat_groups", cv, "chain_id = ?",  new String[]{String.valueOf(nChainID)});

        // update full hash
        recalculateFullHash(nChainID, groupBlockHash(NewGenesisBlock));

        // Send new genesis block to the my servers and members
        shareGenesisBlock(nChainID, NewGenesisBlock);

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public long AddGroupMember(int nChainID, String sNumber)
    {
        // Adds a number as candidate (access -1). Returns the row id when the number is new or not
        // active, the negated id when already active (active row 7 gives -7), and -1 when the
        // insert fails.
        synchronized (DB.this)
        {
            long nResult = -1;
            // check of member already exists
            Cursor crsr = mDB.rawQuery("SELECT id, access FROM chat_group_members WHERE chain_id = ? AND number = ?",
                                     new String[]{String.valueOf(nChainID), sNumber});

            if( crsr != null && crsr.moveToFirst())
            {
                nResult = crsr.getLong(crsr.getColumnIndex("id"));
                int v = crsr.getInt(crsr.getColumnIndex("access"));
                crsr.close();

                // A removed (0) or candidate (-1) member is reset to candidate under its existing
                // id.
                if( v > 0)
                {
                    Log.e("MESSAGING_DB", "member already in group");
                    return -nResult;
                }

                ContentValues cv = new ContentValues();
                cv.put("access", -1); // mark us candidate

                mDB.update("chat_group_members", cv, "id = ?", new String[] {String.valueOf(nResult)});
                return nResult;
            }

            if(crsr != null)
                crsr.close();

            ContentValues cv = new ContentValues();
            cv.put("chain_id", nChainID);
            cv.put("number", sNumber);
            cv.put("access", -1); // mark us candidate

            nResult = mDB.insert("chat_group_members", null, cv);

            Log.e("MESSAGING_DB", "added new member");

            return nResult;
        }
    }

    public boolean SendGroupInvitation( int chainID, String number )
    {
        // Queues an invitation command (0) for a number already added with AddGroupMember. Only an
        // owner or operator can invite, and an operator's invitation also carries the operator's
        // own state block.
        if ( !EnsureGroupSignatureV2( chainID ) )
            return false;

        Log.e( "MESSAGING_DB", "Sending invitation to " + number );

        synchronized ( this )
        {
            int nMemberID = -1;

            byte[] GenesisBlk = null;

            byte[] StateBlk = null;

            try
            {
                // check is valid chain ID
                String cuid = null;

                {
                    Cursor cursor = mDB.rawQuery( "SELECT id, cuid, name FROM chains WHERE id = ?", new String[]{ String.valueOf( chainID ) } );

                    boolean bIsChain = false;
                    if ( cursor != null )
                    {
                        if ( cursor.moveToFirst() )
                        {
                            cuid = cursor.getString( cursor.getColumnIndex( "cuid" ) );
                            bIsChain = true;
                        }

                        cursor.close();
                    }

                    if ( !bIsChain )
                    {
                        Log.e( "MESSAGING_DB", "SendGroupInvitation > chain not found chains" );
                        return false;
                    }
                }

                // invite possible for group chain only
                if ( CT.isValidNumber( cuid ) )
                {
                    Log.e( "MESSAGING_DB", "SendGroupInvitation > cannot invite to peer chat" );
                    return false;
                }

                // check if user is chain member
                {
                    // The invitee must already have a member row, normally from AddGroupMember.
                    Cursor cursor = mDB.rawQuery( "SELECT id FROM chat_group_members WHERE chain_id = ? AND number = ?",
                            new String[]{ String.valueOf( chainID ), number } );

                    if ( cursor != null )
                    {
                        if ( cursor.moveToFirst() )
                            nMemberID = cursor.getInt( cursor.getColumnIndex( "id" ) );

                        cursor.close();
                    }

                    // number is not in chain
                    if ( nMemberID <= 0 )
                    {
                        Log.e( "MESSAGING_DB", "Number is not in group" );

                        return false;
                    }
                }

                // check access
                {
                    int nAccess = 0;

                    // my_access 0 is the owner and 1 an operator; both need the stored genesis to
                    // attach.
                    Cursor cursor = mDB.rawQuery( "SELECT my_access, genesis FROM chat_groups WHERE chain_id = ?",
                            new String[]{ String.valueOf( chainID ) } );

                    boolean bFound = false;
                    if ( cursor != null )
                    {
                        if ( cursor.moveToFirst() )
                        {
                            bFound = true;

                            nAccess = cursor.getInt( cursor.getColumnIndex( "my_access" ) );

                            // owner or operator
                            if ( nAccess == 0 || nAccess == 1 )
                            {
                                GenesisBlk = cursor.getBlob( cursor.getColumnIndex( "genesis" ) );
                            }
                            else
                            {
                                // clean up
                                cursor.close();

                                Log.e( "MESSAGING_DB", "SendGroupInvitation > only owner and moderator can send invitation" );
                                return false;
                            }
                        }

                        cursor.close();
                    }

                    if ( !bFound )
                    {
                        Log.e( "MESSAGING_DB", "SendGroupInvitation > chain not found in chat_groups" );
                        return false;
                    }

                    // operator
                    if ( nAccess == 1 )
                    {
                        // An operator attaches their own state block, so receivers can check the
                        // operator's current access.
                        cursor = mDB.rawQuery( "SELECT id, state_block FROM chat_group_members WHERE chain_id = ? AND number = ?",
                                new String[]{String.valueOf( chainID ), mMyServerUUID  } );

                        if ( cursor != null )
                        {
                            if ( cursor.moveToFirst() )
                            {
                                StateBlk = cursor.getBlob( cursor.getColumnIndex( "state_block" ) );
                            }

                            cursor.close();
                        }

                        if ( StateBlk == null )
                        {
                            Log.e( "MESSAGING_DB", "SendGroupInvitation > failed to get my status block" );
                            return false;
                        }

                        Log.e( "MESSAGING_DB", "Got moderator block" );
                    }
                }
            }
            catch( Exception e )
            {
                Log.e( "MESSAGING_DB", "SendGroupInvitation > exception", e );

                return false;
            }

            if ( GenesisBlk == null )
            {
                Log.e( "MESSAGING_DB", "genesis not found" );
                return false;
            }

            // create invitation
            int nTS = getPubInfoTS( number);
            // Without the invitee's public info no invitation is built: an empty personal request
            // and an explanatory text are queued, and the call still returns true.
            if ( nTS == 0 )
            {
                internalInjectMessage( chainID, nMemberID, 9, 0, new byte[ 0 ], 0, 0, false );

                // inject information message for the chain
                internalInjectMessage( chainID, nMemberID, 0, 0,
                        "There's no public key yet. Unable to send invitation. Wait for some time and try to resend invitation later".getBytes(),
                        (int)( System.currentTimeMillis() / 1000 ), 0, false );

                return true;
            }

            // Size is 8 bytes of command and count, the genesis with 4 bytes before it, and the
            // same for the optional state block; validateGroupCommand needs the blocks to fill the
            // body exactly.
            byte[] cmd = new byte[ 12 + GenesisBlk.length + ( StateBlk != null ? ( 4 + StateBlk.length ) : 0 ) ];

            CT.setInt32( cmd, 0, 0 );
            // Block count is 2 with an operator's state block, otherwise 1.
            CT.setInt32( cmd, 4, StateBlk != null ? 2 : 1 );

            int nOfs = CT.setBytes( cmd, 8, GenesisBlk );

            if ( StateBlk != null )
                CT.setBytes( cmd, nOfs, StateBlk );

            // State 9 sends it only to the invitee.
            internalInjectMessage( chainID, nMemberID,
                    9, 255,
                    cmd,
                    0, 0, false );

            return true;
        }
    }

    public synchronized void HandleInvitation( int chainID, boolean bAccept )
    {
        // Answers a pending invitation with an invitation-answer command (1) sent to the inviter:
        // accept carries a signed agreement block, decline carries none. my_access becomes -1 in
        // both cases.
        try
        {
            String cuid = null;

            {
                Cursor cursor = mDB.rawQuery( "SELECT cuid FROM chains WHERE id = ?", new String[]{ String.valueOf( chainID ) } );

                if ( cursor != null )
                {
                    if ( cursor.moveToFirst() )
                    {
                        cuid = cursor.getString( cursor.getColumnIndex( "cuid" ) );
                    }

                    cursor.close();
                }
            }

            // invite possible for group chain only
            if ( CT.isValidNumber( cuid ) )
            {
                Log.e( "MESSAGING_DB", "HandleInvitation > cannot answer invite to peer chat" );
                return;
            }

            // check access
            int nMyAccess = 0;
            Cursor cursor = mDB.rawQuery( "SELECT my_access, owner FROM chat_groups WHERE chain_id = ?",
                    new String[]{ String.valueOf( chainID ) } );

            boolean bFound = false;
            if ( cursor != null )
            {
                if ( cursor.moveToFirst() )
                {
                    bFound = true;

                    nMyAccess = cursor.getInt( cursor.getColumnIndex( "my_access" ) );
                }

                cursor.close();
            }

            if ( !bFound )
            {
                Log.e( "MESSAGING_DB", "HandleInvitation > chain not found in chat_groups" );
                return;
            }

            // Values of 256 and above mean invited; lower values are ordinary states.
            if ( nMyAccess < 256 )
            {
                Log.e( "MESSAGING_DB", "Not in invited state" );
                return;
            }

            // invited state keeps the target member ID offset by 256
            int nTargetID = nMyAccess - 256;

            // agreement
            byte[] Agreement = null;
            if ( bAccept )
            {
                // The agreement holds only the fixed header (group id, type 0, timestamp and my
                // id), 76 signed bytes for a 44-character id, which the receiver wraps into my
                // state block; the 4096-byte buffer leaves ample room.
                Agreement = new byte[ 4096 ];

                int nTS = (int)( System.currentTimeMillis() / 1000 );

                // Copies exactly 20 bytes of the group id, the fixed width the parser reads.
                System.arraycopy( cuid.getBytes(), 0, Agreement, 0, 20 );

                // block type
                CT.setInt32( Agreement, 20, 0 );

                // time stamp
                CT.setInt32( Agreement, 24, nTS );

                // creator
                int nOfs = CT.setBytes( Agreement, 28, mMyServerUUID.getBytes() );

                // sign
                Agreement = buildAndSignCmd( Agreement, nOfs );
                if ( Agreement == null )
                {
                    Log.e( "MESSAGING_DB", "Failed to sign agreement block" );
                    return;
                }
            }

            // Decline is 8 bytes (command 1, count 0); accept adds 4 bytes and the agreement after
            // them.
            byte[] Data = Agreement == null ? new byte[ 8 ] : new byte[ 12 + Agreement.length ];

            CT.setInt32( Data, 0, 1 );
            CT.setInt32( Data, 4, Agreement == null ? 0 : 1 );

            if ( Agreement != null )
                CT.setBytes( Data, 8, Agreement );

            // generate command
            internalInjectMessage( chainID, nTargetID,
                    9, 255,
                    Data,
                    0, 0, false );

            // update access
            {
                // Reset after queuing, so another answer is refused until setSendMessageResult
                // restores the invited value after a send error.
                mDB.execSQL( "UPDATE chat_groups SET my_access = -1 WHERE chain_id = ?", new String[]{ String.valueOf( chainID ) } );
            }
        }
        catch( Exception e )
        {
            Log.e( "MESSAGING_DB", "Failed to handle invitation", e );
        }
    }

    private static byte[] groupBlockHash( byte[] data )
    {
        if ( data == null )
            return null;

        return groupBlockHash( data, 0, data.length );
    }

    /**
     * Checksum used for genesis_hash, stblk_hash and full_hash: MD5 over the given range, 16
     * bytes. Null for null data or a range outside the array.
     */
    private static byte[] groupBlockHash( byte[] data, int ofs, int len )
    {
        if ( data == null || ofs < 0 || len < 0 || ofs > data.length - len )
            return null;

        try
        {
            MessageDigest hash = MessageDigest.getInstance( "MD5" );
            hash.update( data, ofs, len );
            return hash.digest();
        }
        catch ( NoSuchAlgorithmException e )
        {
            // Every Java platform must offer MD5, so its absence is treated as a broken runtime
            // rather than returned as a null hash.
            throw new IllegalStateException( "Group sync checksum unavailable", e );
        }
    }

    /**
     * Returns the end offset of a parsed block within data, or -1 when the descriptor was not
     * parsed from this very array or its offsets are inconsistent.
     */
    private static int groupBlockEnd( byte[] data, GrpBlockDescr block )
    {
        // Reference comparison: the descriptor must have been parsed from this same array.
        if ( data == null || block == null || block.BlockData != data )
            return -1;
        if ( !groupBytesAvailable( data.length, block.nBlockOfs, block.nBlockSize ) )
            return -1;

        int end = block.nBlockOfs + block.nBlockSize;
        // Content must start at least 4 bytes into the block, after the header-size field.
        if ( block.nBlockSize < 4 || block.ContentOfs < block.nBlockOfs + 4 )
            return -1;
        if ( !groupBytesAvailable( end, block.ContentOfs, block.ContentSize ) )
            return -1;
        // Content must run exactly to the block end, and the body offset must lie inside it.
        if ( block.ContentOfs + block.ContentSize != end )
            return -1;
        if ( block.nBodyOfs < block.ContentOfs || block.nBodyOfs > end )
            return -1;

        return end;
    }

    /**
     * Parsed view of one signed group block inside a larger byte array; all offsets point into
     * BlockData.
     */
    private static class GrpBlockDescr
    {
        /**
         * The array the block was parsed from or built into, not a copy of the block alone.
         */
        byte[] BlockData;

        // offset and size of block data, which follows after block size record
        int nBlockOfs = 0, nBlockSize = 0;

        // offset and size of serialized group header in block
        int ContentSize, ContentOfs;

        /**
         * 2 for the marker-prefixed signature over the SHA-256 digest, 1 for the older signature
         * over the raw content.
         */
        int signatureVersion;

        // parsed header data
        String sGroup;
        /**
         * 0 for genesis and 1 for state blocks; agreements use 0 or 2.
         */
        int nBlockType;
        int nTimeStamp;
        String sCreator;

        // offset of block body after the header
        int nBodyOfs;

        GrpBlockDescr( byte[] Data )
        {
            BlockData = Data;
        }
    }

    /**
     * Strict form: older signatures are accepted only on bare 76-byte blocks of type 0 or 2.
     */
    private GrpBlockDescr ParseAndCheckGrpBlock( byte[] Data, int nOfs )
    {
        return ParseAndCheckGrpBlock( Data, nOfs, false );
    }

    // checks if block is within Data, parses its header and verifies the creator's signature
    private GrpBlockDescr ParseAndCheckGrpBlock( byte[] Data, int nOfs, boolean bAllowLegacySignature )
    {
        if ( Data == null )
            return null;

        try
        {
            GrpBlockDescr res = new GrpBlockDescr( Data );

            if ( nOfs < 0 )
            {
                // block is whole Data buffer
                res.nBlockSize = Data.length;
                res.nBlockOfs = 0;
            }
            else
            {
                if ( !groupBytesAvailable( Data.length, nOfs, 4 ) )
                    return null;

                // Otherwise the block is preceded by its own size at nOfs, as inside a command
                // body.
                res.nBlockSize = CT.getInt32( Data, nOfs );
                res.nBlockOfs = nOfs + 4;
            }

            // size of block is valid and fits to data size?
            if ( !groupBytesAvailable( Data.length, res.nBlockOfs, res.nBlockSize ) || res.nBlockSize < 4 )
                return null;

            // size of block header
            int BlockHdrSize = CT.getInt32( Data, res.nBlockOfs );

            // block header is valid?
            if ( BlockHdrSize <= 0 || BlockHdrSize > res.nBlockSize - 4 )
                return null;

            // parse request block
            res.ContentOfs = res.nBlockOfs + 4 + BlockHdrSize;
            nOfs = res.ContentOfs;

            // Content is everything after the header-size field and the header; at least 32 bytes
            // are needed for group id, type, timestamp and creator length.
            res.ContentSize = res.nBlockSize - BlockHdrSize - 4;

            // check minimum required header fields
            if ( res.ContentSize < 32 )
            {
                Log.e( "MESSAGING_DB", "ParseAndCheckGrpBlock > too small header data" );
                return null;
            }

            // Group
            res.sGroup = new String( Data, nOfs, 20 );
            nOfs += 20;

            // block type
            res.nBlockType = CT.getInt32( Data, nOfs );
            nOfs += 4;

            // time stamp
            res.nTimeStamp = CT.getInt32( Data, nOfs );
            nOfs += 4;

            /////////////////////////////////////////////////////
            // creator
            int nCreatorLen = CT.getInt32( Data, nOfs );
            nOfs += 4;

            // The creator must be exactly 44 bytes; with the 32 bytes before it the fixed header
            // is 76 bytes, the minimum groupSignatureDigest accepts.
            if ( nCreatorLen != 44 || nCreatorLen > res.ContentSize - 32 )
                return null;

            res.sCreator = new String( Data, nOfs, nCreatorLen, StandardCharsets.US_ASCII );
            // The creator must also pass canonicalGroupIdentity.
            if ( !canonicalGroupIdentity( res.sCreator ) )
                return null;
            nOfs += nCreatorLen;
            res.nBodyOfs = nOfs;

            // signature
            int nSignOfs = res.nBlockOfs + 4;

            // Newer format when the header is longer than the 8-byte marker and starts with it.
            boolean bNewSignature = BlockHdrSize > GROUP_SIGNATURE_V2.length;
            for ( int i = 0; bNewSignature && i < GROUP_SIGNATURE_V2.length; ++i )
                bNewSignature = Data[ nSignOfs + i ] == GROUP_SIGNATURE_V2[ i ];

            int nSignLen = BlockHdrSize;

            byte[] SignBase = Data;
            int nSignBaseOfs = res.ContentOfs;
            int nSignBaseLen = res.ContentSize;

            // The newer format checks the signature after the marker against the digest of the
            // content; the older one checks the whole header against the raw content.
            if ( bNewSignature )
            {
                SignBase = groupSignatureDigest( Data, res.ContentOfs, res.ContentSize );
                if ( SignBase == null )
                    return null;
                nSignBaseLen = SignBase.length;
                nSignOfs += GROUP_SIGNATURE_V2.length;
                nSignLen -= GROUP_SIGNATURE_V2.length;
                nSignBaseOfs = 0;
            }
            else
            {
                // Older signatures pass the strict check only on bare blocks of exactly 76 content
                // bytes of type 0 or 2; the first signature byte must be 0x30 either way.
                boolean bLegacyCreation = res.ContentSize == 76 &&
                        ( res.nBlockType == 0 || res.nBlockType == 2 );

                if ( Data[ nSignOfs ] != 0x30 || ( !bAllowLegacySignature && !bLegacyCreation ) )
                    return null;
            }

            // Recorded so EnsureGroupSignatureV2 can tell which stored blocks need re-signing.
            res.signatureVersion = bNewSignature ? 2 : 1;
            try
            {
                if ( !CheckSignatureByNumber( res.sCreator, SignBase, nSignBaseOfs, nSignBaseLen,
                                              Data, nSignOfs, nSignLen ) )
                {
                    Log.e( "MESSAGING_DB", "ParseAndCheckGrpBlock > invalid signature" );
                    return null;
                }
            }
            catch ( Exception e )
            {
                Log.e( "MESSAGING_DB", "Failed to check signature", e );
                return null;
            }

            return res;
        }
        catch( Exception e )
        {
            Log.e( "MESSAGING_DB", "Failed to parse block", e );
        }

        return null;
    }

    /**
     * Genesis fields beyond the common header: name, description, image and operators, plus the
     * header descriptor, which mergeGenesisBlock replaces in place.
     */
    private static class GensisBlockExtDescr
    {
        GrpBlockDescr BlockDescr;

        String sGroupName;
        String sDescription;
        byte[] GroupImage;

        /**
         * Null when the genesis lists no operators; isOperator then returns false.
         */
        ArrayList< String > vOperators;

        boolean isOperator( String Number )
        {
            if ( vOperators == null )
                return false;

            return vOperators.indexOf( Number ) >= 0;
        }

        /**
         * Appends without a duplicate check; callers check isOperator first.
         */
        void setOperator( String Number )
        {
            if ( vOperators == null )
                vOperators = new ArrayList<String>();

            vOperators.add( Number );
        }

        void removeOperator( String Number )
        {
            if ( vOperators != null )
                vOperators.remove( Number );
        }

        GensisBlockExtDescr( GrpBlockDescr Descr )
        {
            BlockDescr = Descr;

            sGroupName = null;
            sDescription = null;
            GroupImage = null;
            vOperators = null;
        }
    };

    /**
     * Parses a genesis kept in the database as a standalone block, accepting older signatures
     * because stored blocks may predate the newer format.
     */
    private GensisBlockExtDescr ParseStoredGenesisBlock( byte[] data )
    {
        GrpBlockDescr base = ParseAndCheckGrpBlock( data, -1, true );
        if ( base == null )
        {
            Log.e( "MESSAGING_DB", "ParseGenesisBlock > failed to parse base block" );
            return null;
        }

        return ParseGenesisBlock( data, base );
    }

    /**
     * Reads the genesis body from a block already verified by ParseAndCheckGrpBlock, checking
     * every length against the block end. Returns null for a block of another type or one that is
     * truncated.
     */
    private GensisBlockExtDescr ParseGenesisBlock( byte[] GrpBlock, GrpBlockDescr Base )
    {
        try
        {
            int blockEnd = groupBlockEnd( GrpBlock, Base );
            if ( blockEnd < 0 )
                return null;

            GensisBlockExtDescr res = new GensisBlockExtDescr( Base );

            // invalid block type?
            if ( res.BlockDescr.nBlockType != 0 )
                return null;

            int nOfs = res.BlockDescr.nBodyOfs;
            if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                return null;

            // group name
            int nGroupNameSize = CT.getInt32( GrpBlock, nOfs );
            nOfs += 4;
            if ( !groupBytesAvailable( blockEnd, nOfs, nGroupNameSize ) )
                return null;

            // Name and description are decoded with the platform default charset, as the builder
            // encoded them with getBytes.
            res.sGroupName = new String( GrpBlock, nOfs, nGroupNameSize );
            nOfs += nGroupNameSize;

            // description of group
            if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                return null;

            int nDescrSize = CT.getInt32( GrpBlock, nOfs );
            nOfs += 4;
            if ( !groupBytesAvailable( blockEnd, nOfs, nDescrSize ) )
                return null;

            res.sDescription = new String( GrpBlock, nOfs, nDescrSize );
            nOfs += nDescrSize;

            // image data
            if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                return null;

            int nImageSize = CT.getInt32( GrpBlock, nOfs );
            nOfs += 4;
            if ( !groupBytesAvailable( blockEnd, nOfs, nImageSize ) )
                return null;

            // A zero-length image stays null, so builders write it back as a zero count.
            if ( nImageSize > 0 )
            {
                res.GroupImage = new byte[ nImageSize ];
                System.arraycopy( GrpBlock, nOfs, res.GroupImage, 0, nImageSize );
            }

            nOfs += nImageSize;

            // operators
            if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                return null;

            int nCount = CT.getInt32( GrpBlock, nOfs );
            nOfs += 4;

            // Each operator needs at least its 4-byte size, so the count is capped at the
            // remaining bytes divided by 4; 20 bytes left allow at most 5.
            if ( nCount < 0 || nCount > ( blockEnd - nOfs ) / 4 )
                return null;

            if ( nCount > 0 )
            {
                res.vOperators = new ArrayList<String>();
            }

            while ( nCount > 0 )
            {
                if ( !groupBytesAvailable( blockEnd, nOfs, 4 ) )
                    return null;

                int nNumSize = CT.getInt32( GrpBlock, nOfs );
                nOfs += 4;
                if ( !groupBytesAvailable( blockEnd, nOfs, nNumSize ) )
                    return null;

                String Num = new String( GrpBlock, nOfs, nNumSize );
                nOfs += nNumSize;

                // add to operators
                res.vOperators.add( Num );

                --nCount;
            }

            // Trailing bytes after the operator list are tolerated; only running past the end is
            // refused.
            if ( nOfs > blockEnd )
            {
                Log.e( "MESSAGING_DB", "Malformed genesis block" );
                return null;
            }

            return res;
        }
        catch( Exception e )
        {
            Log.e( "MESSAGING_DB", "ParseGenesisBlock failed", e );
        }

        return null;
    }

    /**
     * Parsed state block: the state value and the member's embedded agreement, both raw and
     * parsed.
     */
    private static class StateBlockExtDescr
    {
        StateBlockExtDescr( GrpBlockDescr Descr )
        {
            BlockDescr = Descr;

            State = -1;
            Agreement = null;

            AgreementDescr = null;
        }

        GrpBlockDescr BlockDescr;

        /**
         * -1 until parsed; a successful parse leaves 0, 1 or 2.
         */
        int State;
        byte[] Agreement;

        /**
         * The agreement's creator is the member the state block is about.
         */
        GrpBlockDescr AgreementDescr;
    }

    /**
     * Like ParseStoredGenesisBlock, accepts an older signature on the outer block because it comes
     * from the database.
     */
    private StateBlockExtDescr ParseStoredStateBlock( byte[] data )
    {
        GrpBlockDescr base = ParseAndCheckGrpBlock( data, -1, true );
        if ( base == null )
        {
            Log.e( "MESSAGING_DB", "ParseStateBlock > failed to parse base of state block" );
            return null;
        }

        return ParseStateBlock( data, base );
    }

    /**
     * Reads state and agreement from a verified block of type 1. A result comes back only for
     * states 0 to 2 with a non-empty agreement that is itself a valid bare block of the same
     * group, type 0 or 2; otherwise null.
     */
    private StateBlockExtDescr ParseStateBlock( byte[] Block, GrpBlockDescr Base )
    {
        try
        {
            int blockEnd = groupBlockEnd( Block, Base );
            if ( blockEnd < 0 )
                return null;

            // invalid block type?
            if ( Base.nBlockType != 1 )
                return null;

            // Needs 8 bytes after the header for the state and the agreement size.
            if ( !groupBytesAvailable( blockEnd, Base.nBodyOfs, 8 ) )
                return null;

            StateBlockExtDescr res = new StateBlockExtDescr( Base );

            int nOfs = Base.nBodyOfs;

            // status
            res.State = CT.getInt32( Block, nOfs );
            nOfs += 4;

            if ( res.State >= 0 &&
                    res.State <= 2 )
            {
                int nAgreementSize = CT.getInt32( Block, nOfs );
                nOfs += 4;

                // state block must carry an agreement block
                if ( nAgreementSize > 0 )
                {
                    if ( !groupBytesAvailable( blockEnd, nOfs, nAgreementSize ) )
                        return null;

                    res.Agreement = Arrays.copyOfRange( Block, nOfs, nOfs + nAgreementSize );

                    Log.e( "MESSAGING_DB", "ParseStateBlock > Agreement size: " + res.Agreement.length );

                    // parse agreement block
                    res.AgreementDescr = ParseAndCheckGrpBlock( res.Agreement, -1 );

                    // The agreement is parsed strictly; nBodyOfs equal to its end means it carries
                    // nothing after the fixed header.
                    if ( res.AgreementDescr == null ||
                            !res.AgreementDescr.sGroup.equals( Base.sGroup ) ||
                            ( res.AgreementDescr.nBlockType != 0 &&
                                    res.AgreementDescr.nBlockType != 2 ) ||
                            res.AgreementDescr.nBodyOfs != groupBlockEnd( res.Agreement, res.AgreementDescr ) )
                    {
                        Log.e( "MESSAGING_DB", "ParseStateBlock > failed to parse agreement block" );
                        return null;
                    }

                    return res;
                }
            }
        }
        catch( Exception e )
        {
            Log.e( "MESSAGING_DB", "ParseStateBlock", e );
        }

        return null;
    }
  /**
   * Structural check of a control body before anything is stored: command 0 to 3, a block count
   * that fits, per-command limits, each block verified and belonging to chainUUID, and the blocks
   * filling the body exactly.
   */
  private boolean validateGroupCommand(byte[] blocks, String chainUUID)
  {
    // Fewer than 8 bytes cannot hold the command and the block count.
    if (!(blocks != null && blocks.length >= 8))
      return false;

    int nCommand = CT.getInt32(blocks, 0);
    int nBlocks = CT.getInt32(blocks, 4);

    if (nCommand < 0 || nCommand > 3)
      return false;

    // Each block needs at least its 4-byte size, so the count is capped; a 40-byte body allows at
    // most 8 blocks.
    if (nBlocks < 0 || nBlocks > ((blocks.length - 8) / 4))
      return false;

    if (nCommand == 1 && nBlocks > 1) /* message command may contain at most 1 block */
      return false;

    if (nCommand == 0 && (nBlocks == 0 || nBlocks > 2)) /* invitation: must be 1 or 2 blocks */
      return false;

    int nDataOfs = 8;
    for (int ii = 0; ii < nBlocks; ii++)
    {
      GrpBlockDescr descr;
      // Every received block gets the strict signature check.
      descr = DB.this.ParseAndCheckGrpBlock(blocks, nDataOfs);
      if (descr == null)
        return false;
      if (!descr.sGroup.equals(chainUUID))
        return false;
      if (nCommand == 1)
      {
        /* message allows only block types 0 and 2 without trailing data */
        if (!(descr.nBlockType == 0 || descr.nBlockType == 2))
          return false;
        // Answer blocks must be bare agreements with no body.
        if (descr.nBodyOfs != groupBlockEnd(blocks, descr))
          return false;
      }
      else
      {

        // For invite and sync commands a genesis may only come first and must parse fully; state
        // blocks must parse, and an invitation may not begin with one.
        if (descr.nBlockType == 0)
        {
          if (!(ii == 0 && DB.this.ParseGenesisBlock(blocks, descr) != null))
            return false;
        }
        else if (descr.nBlockType == 1)
        {
          if (nCommand == 0 && ii == 0) /* invitation must start with genesis block */
            return false;
          if (DB.this.ParseStateBlock(blocks, descr) == null)
            return false;
        }
        else
          return false;
      }

      // Advances past the size field and the block.
      nDataOfs += (4 + descr.nBlockSize);
    }

    // Leftover bytes after the last block make the command invalid.
    if (nDataOfs != blocks.length)
      return false;

    return true;
  }

  /** Merges group commands from an external source inside a savepoint. */
  private synchronized boolean applyGroupCommands(Chain chain, String sender,
                                                  byte[] cmd, byte[] destinationGenesis,
                                                  byte[] informedHash)
  {
    // A command that fails validation changes nothing.
    if(!validateGroupCommand(cmd, chain.UUID))
      return false;

    // Works standalone and inside ReceiveMessage's transaction: its own transaction is opened only
    // when none is active, and a savepoint is used either way.
    boolean bWrap = mDB.inTransaction();

    if(!bWrap)
      mDB.beginTransaction();

    boolean bSuccess = false;

    try
    {
      // The savepoint lets a failed command undo only its own changes, even inside a larger
      // transaction.
      mDB.execSQL("SAVEPOINT taltaren_group_command");

      try
      {
        if(applyGroupCommandsInTransaction(chain, sender, cmd, destinationGenesis,
                                           informedHash))
        {
          mDB.execSQL("RELEASE taltaren_group_command");
          bSuccess = true;
        }
      }
      finally
      {
        if(!bSuccess)
        {
          // Runs when the apply returned false or threw; the savepoint is rolled back and
          // released, and any exception still propagates.
          mDB.execSQL("ROLLBACK TO taltaren_group_command");
          mDB.execSQL("RELEASE taltaren_group_command");
        }
      }

      // The transaction is marked successful only when this method started it.
      if(bSuccess && !bWrap)
        mDB.setTransactionSuccessful();
    }
    finally
    {
      if (!bWrap)
        mDB.endTransaction();
    }

    return bSuccess;
  }

  /**
   * Applies a validated control command from sender. Invitation answers (1) update the inviting
   * side; invite (0), sync (2) and sync answer (3) merge genesis and state blocks, after which an
   * invitation records who invited me and a sync answer may send the full list back. False makes
   * the caller roll back.
   */
  private boolean applyGroupCommandsInTransaction(Chain chain, String sender,
                                                  byte[] cmd, byte[] destinationGenesis,
                                                  byte[] informedHash)
  {
    int nCommand = CT.getInt32(cmd,0);
    int nBlocks = CT.getInt32(cmd,4);

    // Invitation answer, received by the owner or operator who sent the invitation.
    if (nCommand == 1) // message command
    {
      int nMemberID = 0;
      int nMemberState = 0;
      Cursor cursor = mDB.rawQuery("SELECT id, access FROM chat_group_members WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(chain.ID),sender});
      if(cursor != null)
      {
        if (cursor.moveToFirst())
        {
          nMemberID = cursor.getInt(cursor.getColumnIndex("id"));
          nMemberState = cursor.getInt(cursor.getColumnIndex("access"));
        }
        cursor.close();
      }

      /* check that member exists and in correct state */
      if(nMemberID == 0 || nMemberState != -1 || (chain.Access != 0 && chain.Access != 1))
      {
        Log.e("MESSAGING_DB", "Member not found");
        return false;
      }
      Log.e("MESSAGING_DB", "Member state: " + nMemberState);

      final String MY_UUID = mMyServerUUID;

      /* update member state */
      ContentValues cv = new ContentValues();
      // No block means declined; the sender's row goes to 0, removed.
      if(nBlocks <= 0) /* declined */
      {
        cv.put("access", 0); /* set member state as deleted */
        int substring = R.string.msgInvDeclined;
        byte[] parabytes = mCtx.getString(substring).getBytes();
        internalInjectMessage(chain.ID, nMemberID, 0, 0, parabytes, 0, 0, true);
        chain.LastMessage = new Message(chain.ID, 0, 0, 0, 0, nMemberID, 0);
        chain.LastMessage.Body = parabytes;
      }
      else
      {
        cv.put("access", 2); /* 2 == accepted */

        /* build status block */
        int nStateBlockDataSize = CT.getInt32(cmd, 8 /* skip command and count */);
        // The answer's only block is the sender's agreement, which must name the sender and this
        // group.
        GrpBlockDescr descr = ParseAndCheckGrpBlock(cmd,8);
        if(descr == null || !descr.sCreator.equals(sender) ||
          !descr.sGroup.equals(chain.UUID))
          return false;

        Log.e("MESSAGING_DB", "---------- AGG SIG");

        // The buffer holds 40 bytes of fixed fields, my id and the agreement, laid out as
        // ParseStateBlock reads it; with a 44-character id that is 84 bytes plus the agreement.
        byte[] rawbuff = new byte[40 + MY_UUID.getBytes().length + nStateBlockDataSize];
        int now = (int)(System.currentTimeMillis() / 1000);

        /* group UUID, 1, timestamp, own UUID, 2, data size, data */
        System.arraycopy(chain.UUID.getBytes(),0,rawbuff,0,20);
        CT.setInt32(rawbuff,20,1);
        CT.setInt32(rawbuff,24,now);
        int nOfs = CT.setBytes(rawbuff,28,MY_UUID.getBytes());

        // State 2 is the value that lets a member post ordinary messages.
        CT.setInt32(rawbuff,nOfs,2);
        CT.setInt32(rawbuff,nOfs + 4,nStateBlockDataSize);
        nOfs += 8;

        System.arraycopy(cmd,12,rawbuff,nOfs,nStateBlockDataSize);
        nOfs += nStateBlockDataSize;

        // Signed by me, so the new member's state block is authored by the inviter.
        byte[] signedBlock = buildAndSignCmd(rawbuff,nOfs);

        if(signedBlock == null)
        {
          Log.e("MESSAGING_DB", "Failed to sign state block block");
          return false;
        }

        cv.put("state_block",signedBlock);
        cv.put("stblk_hash",groupBlockHash(signedBlock));

        int substring = R.string.msgInvAccepted;
        byte[] parabytes = mCtx.getString(substring).getBytes();
        internalInjectMessage(chain.ID, nMemberID, 0, 0, parabytes, 0, 0, true);
        chain.LastMessage = new Message(chain.ID, 0, 0, 0, 0, nMemberID, 0);
        chain.LastMessage.Body = parabytes;

        /* send all members state blocks to just invited member */
        byte[] listall = FormStateBlockList(chain.ID, false);
        // The whole block list goes personally to the new member so they can build the group
        // state.
        if(listall != null)
        {
          internalInjectMessage(chain.ID, nMemberID, 9, 255, listall, 0, 0, false);
          Log.w("MESSAGING_DB", "Send all blocks to just invited member: " + nMemberID);
        }
        else
          Log.e("MESSAGING_DB", "Failed to form sync block list");

        /* propagate the signed state block to the chain */
        byte[] statusmsg = new byte[8 + 4 + signedBlock.length];
        // The new state block is broadcast to all members through a sync command from member 0.
        CT.setInt32(statusmsg,0, 2); /* command */
        CT.setInt32(statusmsg,4, 1); /* just 1 block */
        CT.setBytes(statusmsg,8, signedBlock); /* signed block itself */

        internalInjectMessage(chain.ID, 0, 8, 255, statusmsg, 0, 0, false);
      }

      // The row is updated in both cases, then full_hash is recomputed from the stored genesis.
      mDB.update("chat_group_members",cv,"chain_id=? and number=?",
              new String[]{String.valueOf(chain.ID),sender});

      // recalculate group hash xor all members state blocks
      recalculateFullHash(chain.ID, groupBlockHash(destinationGenesis));

      return true;
    } /* if nCommand == message */
    else if(nCommand == 0 || nCommand == 2 || nCommand == 3)
    {
      if(nCommand == 0)
      {
        Log.w("MESSAGING_DB", "-------------- got invite command ---------");
        // An invitation is accepted only for a chain being created (id 0) or when my access lies
        // outside 0 to 4, such as -1 after leaving or an earlier invited value.
        if (!(chain.ID <= 0 || chain.Access < 0 || chain.Access > 4))
        {
          Log.e("MESSAGING_DB","Not in state to be invited again");
          return false;
        }
        if(nBlocks > 2)
        {
          Log.e("MESSAGING_DB","To many blocks for invitation");
          return false;
        }
        Log.e("MESSAGING_DB","--- Processing invitation");
      }
      else
        Log.w("MESSAGING_DB", "-------------- got sync command ---------");

      try
      {
        // stored genesis block may be missing
        GensisBlockExtDescr GenesisExt;
        // The stored genesis if there is one; for a new chain an empty descriptor that
        // mergeGenesisBlock fills in.
        if(destinationGenesis != null)
        {
          GenesisExt = ParseStoredGenesisBlock(destinationGenesis);
        }
        else
          GenesisExt = new GensisBlockExtDescr(null);

        // An existing chain must have a parseable stored genesis.
        if(GenesisExt == null || ((chain.ID > 0) && (GenesisExt.BlockDescr == null)))
          return false;

        /* parse state blocks and apply them to current state */
        ArrayList<StateBlockExtDescr> aBlocks = new ArrayList<>();

        int nDataOfs = 8;
        for(int ii=0; ii<nBlocks; ii++)
        {
          // parse next block
          GrpBlockDescr GenesisDescr;
          GenesisDescr = ParseAndCheckGrpBlock(cmd,nDataOfs);
          if(GenesisDescr == null)
          {
            Log.e("MESSAGING_DB","Invalid group block");
            return false;
          }

          // The offset advances before the checks, since validateGroupCommand already proved the
          // layout.
          nDataOfs += (4 + GenesisDescr.nBlockSize);

          if(chain.ID > 0 && !GenesisDescr.sGroup.equals(chain.UUID))
          {
            Log.e("MESSAGING_DB","Destination group and block group mismatch");
            return false;
          }

          // handle block based on its type
          if(GenesisDescr.nBlockType == 0) // genesis block
          {
            // genesis block may only be the first one
            if (ii != 0)
            {
              Log.e("MESSAGING_DB","Genesis block should be the first");
              return false;
            }

            // merge genesis must be done first
            if(!mergeGenesisBlock(chain, GenesisDescr, cmd, GenesisExt))
            {
              Log.e("MESSAGING_DB","malformed genesis block, cannot continue merging");
              return false;
            }
          }
          else if(GenesisDescr.nBlockType == 1) //state block
          {
            // invitation should always start with genesis block
            if (ii == 0 && nCommand == 0)
            {
              Log.e("MESSAGING_DB","Invitation should start with genesis block");
              return false;
            }

            // State blocks are only collected here and applied after the genesis, so authority
            // checks see the final operator list.
            StateBlockExtDescr ExtDescr = ParseStateBlock(cmd, GenesisDescr);
            if(ExtDescr == null)
              return false;
            aBlocks.add(ExtDescr);
          }
          else
            Log.e("MESSAGING_DB","Unsupported block type: " + GenesisDescr.nBlockType);
        }

        /// Merge first the blocks created by the group creator and
        /// the self-agreed blocks with state 0.
        for(int ii=0; ii<aBlocks.size(); ii++)
        {
          // First pass: blocks from the group creator and self-signed leaving blocks need no
          // further authority, so they go in at once.
          StateBlockExtDescr ExtDescr = aBlocks.get(ii);

          if(ExtDescr.BlockDescr.sCreator.equals(GenesisExt.BlockDescr.sCreator) ||
                  (ExtDescr.State == 0 && ExtDescr.BlockDescr.sCreator.equals(ExtDescr.AgreementDescr.sCreator)))
          {
            if (!mergeStatusBlock(chain, ExtDescr.BlockDescr, cmd, GenesisExt))
            {
              return false;
            }
            // Removal shifts the list, so the index steps back.
            aBlocks.remove(ii);
            ii--;
          }
        }

        // merge the rest as soon as they are ready, fail if nothing can be merged
        while(!aBlocks.isEmpty())
        {
          // Later passes merge any block whose author is now accepted; a pass with no progress
          // fails the command instead of looping forever.
          boolean bProgress = false;
          for(int ii=0; ii<aBlocks.size(); ii++)
          {
            StateBlockExtDescr ExtDescr = aBlocks.get(ii);

            // Readiness can change as earlier merges add or confirm an operator's state.
            if(!groupStatusReady(chain.ID, GenesisExt, ExtDescr))
            {
              continue;
            }

            if(!mergeStatusBlock(chain, ExtDescr.BlockDescr, cmd, GenesisExt))
            {
              return false;
            }

            aBlocks.remove(ii);
            ii--;
            bProgress = true;
          }
          if(!bProgress)
            return false;
        }

        // calculate hash and compare with informed, if any.
        // if we even couldn't have chain/group in our database, this is a bug.
        byte[] ourHash = recalculateFullHash(chain.ID,
                groupBlockHash(GenesisExt.BlockDescr.BlockData,
                        GenesisExt.BlockDescr.nBlockOfs,
                        GenesisExt.BlockDescr.nBlockSize));
        // A null hash means the group row or its genesis is missing after the merge.
        if(ourHash == null)
        {
          Log.e("MESSAGING_DB","Internal error: missing group chain or genesis");
          return false;
        }

        if(nCommand == 0) // invitation
        {
          int nSenderID;
          // An invitation from someone other than the creator needs an active operator with a
          // member row.
          if(!GenesisExt.BlockDescr.sCreator.equals(sender)) /* sender-operator case */
          {
            if(!isActiveGroupOperator(chain.ID, GenesisExt, sender))
            {
              Log.e("MESSAGING_DB","Only operators may invite new members");
              return false;
            }

            // ensure that operator exists in our database
            nSenderID = 0;
            Cursor cursor = mDB.rawQuery("SELECT id FROM chat_group_members WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(chain.ID),sender});
            if(cursor != null)
            {
              if (cursor.moveToFirst())
                nSenderID = cursor.getInt(cursor.getColumnIndex("id"));
              cursor.close();
            }

            if(nSenderID == 0)
            {
              Log.e("MESSAGING_DB","Operator member not found");
              return false;
            }
          }
          else
            nSenderID = 0;

          // store reference to the member who invited us
          ContentValues cv = new ContentValues();
          // Stores the inviter's member id plus 256; row 5 gives 261, and the creator, with id 0,
          // gives 256. HandleInvitation subtracts 256 to answer the right member.
          cv.put("my_access",nSenderID + 256);
          mDB.update("chat_groups",cv,"chain_id=?",new String[]{String.valueOf(chain.ID)});

          cv.clear();
          cv.put("access",-1); // set own state as 'invited'
          mDB.update("chat_group_members",cv,"chain_id=? and number=?",
                  new String[]{String.valueOf(chain.ID),mMyServerUUID});

          // store message about group invitation
          String sInvite = mCtx.getString(R.string.msgInvited) + " '" + chain.Name + "'";
          if(chain.Description != null && chain.Description.length() > 0)
            sInvite += ("\n" + chain.Description);

          // The notice counts as new so the chat shows it as unread.
          internalInjectMessage(chain.ID, nSenderID, 0, 0,
                  sInvite.getBytes(), 0, 0, true);
          chain.LastMessage = new Message(chain.ID, 0, 0, 0, 0, nSenderID, 0);
          chain.LastMessage.Body = sInvite.getBytes();
        }
        else if(nCommand == 3)
        {
          // check hash: if both are equal we are done
          boolean bEqHash = (informedHash != null && ourHash.length == informedHash.length);
          // Byte-wise comparison; a missing informed hash or a different length counts as
          // different.
          for(int ii=0; bEqHash && ii<ourHash.length; ii++)
            bEqHash = (ourHash[ii] == informedHash[ii]);

          // Different hashes mean the sender's view differs; unless the sender was removed, the
          // full list is sent back to them as a sync command (2).
          if(!bEqHash) /* need to synchronize the sender */
          {
            Log.e("MESSAGING_DB", "hash changed, need sync back");
            int nSenderID = 0;
            int nSenderStatus = 0;
            Cursor cursor = mDB.rawQuery("SELECT id, access FROM chat_group_members WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(chain.ID),sender});
            if(cursor != null)
            {
              if (cursor.moveToFirst())
              {
                nSenderID = cursor.getInt(cursor.getColumnIndex("id"));
                nSenderStatus = cursor.getInt(cursor.getColumnIndex("access"));
              }
              cursor.close();
            }

            /* a deleted member gets no sync */
            if(nSenderID > 0 && nSenderStatus == 0)
            {
              Log.e("MESSAGING_DB", "Member is deleted");
              return true;
            }

            /* send all group state to the sender */
            byte[] listall = FormStateBlockList(chain.ID, false);
            if(listall != null)
            {
              internalInjectMessage(chain.ID, nSenderID, 9, 255, listall, 0, 0, false);
              Log.w("MESSAGING_DB", "Send all blocks to " + sender);
            }
            else
              Log.e("MESSAGING_DB", "Failed to form sync block list");
          }
        }

        return true;
      }
      catch (Exception e)
      {
        // During a receive, storage errors are rethrown so the whole message rolls back; other
        // errors just fail this command.
        propagateReceiveStorageFailure(e);
        Log.e("MESSAGING_DB", "Failed to apply commands", e);
        return false;
      }
    }
    else
    {
      Log.e("MESSAGING_DB","Unsupported command: " + nCommand);
      return false;
    }

  }

  /** Recalculates the group hash: hash of the genesis block XOR'ed with the hashes
   * of all members' state blocks, and stores it as full_hash.
   */
  synchronized byte[] recalculateFullHash(int nChainID, byte[] initialGroupHash)
  {
    // The hash is computed from the genesis stored in chat_groups, so callers must write any new
    // genesis before calling.
    byte[] ghash;
    try(Cursor q = mDB.rawQuery("SELECT genesis FROM chat_groups WHERE chain_id=?", new String[]{String.valueOf(nChainID)}))
    {
      if(!q.moveToFirst())
      {
        return null;
      }
      byte[] genesisBlock = q.getBlob(0);
      if(genesisBlock == null || genesisBlock.length == 0)
      {
        return null;
      }

      ghash = groupBlockHash(genesisBlock);
      if(ghash == null)
        return null;
      // MD5 gives 16 bytes; any other length is refused.
      if(ghash.length != 16)
        return null;
    }

    // XOR is order independent, so member rows can come back in any order and the same set of
    // blocks always gives the same hash; with no state blocks the result is the genesis hash.
    try(Cursor cursor = mDB.rawQuery("SELECT state_block FROM chat_group_members WHERE chain_id = ?", new String[]{String.valueOf(nChainID)}))
    {
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          do
          {
            byte[] msgBlock = cursor.getBlob(0);
            // Candidates without a state block do not contribute.
            if (msgBlock == null)
              continue;
            byte[] mhash = groupBlockHash(msgBlock);
            if (mhash == null || mhash.length < ghash.length)
              continue;
            for (int ii = 0; ii < ghash.length; ii++)
              ghash[ii] = (byte) (ghash[ii] ^ mhash[ii]);
          } while (cursor.moveToNext());
        }
      }
    }

    ContentValues cv = new ContentValues();
    cv.put("full_hash",ghash);
    // Null unless exactly one group row was updated.
    if(mDB.update("chat_groups",cv,"chain_id=?",new String[]{String.valueOf(nChainID)}) != 1)
      return null;

    return ghash;
  }

  private boolean isActiveGroupOperator(int nChainID, GensisBlockExtDescr genesisExt, String sMember)
  {
    // An active operator is listed in the genesis, has a positive stored access, and has a stored
    // state block that parses, belongs to the same group, is about this member, and whose state
    // equals that access.
    if(genesisExt == null ||
            genesisExt.BlockDescr == null || !genesisExt.isOperator(sMember))
      return false;

    try(Cursor cursor = mDB.rawQuery("SELECT access,state_block FROM chat_group_members WHERE chain_id=? AND number=?", new String[]{String.valueOf(nChainID), sMember}))
    {
      if (!cursor.moveToFirst())
        return false;
      int access = cursor.getInt(0);
      // Removed (0) and candidate (-1) rows do not count even when listed in the genesis.
      if (access <= 0)
        return false;

      StateBlockExtDescr ext = ParseStoredStateBlock(cursor.getBlob(1));
      if (ext == null || !(ext.State == access &&
              ext.State > 0 &&
              ext.BlockDescr.sGroup.equals(genesisExt.BlockDescr.sGroup) &&
              ext.AgreementDescr.sCreator.equals(sMember)))
        return false;
    }

    return true;
  }

    /**
     * Unchecked wrapper that carries storage failures out of helpers that would otherwise log and
     * return, so ReceiveMessage's transaction rolls back as a whole.
     */
    private static final class MessageStorageException extends RuntimeException {
        MessageStorageException(Exception cause) {
            super(cause);
        }
    }

    /**
     * Decides whether a state block may be merged now. Blocks from the creator and self-signed
     * leaving blocks are always ready; others need an author who is currently an active operator,
     * or must be byte-identical to the block already stored for that member.
     */
    private boolean groupStatusReady(int chainId, GensisBlockExtDescr genN, StateBlockExtDescr stB) {
        String creator = stB.BlockDescr.sCreator;
        if (!creator.equals(genN.BlockDescr.sCreator) && (stB.State != 0 || !creator.equals(stB.AgreementDescr.sCreator))) {
            if (isActiveGroupOperator(chainId, genN, creator)) {
                return true;
            }
            // The fallback compares the stored block of the member the block is about with this
            // exact block, so a resent copy of an accepted block still merges.
            Cursor rawQuery = this.mDB.rawQuery("SELECT state_block FROM chat_group_members WHERE chain_id=? AND number=?", new String[]{String.valueOf(chainId), stB.AgreementDescr.sCreator});
            try {
                // The range copy takes only this block's bytes out of the command body.
                if (!rawQuery.moveToFirst() || !Arrays.equals(rawQuery.getBlob(0), Arrays.copyOfRange(stB.BlockDescr.BlockData, stB.BlockDescr.nBlockOfs, stB.BlockDescr.nBlockOfs + stB.BlockDescr.nBlockSize))) {
                    rawQuery.close();
                    return false;
                }
                rawQuery.close();
                return true;
            } catch (Throwable t) {
                rawQuery.close();
                throw t;
            }
        }
        return true;
    }

    private boolean EnsureGroupSignatureV2(int chainId) {
        synchronized (this) {
            // Inside an outer transaction a savepoint is used, otherwise a transaction of its own.
            boolean inTransaction = this.mDB.inTransaction();
            if (inTransaction) {
                this.mDB.execSQL("SAVEPOINT taltaren_group_signature_v2");
            } else {
                this.mDB.beginTransaction();
            }
            boolean committed = false;
            try {
                String owner;
                int myAccess;
                byte[] gensisBlk;
                try (Cursor rawQuery = this.mDB.rawQuery("SELECT owner,my_access,genesis FROM chat_groups WHERE chain_id=?", new String[]{String.valueOf(chainId)})) {
                    if (!rawQuery.moveToFirst()) {
                        return false;
                    }
                    owner = rawQuery.getString(0);
                    myAccess = rawQuery.getInt(1);
                    gensisBlk = rawQuery.getBlob(2);
                }

                GensisBlockExtDescr descr = ParseStoredGenesisBlock(gensisBlk);
                // The owner column must match the creator inside the stored genesis.
                if (descr == null || !owner.equals(descr.BlockDescr.sCreator)) {
                    return false;
                }

                boolean magicSignature = myAccess == 0 && owner.equals(this.mMyServerUUID);
                List<Integer> vIds = new ArrayList();
                List<byte[]> vOld = new ArrayList();
                List<byte[]> vBlocks = new ArrayList();
                // Parallel lists: vIds holds 0 for the genesis or a member row id, vOld the old
                // block and vBlocks its replacement.
                if (descr.BlockDescr.signatureVersion != 2) {
                    // An older genesis cannot be upgraded without owner rights; MAX_VALUE is
                    // refused because adding 1 would overflow to a negative timestamp.
                    if (!magicSignature || descr.BlockDescr.nTimeStamp == Integer.MAX_VALUE) {
                        return false;
                    }
                    // The new timestamp is at least one past the old one: old 5000 and clock 4990
                    // give 5001.
                    descr.BlockDescr.nTimeStamp = Math.max(descr.BlockDescr.nTimeStamp + 1, (int) (System.currentTimeMillis() / 1000));
                    byte[] block = BuildGenesisBlockFromDescr(descr);
                    if (block == null) {
                        return false;
                    }
                    vIds.add(0);
                    vOld.add(gensisBlk);
                    vBlocks.add(block);
                }

                try (Cursor rawQuery = this.mDB.rawQuery("SELECT id,number,state_block,access FROM chat_group_members WHERE chain_id=? AND state_block IS NOT NULL", new String[]{String.valueOf(chainId)})) {
                    while (rawQuery.moveToNext()) {
                        byte[] stBlk = rawQuery.getBlob(2);
                        StateBlockExtDescr st_block_descr = ParseStoredStateBlock(stBlk);
                        // Every stored block must be consistent before anything changes: same
                        // group, about the member in that row, and a state matching the row's
                        // access.
                        if (st_block_descr == null || !st_block_descr.BlockDescr.sGroup.equals(descr.BlockDescr.sGroup) || !st_block_descr.AgreementDescr.sCreator.equals(rawQuery.getString(1)) || !storedGroupAccessMatches(st_block_descr.State, rawQuery.getInt(3))) {
                            return false;
                        }
                        // The author is the owner, an active operator, or the member leaving by
                        // their own block.
                        boolean trustedAuthority = st_block_descr.BlockDescr.sCreator.equals(owner) || isActiveGroupOperator(chainId, descr, st_block_descr.BlockDescr.sCreator) || (st_block_descr.State == 0 && st_block_descr.BlockDescr.sCreator.equals(st_block_descr.AgreementDescr.sCreator));
                        // Newer-format blocks from such an author stay as they are.
                        if (st_block_descr.BlockDescr.signatureVersion == 2 && trustedAuthority) {
                            continue;
                        }
                        // Everything else needs re-signing by the owner, so here a non-owner
                        // fails.
                        if (!magicSignature || st_block_descr.BlockDescr.nTimeStamp == Integer.MAX_VALUE) {
                            return false;
                        }
                        st_block_descr.BlockDescr.nTimeStamp = Math.max(st_block_descr.BlockDescr.nTimeStamp + 1, (int) (System.currentTimeMillis() / 1000));
                        byte[] block = BuildStateBlockFromDescr(st_block_descr);
                        if (block == null) {
                            return false;
                        }
                        vIds.add(rawQuery.getInt(0));
                        vOld.add(stBlk);
                        vBlocks.add(block);
                    }
                }

                // Archive tables are created on demand; INSERT OR IGNORE keeps the first archived
                // copy per member in the legacy table and one row per distinct old block in the
                // history table.
                if (!vIds.isEmpty()) {
                    // The replaced blocks are kept in the legacy and history tables.
                    this.mDB.execSQL("CREATE TABLE IF NOT EXISTS group_signature_legacy (chain_id INTEGER NOT NULL,member_id INTEGER NOT NULL,block BLOB NOT NULL,PRIMARY KEY(chain_id,member_id))");
                    this.mDB.execSQL("CREATE TABLE IF NOT EXISTS group_signature_history (chain_id INTEGER NOT NULL,member_id INTEGER NOT NULL,block_hash BLOB NOT NULL,block BLOB NOT NULL,PRIMARY KEY(chain_id,member_id,block_hash))");
                    for (int idx = 0; idx < vIds.size(); idx++) {
                        int memberId = vIds.get(idx);
                        this.mDB.execSQL("INSERT OR IGNORE INTO group_signature_legacy(chain_id,member_id,block) VALUES(?,?,?)", new Object[]{chainId, memberId, vOld.get(idx)});
                        this.mDB.execSQL("INSERT OR IGNORE INTO group_signature_history(chain_id,member_id,block_hash,block) VALUES(?,?,?,?)", new Object[]{chainId, memberId, MessageDigest.getInstance("SHA-256").digest(vOld.get(idx)), vOld.get(idx)});
                        ContentValues contentValues = new ContentValues();
                        // Id 0 stands for the genesis; AUTOINCREMENT member ids start at 1, so
                        // they cannot clash with it.
                        contentValues.put(memberId == 0 ? "genesis" : "state_block", vBlocks.get(idx));
                        contentValues.put(memberId == 0 ? "genesis_hash" : "stblk_hash", groupBlockHash(vBlocks.get(idx)));
                        // Each replacement must hit exactly one row; otherwise the throw rolls the
                        // whole upgrade back.
                        if (this.mDB.update(memberId == 0 ? "chat_groups" : "chat_group_members", contentValues, memberId == 0 ? "chain_id=?" : "id=? AND chain_id=?", memberId == 0 ? new String[]{String.valueOf(chainId)} : new String[]{String.valueOf(memberId), String.valueOf(chainId)}) != 1) {
                            throw new IllegalStateException("Group signature migration lost a record");
                        } else if (memberId == 0) {
                            // Keeps the new genesis for the hash recomputation below.
                            gensisBlk = vBlocks.get(idx);
                        }
                    }
                    if (recalculateFullHash(chainId, groupBlockHash(gensisBlk)) == null) {
                        throw new IllegalStateException("Group signature migration could not update hash");
                    }
                }

                if (inTransaction) {
                    this.mDB.execSQL("RELEASE taltaren_group_signature_v2");
                } else {
                    this.mDB.setTransactionSuccessful();
                }
                committed = true;
                return true;
            } catch (Exception e) {
                // During a receive the failure is rethrown wrapped so the message rolls back;
                // otherwise false is returned after the finally block undoes the changes.
                if (receivingMessage) {
                    throw new MessageStorageException(e);
                }
                Log.e("MESSAGING_DB", "Group signatures not upgraded; records preserved", e);
                return false;
            } finally {
                // Early returns inside the try also arrive here uncommitted, so their changes are
                // undone: the savepoint is rolled back and released, or the own transaction ends
                // without success.
                if (committed) {
                    if (!inTransaction) {
                        this.mDB.endTransaction();
                    }
                } else if (inTransaction) {
                    this.mDB.execSQL("ROLLBACK TO taltaren_group_signature_v2");
                    this.mDB.execSQL("RELEASE taltaren_group_signature_v2");
                } else {
                    this.mDB.endTransaction();
                }
            }
        }
    }

    /**
     * Builds a sync body with the genesis first and every stored member state block after it.
     * altListType selects command 3 instead of 2, which makes the receiver compare hashes and
     * possibly answer with its own list.
     */
    private byte[] FormStateBlockList(int chainId, boolean altListType) {
        // Blocks are upgraded first so only current-format blocks are sent.
        if (!EnsureGroupSignatureV2(chainId)) {
            return null;
        }
        try {
            Cursor rawQuery = this.mDB.rawQuery("SELECT genesis FROM chat_groups WHERE chain_id = ?", new String[]{String.valueOf(chainId)});
            byte[] blob = null;
            if (rawQuery != null) {
                if (rawQuery.moveToFirst()) {
                    blob = rawQuery.getBlob(rawQuery.getColumnIndex("genesis"));
                }
                rawQuery.close();
            }
            if (blob == null) {
                Log.e("MESSAGING_DB", "Failed to get genesis block");
                return null;
            }

            // The first 8 bytes hold the list type and the block count.
            byte[] buffer = new byte[262144];
            // Blocks start at offset 8, after the command and count that are written last.
            int offset = CT.setBytes(buffer, 8, blob);
            rawQuery = this.mDB.rawQuery("SELECT id, state_block FROM chat_group_members WHERE chain_id = ?", new String[]{String.valueOf(chainId)});
            // The count starts at 1 for the genesis, so two members with blocks give 3.
            int blockCount = 1;
            if (rawQuery != null && rawQuery.moveToFirst()) {
                do {
                    byte[] blob_blk = rawQuery.getBlob(rawQuery.getColumnIndex("state_block"));
                    if (blob_blk != null) {
                        offset = CT.setBytes(buffer, offset, blob_blk);
                        blockCount++;
                    }
                } while (rawQuery.moveToNext());
            }
            if (rawQuery != null) {
                rawQuery.close();
            }
            Log.w("MESSAGING_DB", "Formed list with " + blockCount + " blocks and size of " + offset);
            CT.setInt32(buffer, 0, altListType ? 3 : 2);
            CT.setInt32(buffer, 4, blockCount);
            // Trimmed to the used part of the 256 KiB buffer.
            return Arrays.copyOfRange(buffer, 0, offset);
        } catch (Exception e) {
            // Storage errors during a receive are rethrown; other failures return null, which
            // callers log.
            propagateReceiveStorageFailure(e);
            Log.e("MESSAGING_DB", "Failed to from state block list", e);
            return null;
        }
    }

    /**
     * Merges a received genesis into genN and the database. For an existing chain the creator must
     * be unchanged and the block is taken only if newer; for a new chain (id 0 or less) the chain
     * and group rows are created and grpSecDescr.ID is set. False only for an unparseable block or
     * another creator.
     */
    private boolean mergeGenesisBlock(Chain grpSecDescr, GrpBlockDescr grpBlockDescr, byte[] data, GensisBlockExtDescr genN) {
        GensisBlockExtDescr new_genN = ParseGenesisBlock(data, grpBlockDescr);
        Cursor rawQuery;
        if (new_genN == null) {
            Log.e("MESSAGING_DB", "Failed to parse genesis block");
            return false;
        }
        // A new genesis cannot change the owner.
        if (grpSecDescr.ID > 0 && (genN == null || genN.BlockDescr == null || !new_genN.BlockDescr.sCreator.equals(genN.BlockDescr.sCreator))) {
            Log.e("MESSAGING_DB", "A new genesis cannot replace the existing group owner");
            return false;
        }
        // Replace when there is no usable stored genesis, when creating the chain, or when the
        // stored timestamp is older; equal timestamps keep the stored block.
        if (genN == null || genN.BlockDescr == null || grpSecDescr.ID <= 0 || genN.BlockDescr.nTimeStamp < new_genN.BlockDescr.nTimeStamp) {
            // genN is the caller's descriptor, updated in place so the state-block merges that
            // follow see the new creator and operators.
            genN.BlockDescr = new_genN.BlockDescr;
            genN.sGroupName = new_genN.sGroupName;
            genN.sDescription = new_genN.sDescription;
            genN.GroupImage = new_genN.GroupImage;
            genN.vOperators = new_genN.vOperators;
            ContentValues values = new ContentValues();
            if (grpSecDescr.ID > 0) {
                if (!new_genN.sGroupName.equals(grpSecDescr.Name)) {
                    values.put("name", new_genN.sGroupName);
                    this.mDB.update("chains", values, "id=?", new String[]{String.valueOf(grpSecDescr.ID)});
                    grpSecDescr.Name = new_genN.sGroupName;
                }
                // My own access is derived again from my member row with the mapping
                // GetGroupMembers uses, since the operator list may have changed.
                rawQuery = this.mDB.rawQuery("SELECT access FROM chat_group_members WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(grpSecDescr.ID), this.mMyServerUUID});
                int access = 0;
                if (rawQuery != null) {
                    if (rawQuery.moveToFirst()) {
                        access = rawQuery.getInt(rawQuery.getColumnIndex("access"));
                    }
                    rawQuery.close();
                }
                // Example: my row at access 2 while listed as operator gives 1, at -1 gives 4, and
                // at 0 gives -1.
                access = (access != 0 && genN.isOperator(this.mMyServerUUID)) ? 1 : access < 0 ? 4 : access == 1 ? 3 : access == 2 ? 2 : -1;
                values.clear();
                if (!new_genN.sDescription.equals(grpSecDescr.Description)) {
                    values.put("description", new_genN.sDescription);
                    grpSecDescr.Description = new_genN.sDescription;
                }
                // A genesis without image leaves the stored avatar.
                addAvatar(values, new_genN.GroupImage);
                values.put("my_access", access);
                values.put("owner", grpBlockDescr.sCreator);
                // Only the block's own bytes are stored, not the surrounding command body.
                values.put("genesis", Arrays.copyOfRange(data, grpBlockDescr.nBlockOfs, grpBlockDescr.nBlockOfs + grpBlockDescr.nBlockSize));
                values.put("genesis_hash", groupBlockHash(data, grpBlockDescr.nBlockOfs, grpBlockDescr.nBlockSize));
                this.mDB.update("chat_groups", values, "chain_id=?", new String[]{String.valueOf(grpSecDescr.ID)});
            } else {
                values.put("cuid", genN.BlockDescr.sGroup);
                values.put("name", genN.sGroupName);
                // insertOrThrow makes a failed insert abort the command instead of returning -1.
                grpSecDescr.ID = (int) this.mDB.insertOrThrow("chains", null, values);
                grpSecDescr.Name = genN.sGroupName;
                values.clear();
                values.put("chain_id", grpSecDescr.ID);
                values.put("description", genN.sDescription);
                grpSecDescr.Description = genN.sDescription;
                addAvatar(values, genN.GroupImage);
                // Decoded from what addAvatar stored, so the returned chain carries the same
                // avatar.
                String storedAvatar = values.getAsString("avatar");
                grpSecDescr.Avatar = (storedAvatar != null) ? Base64Coder.decode(storedAvatar) : null;
                // -1 until the invitation handling stores the invited value.
                values.put("my_access", -1);
                values.put("owner", genN.BlockDescr.sCreator);
                values.put("genesis", Arrays.copyOfRange(data, grpBlockDescr.nBlockOfs, grpBlockDescr.nBlockOfs + grpBlockDescr.nBlockSize));
                byte[] gHash = groupBlockHash(data, grpBlockDescr.nBlockOfs, grpBlockDescr.nBlockSize);
                values.put("genesis_hash", gHash);
                // No member blocks yet, so full_hash starts equal to the genesis hash.
                values.put("full_hash", gHash);
                this.mDB.insertOrThrow("chat_groups", null, values);
            }
            return true;
        }
        // An older or equal genesis is no error; merging continues with the stored one.
        Log.i("MESSAGING_DB", "Newer or the same genesis block present");
        return true;
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public static class SendMessage extends Message
  {
    /**
     * Routing data filled by getMessageToSend and getGroupSendRetryMessage: ToNumber is the
     * recipient, ToGroup the group id, and GroupSyncHash the stored full_hash sent with
     * non-control group messages.
     */
    public byte[] GroupSyncHash;
    public String ToGroup;
    public String ToNumber;

    public SendMessage(int chainId, int id, int state, int ttime, int ctime, int memberId, int mtype)
    {
      super(chainId, id, state, ttime, ctime, memberId, mtype);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private boolean mergeStatusBlock(Chain chain, GrpBlockDescr GrpBlock, byte[] blocks, GensisBlockExtDescr GroupDescr)
  {
    // Merges one received state block into the member table. Checks run in order: valid block and
    // agreement of this group, identical block already stored, author rights, then newer wins by
    // timestamp with the creator string breaking ties. Updates my_access when the block is about
    // me and requests public info for other new members.
    Log.w("MESSAGING_DB", "------ Merging status block");


    StateBlockExtDescr SBlockDescr = ParseStateBlock(blocks,GrpBlock);
    if( SBlockDescr == null || SBlockDescr.Agreement == null )
    {
      Log.e("MESSAGING_DB","Invalid status block");
      return false;
    }

    // The agreement must belong to this chain's group, so one from another group cannot be reused.
    if( chain.UUID.equals(SBlockDescr.AgreementDescr.sGroup)==false )
    {
      Log.e("MESSAGING_DB","trial to use agreement from other group");
      return false;
    }

    Log.e("MESSAGING_DB","mergeStatusBlock > new access: "+SBlockDescr.State+"  for "+SBlockDescr.AgreementDescr.sCreator);

    int GrpMemberAccess = -1;
    byte[] OldStateBlock = null;
    int GrpMemberID = 0;

    // The member is identified by the agreement's creator, not by the block's author.
    Cursor cur = mDB.rawQuery("SELECT id, state_block, stblk_hash, access FROM chat_group_members " +
                                  "WHERE chain_id = ? AND number = ?", new String[]{String.valueOf(chain.ID), SBlockDescr.AgreementDescr.sCreator});

    if( cur!=null )
    {

      if( cur.moveToFirst() )
      {
        GrpMemberID = cur.getInt(cur.getColumnIndex("id"));
        OldStateBlock = cur.getBlob(cur.getColumnIndex("state_block"));
        cur.getBlob(cur.getColumnIndex("stblk_hash"));
        GrpMemberAccess = cur.getInt(cur.getColumnIndex("access"));
      }
      cur.close();
    }

    byte[] NewBlock  = Arrays.copyOfRange(blocks,GrpBlock.nBlockOfs,GrpBlock.nBlockOfs+GrpBlock.nBlockSize);
    // A member may always withdraw with a state-0 block they signed themselves.
    boolean SelfLeaving = SBlockDescr.State==0 && SBlockDescr.BlockDescr.sCreator.equals(SBlockDescr.AgreementDescr.sCreator);

    // Anyone else may change a member only as group creator or active operator.
    boolean CanEdit = false;
    if( GroupDescr!=null && GroupDescr.BlockDescr!=null )
    {
      if( SBlockDescr.BlockDescr.sCreator.equals(GroupDescr.BlockDescr.sCreator) ||
          isActiveGroupOperator(chain.ID,GroupDescr,SBlockDescr.BlockDescr.sCreator) )
      {
        CanEdit = true;
      }
    }
    
    // Identical block: success when the stored access already matches its state.
    if( Arrays.equals(OldStateBlock, NewBlock) )
    {
      if( storedGroupAccessMatches(SBlockDescr.State,GrpMemberAccess) )
        return true;

      // Identical block but row still a candidate: the member is promoted only when the author has
      // rights and my_access holds this member's id plus 256, that is, this member invited me.
      if( GrpMemberAccess == -1 && SBlockDescr.State > 0 && CanEdit )
      {
        try(Cursor CurInst = mDB.rawQuery("SELECT my_access FROM chat_groups WHERE chain_id=?", 
            new String[]{String.valueOf(chain.ID)}))
        {
          if( CurInst.moveToFirst())
          {
            if( CurInst.getInt(0) == GrpMemberID+256 )
            {
              ContentValues cv = new ContentValues();
              cv.put("access", SBlockDescr.State);
              if( mDB.update("chat_group_members",cv,"id=?", new String[]{String.valueOf(GrpMemberID)}) == 1 )
                return true;
            }
          }
        }
        
      }
      
      // Any other mismatch with an identical block fails the whole command.
      return false;
    }
    
    if( !CanEdit && !SelfLeaving )
    {
      Log.e("MESSAGING_DB","Status block author cannot change this member's access");
      return false;
    }
    

  ContentValues cv = new ContentValues();
    cv.put("access",      SBlockDescr.State);
    cv.put("state_block", NewBlock);
    cv.put("stblk_hash", groupBlockHash(blocks,GrpBlock.nBlockOfs,GrpBlock.nBlockSize));

    if (GrpMemberID > 0)
    {
      if( OldStateBlock != null )
      {
        StateBlockExtDescr OldSBlock = ParseStoredStateBlock(OldStateBlock);
        if( OldSBlock != null )
        {
          // Stored block newer: it is kept and the merge still reports success.
          if ( OldSBlock.BlockDescr.nTimeStamp > SBlockDescr.BlockDescr.nTimeStamp )
          {
            Log.w("MESSAGING_DB","We already have newer block for " + SBlockDescr.AgreementDescr.sCreator);
            return true;
          }
          else if (OldSBlock.BlockDescr.nTimeStamp == SBlockDescr.BlockDescr.nTimeStamp)
          {
            // Same timestamp: the block whose creator string compares greater wins, so every
            // device settles on the same one; a stored creator starting with B beats an incoming
            // one starting with A.
            if (OldSBlock.BlockDescr.sCreator.compareTo(SBlockDescr.BlockDescr.sCreator) > 0)
            {
              Log.w("MESSAGING_DB","We already have newer (better) block for " + SBlockDescr.AgreementDescr.sCreator);
              return true;
            }
          }
        }
      }

      // Access, block and its hash are written together.
      mDB.update("chat_group_members", cv, "id = ?", new String[]{String.valueOf(GrpMemberID)});
      Log.e("MESSAGING_DB","updated existing member: "+GrpMemberID);
      // A change from active to state 0 adds a notice, worded for me or for another member.
      if(SBlockDescr.State==0 && GrpMemberAccess > 0)
       {
         if( SBlockDescr.AgreementDescr.sCreator.equals(mMyServerUUID) )
         {
           String YouDeletedMessage = mCtx.getString(R.string.msgYouDeleted);
           internalInjectMessage(chain.ID, GrpMemberID, 0, 0, YouDeletedMessage.getBytes(), 0,0,true);
           chain.LastMessage = new Message(chain.ID,0,0,0,0,GrpMemberID,0);
           chain.LastMessage.Body = YouDeletedMessage.getBytes();
         }
         else
         {
           String sMemberLeftMessage = mCtx.getString(R.string.msgMemberLeft);
           internalInjectMessage(chain.ID, GrpMemberID, 0, 0, sMemberLeftMessage.getBytes(), 0, 0, true);
           chain.LastMessage = new Message(chain.ID, 0, 0, 0, 0, GrpMemberID, 0);
           chain.LastMessage.Body = sMemberLeftMessage.getBytes();
         }
       }
    } 
    else 
    {
    // Unknown member: a new row gets the block's state as access.
    cv.put("chain_id", chain.ID);
    cv.put("number",   SBlockDescr.AgreementDescr.sCreator);
    GrpMemberID = (int)  mDB.insertOrThrow("chat_group_members", null, cv);
    Log.e("MESSAGING_DB","added new member: "+SBlockDescr.AgreementDescr.sCreator);
    // The added notice appears only for an active state; a state-0 block for an unknown member is
    // stored silently.
    if( SBlockDescr.State > 0 )
    {
      String sAddedMessage = mCtx.getString(R.string.msgAddedMember);

      if( SBlockDescr.AgreementDescr.sCreator.equals(mMyServerUUID) )
        sAddedMessage = mCtx.getString(R.string.msgYouAdded);

      internalInjectMessage(chain.ID, GrpMemberID, 0, 0, sAddedMessage.getBytes(), 0, 0, true);

      chain.LastMessage = new Message(chain.ID,0,0,0,0,GrpMemberID,0);
      chain.LastMessage.Body = sAddedMessage.getBytes();
    }
  } // else

    // Block about me: my_access follows its state; non-zero state while listed as operator gives
    // 1, state 1 gives 3, state 2 gives 2, and state 0 gives -1.
    if( SBlockDescr.AgreementDescr.sCreator.equals(mMyServerUUID) )
    {

    int nMyAccess = -1;

    if( SBlockDescr.State != 0 && GroupDescr.isOperator(mMyServerUUID))
      nMyAccess = 1;
    else  if( SBlockDescr.State < 0 )
      nMyAccess = 4;
    else if (SBlockDescr.State == 1)
        nMyAccess = 3;
    else if (SBlockDescr.State == 2)
        nMyAccess = 2;

    Log.e("MESSAGING_DB","----- my new access: "+nMyAccess);

    cv.clear();
    cv.put("my_access", nMyAccess);
    mDB.update("chat_groups", cv, "chain_id=?", new String[]{String.valueOf(chain.ID)});
  } // My status update
    else
    {
      // request public info for new member
      if( getPubInfoTS(SBlockDescr.AgreementDescr.sCreator) == 0 )
      {
        // An empty personal text is queued as a public-info request when none is known for the
        // member.
        internalInjectMessage(chain.ID, GrpMemberID, 0x09, 0, new byte[0], 0,0,false);
        Log.i("MESSAGING_DB", "Requested public info for member");
      }
    }

    return true;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private Message createMessageFromCursor(int chainId, Cursor cur, int iPreviewSize)
  {
    // Joined queries may expose the message id as mid; plain ones use id.
    int messageIDIndex = cur.getColumnIndex("mid");
    if (messageIDIndex < 0)
      messageIDIndex = cur.getColumnIndex("id");

    Message msg = new Message(chainId, cur.getInt(messageIDIndex), cur.getInt(cur.getColumnIndex("state")), cur.getInt(cur.getColumnIndex("ttime")), cur.getInt(cur.getColumnIndex("ctime")), cur.getInt(cur.getColumnIndex("member_id")), cur.getInt(cur.getColumnIndex("mtype")));
    int bodyIndex = cur.getColumnIndex("body");
    if (bodyIndex >= 0)
    {
      // Bodies are copied only for text (0) and control (255) messages; image rows (1) get a
      // scaled preview instead when a size of at least 16 is asked, and other types carry no body.
      if (msg.MType == 0 || msg.MType == 255) {
        msg.Body = cur.getBlob(cur.getColumnIndex("body"));
      } else if (msg.MType == 1 && iPreviewSize >= 16) {
        try {
          byte[] imgBlob = cur.getBlob(cur.getColumnIndex("body"));
          Bitmap img = BitmapFactory.decodeByteArray(imgBlob, 0, imgBlob.length);
          int new_width, new_height;
          // The longer side becomes iPreviewSize with the aspect kept: 800x600 at 200 gives
          // 200x150, and 600x800 gives 150x200.
          if (img.getWidth() >= img.getHeight()) {
            new_width = iPreviewSize;
            new_height = (iPreviewSize * img.getHeight()) / img.getWidth();
          } else {
            new_width = (iPreviewSize * img.getWidth()) / img.getHeight();
            new_height = iPreviewSize;
          }

          msg.ImgPreview = Bitmap.createScaledBitmap(img, new_width, new_height, true);
        }
        catch(Exception ex)
        {
          // A storage error during a receive is rethrown; an undecodable image only leaves the
          // preview empty.
          propagateReceiveStorageFailure(ex);
          Log.e("MESSAGING_DB", "Failed to resize img", ex);
        }
      }
    }

    return msg;
  } // createMessageFromCursor(int chainId, Cursor cur, int iPreviewSize)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public byte[] getMessageBody(int iMsgID)
  {
    // Returns null when the message is missing or the query fails.
    synchronized (this)
    {
      byte[] ret = null;
      try
      {
        Cursor cur = mDB.rawQuery("SELECT body FROM messages WHERE id = ?", new String[]{String.valueOf(iMsgID)});

        if (cur.moveToFirst())
        {
          ret = cur.getBlob(cur.getColumnIndex("body"));
        }

        try
        {
          cur.close();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      return ret;
    } // synchronized
  } // getMessageBody(int iMsgID)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public ArrayList<MsgInfo> getImgMsgIDs(int iChainID)
  {
    ArrayList<MsgInfo> message_ids = new ArrayList<>();

    synchronized (this)
    {
      try
      {
        // Only image messages (type 1), each with its two times.
        Cursor cur = mDB.rawQuery("SELECT id, ttime, ctime FROM messages WHERE chain_id = ? AND mtype = 1", new String[]{String.valueOf(iChainID)});

        if (cur.moveToFirst())
        {
          do
          {
            MsgInfo nfo = new MsgInfo(cur.getInt(cur.getColumnIndex("id")), cur.getInt(cur.getColumnIndex("ttime")), cur.getInt(cur.getColumnIndex("ctime")));
            message_ids.add(nfo);

          }
          while (cur.moveToNext());
        }

        cur.close();
      }
      catch (Exception ignored)
      {

      }

      return message_ids;
    } // synchronized
  } // getImgMsgIDs(int iChainID)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public ArrayList<Message> getMessages(int chainId, int iPreviewSize, int count)
  {
    ArrayList<Message> messages = new ArrayList<>();

    synchronized (this)
    {
      try
      {
        // Returns an empty list for an unknown chain; reading marks the chain as read by clearing
        // newcnt afterwards.
        boolean hasNew = false;
        Cursor cur = mDB.rawQuery("SELECT id, newcnt FROM chains WHERE id = ?", new String[]{String.valueOf(chainId)});
        if (cur != null && cur.moveToFirst())
        {
          int col_idx = cur.getColumnIndex("newcnt");
          hasNew = cur.getInt(col_idx) > 0;
          cur.close();
        } else {
          // no such chain
          if (cur != null)
            cur.close();
          return messages;
        }

        String query = "SELECT id, state, ttime, ctime, member_id, mtype, body FROM messages WHERE chain_id = ?";

        // With count > 0 the newest rows come in descending id order and are inserted at the
        // front, which yields ascending order; ids 1 to 10 with count 3 yield 8, 9, 10.
        if (count > 0) {
          query += " ORDER BY id DESC LIMIT " + count;
        }
        cur = mDB.rawQuery(query, new String[]{String.valueOf(chainId)});

        if (cur.moveToFirst()) {
          do {
            Message msg = createMessageFromCursor(chainId, cur, iPreviewSize);
            // Empty text rows, such as queued public-info requests, are hidden; call records
            // (state 4096 and above) and other types are kept.
            if (msg.State >= 4096 || msg.MType != 0 ||
                    (msg.Body != null && msg.Body.length > 0)) {
              if (count > 0) {
                messages.add(0, msg);
              } else {
                messages.add(msg);
              }
            }

          }
          while (cur.moveToNext());
        }

        cur.close();

        if (hasNew)
          mDB.execSQL("UPDATE chains SET newcnt = 0 WHERE id = ?", new String[]{String.valueOf(chainId)});
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      return messages;
    } // synchronized

  } // getMessages(int chainId, int iPreviewSize, int count)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public synchronized boolean addMessageToSend(int iChainID, int MType, byte[] Body)
  {
    boolean isSendQueued = false;

    // Queuing into a closed database returns false.
    if( mDB == null || mDB.isOpen()==false )
      return false;

    // Type 16 bodies must parse as FileAttachment containers before they are queued.
    if (MType == 16) {

      try {
        FileAttachment.parse(Body);
      } catch (IllegalArgumentException ex) {
        return false;
      }

    }

  // Queues only for an existing chain, with member 0 and state 8; getMessageToSend resolves the
  // recipient later.
  try(Cursor cur = mDB.rawQuery("SELECT id FROM chains WHERE id=?", new String[]{String.valueOf(iChainID)}))
  {
      if( cur.moveToFirst())
      {
        isSendQueued = internalInjectMessage(iChainID, 0, 8, MType, Body, 0, 0, false);
      }
    }
    catch (Exception ex)
    {
      Log.e("MESSAGING_DB","Outgoing message was not committed",ex);
      return false;
    }

    return isSendQueued;
  } // synchronized boolean addMessageToSend(int iChainID, int MType, byte[] Body)

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private boolean isFailureDelayedNumber(String sNumber, boolean bIsTimed)
  {
    // Tells whether sends to a number should wait. A number without a failed_numbers row is never
    // delayed; with bIsTimed any row delays it; otherwise only a failure within the last 180
    // seconds does, so 100 seconds ago delays and 200 seconds ago does not.
    int iLastFailedOn = -1;

    try
    {
      Cursor cur = mDB.rawQuery("SELECT last_time, first_time FROM failed_numbers WHERE number = ?", new String[]{sNumber});
      if( cur!=null )
      {

        if (cur.moveToFirst())
        {
          iLastFailedOn = cur.getInt(0);
        }

        cur.close();
      }
    }
    catch (Exception ex)
    {
      Log.e("MESSAGING_DB", "Getting num delay", ex);
    }

    if( iLastFailedOn < 0 )
      return false;

    if( bIsTimed )
      return true;

    // 60 * 3
    if( iLastFailedOn > (int)(System.currentTimeMillis()/1000)-(60*3) )
      return true;

    return false;
  } // boolean isFailureDelayedNumber(String sNumber, boolean bIsTimed)

  private synchronized void setNetFailedNumber(String sNumber, boolean bFailed)
  {
    // Failure stamps the current time; success writes 0, which keeps the row but makes it old
    // enough for getGroupSendRetryMessage to pick.
    int nCurTime = 0;
    if( bFailed )
    {
      nCurTime = (int) (System.currentTimeMillis()/1000);
    }

    ContentValues cv = new ContentValues();
    cv.put("last_time", nCurTime);
    // Success for an unknown number inserts nothing; only failures create rows.
    if( mDB.update("failed_numbers", cv, "number = ?", new String[]{sNumber}) == 0 )
    {
      if( bFailed )
      {
        cv.put("number", sNumber);
        cv.put("first_time", nCurTime);

        mDB.insert("failed_numbers", null, cv);
        Log.i("MESSAGING_DB", " Added failed number:"+sNumber);
      }
    }
  } // setNetFailedNumber(String sNumber, boolean bFailed)

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private synchronized SendMessage getGroupSendRetryMessage()
  {
    try
    {
      String sNumber = null;
      String sMsgID;
      SendMessage ret = null;
      Cursor cur;
      int nLastFailedOn = 0;
      // Picks one number whose last failure is over 180 seconds old and returns the first
      // still-valid message recorded for retry to it, addressed to that number; broken links are
      // cleaned on the way.
      int nCurTime = (int) (System.currentTimeMillis()/1000);
      // 60 *3
      int nSearchTime = nCurTime-(60 * 3);

      // Only the first matching number is handled per call.
      cur = mDB.rawQuery("SELECT number, last_time FROM failed_numbers WHERE last_time < ?;", new String[]{String.valueOf(nSearchTime)});

      if( cur!=null )
      {
        sNumber=null;
        if( cur.moveToFirst() )
        {
          sNumber = cur.getString(0);
          nLastFailedOn = cur.getInt(1);
        }
        cur.close();
      }

      if( sNumber == null )
        return null;

      // Loops only to skip and delete stale links; the first valid message returns at once.
      while (true)
      {
        cur = mDB.rawQuery("SELECT msg_id FROM failed_group_msg WHERE number = ?", new String[]{String.valueOf(sNumber)});

        if( cur == null )
          break;

        if( cur.moveToFirst()==false )
        {
          cur.close();
          break;
        }

        sMsgID = cur.getInt(0)+"";

        cur.close();

        SendMessage msg = null;

        Log.e("MESSAGING_DB","Found link to retry message "+sMsgID + "   to number "+sNumber);

        cur = mDB.rawQuery("SELECT chain_id, id, ttime, ctime, member_id, mtype, body, state FROM messages " +
            " WHERE id = ?;", new String[]{sMsgID});
        if(cur.moveToFirst())
        {
        msg = new SendMessage(cur.getInt(cur.getColumnIndex("chain_id")),
                               cur.getInt(cur.getColumnIndex("id")),
                               cur.getInt(cur.getColumnIndex("state")),
                               cur.getInt(cur.getColumnIndex("ttime")),
                               cur.getInt(cur.getColumnIndex("ctime")),
            cur.getInt(cur.getColumnIndex("member_id")),
            cur.getInt(cur.getColumnIndex("mtype")));
        msg.Body = cur.getBlob(cur.getColumnIndex("body"));
        }

        cur.close();
        // A link to a deleted message is dropped and the next link tried.
        if( msg == null )
        {
          // Something wrong delete the link
          Log.e("MESSAGING_DB","Original message not found delete link");
          mDB.delete("failed_group_msg", "msg_id = ?", new String[]{sMsgID});
          continue;
        }

        msg.ToNumber = sNumber;
        cur = mDB.rawQuery("SELECT id, cuid FROM chains WHERE id = ?", new String[]{String.valueOf(msg.chainID)});
        String sGroupNumber=null;
        if( cur!=null )
        {
          if (cur.moveToFirst())
          {
            int cuid_idx = cur.getColumnIndex("cuid");
            sGroupNumber = cur.getString(cuid_idx);
          }

          cur.close();
        }

        // A message whose chain is gone is deleted with all its links.
        if( sGroupNumber == null )
        {
          Log.w("MESSAGING_DB", "Found message without chain, deleting");
          mDB.delete("messages", "id = ?", new String[]{msg.ID + ""});
          mDB.delete("failed_group_msg", "msg_id = ?;", new String[]{sMsgID});
          continue;
        }
        
        if( CT.isValidNumber(sGroupNumber) )
        {
          // Just a normal personal chat
          if( sGroupNumber.equals(sNumber) )
          {
            Log.e("MESSAGING_DB","Pear chat and target number mismatch");
          }
        }
        else
        {
          // Group retries carry the group id and, except for control messages, the current
          // full_hash.
          msg.ToGroup = sGroupNumber;

          // Provide the group sync hash
          if( msg.MType != 255 ) // TODO: Magic const
          {
            Cursor curgrpsync = mDB.rawQuery("SELECT full_hash, owner FROM chat_groups WHERE chain_id = ?",
                new String[]{String.valueOf(msg.chainID)});
            if( curgrpsync!=null )
            {
              if( curgrpsync.moveToFirst() )
              {
                msg.GroupSyncHash = curgrpsync.getBlob(0);
              }
              curgrpsync.close();
            }
          }
        }

        Log.e("MESSAGING_DB","Got retry  msg "+msg.ID);

        return msg;
      } // while(true)

      // no messages, check timeout
      if( nCurTime - nLastFailedOn > 60 * 5 )
      {
        // Timeout for number failure has passed, try again
        mDB.delete("failed_numbers", "number = ?", new String[]{sNumber});
        Log.e("MESSAGING_DB", "Deleted from failed numbers " + sNumber);
      }

      // Reached when the number has no links left; its row was deleted above if its last failure
      // is over 300 seconds old. Null tells getMessageToSend nothing is due.
      return ret;
    }
    catch(Exception ex)
    {
      Log.e("MESSAGING_DB","getGroupSendRetryMessage",ex);
    }

    return null;
  } // SendMessage getGroupSendRetryMessage()

    /**
     * Outcome of ReceiveMessage: acknowledged is true whenever the transaction committed, even
     * when the message was rejected and chain is null.
     */
    public static final class ReceiveResult {
        public final boolean acknowledged;
        public final Chain chain;

        private ReceiveResult(boolean acknowledged, Chain chain) {
            this.acknowledged = acknowledged;
            this.chain = chain;
        }
    }
    /**
     * Records that msg_ID still has to reach peerNumber; an existing link only gets a new
     * last_time, and a null number is ignored.
     */
    private synchronized void addGroupSendRetryMessage(int msg_ID, String peerNumber) {
        
        if (peerNumber == null)
            return;

        try {
            int now = (int) (System.currentTimeMillis() / 1000);

            ContentValues msgValues = new ContentValues();
            msgValues.put("last_time", now);

            // Update first and insert only when no row matched; UNIQUE(msg_id, number) keeps one
            // link per pair.
            int updated = mDB.update("failed_group_msg", msgValues, "msg_id = ? and number = ?",
                new String[]{String.valueOf(msg_ID), peerNumber});

            if (updated == 0)
            {
                msgValues.put("msg_id", msg_ID);
                msgValues.put("number", peerNumber);
                msgValues.put("first_time", now);
                mDB.insert("failed_group_msg", null, msgValues);
            }

        } catch (Exception e) {
            Log.e("MESSAGING_DB", "addGroupSendRetryMessage", e);
        }

        Log.e("MESSAGING_DB", "addGroupSendRetryMessage  > " + msg_ID+"  to "+peerNumber);
    }

    // deletes a meta message of body type 2 or 3 once no retry records remain for it
    private synchronized boolean removeMetaMsgIfNoPending(int msg_ID, byte[] body)
    {
        // Only control bodies whose first int is 2 or 3 (sync commands) qualify; other bodies are
        // left alone.
        if (body != null && body.length >= 4)
        {
            int type = CT.getInt32(body, 0);
            // need to check for resend
            if (type == 2 || type == 3) {
                Log.w("MESSAGING_DB", "------- Need to check for resend items");

                Cursor cursor = mDB.rawQuery("SELECT msg_id FROM failed_group_msg " +
                                "WHERE msg_id = ?",
                        new String[]{String.valueOf(msg_ID)});

                boolean hasMessages = false;

                if(cursor != null) {
                    hasMessages = cursor.moveToFirst();
                    cursor.close();
                }

                // Deleted only when no member still has a retry link for it; true tells callers to
                // skip their own update.
                if (!hasMessages) {

                    mDB.delete("messages", "id = ?", new String[] {String.valueOf(msg_ID)});

                    Log.e("MESSAGING_DB", "--- deleted meta message " + msg_ID);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the next outgoing message with its recipient resolved, or a retry from
     * getGroupSendRetryMessage when nothing is queued. Rows that cannot be sent are deleted or
     * finished on the way, and group broadcasts go to one member at a time.
     */
    public synchronized SendMessage getMessageToSend() {

        // Rows up to afterID were already examined in this call, which keeps skipped rows from
        // being read again and lets the loop end.
        int afterID = 0;

        try {
            while (true) {
                // States 8 to 11 are the queued range, oldest id first.
                Cursor cursor = mDB.rawQuery("SELECT chain_id, id, ttime, ctime, member_id, mtype, body, state " +
                                "FROM messages  WHERE id > ? AND state >= ? AND state <= ? ORDER BY id ASC;",
                        new String[]{String.valueOf(afterID), String.valueOf(8), String.valueOf(11)});

                SendMessage message = null;

                if (cursor.moveToFirst()) {
                    message = new SendMessage(
                            cursor.getInt(cursor.getColumnIndex("chain_id")),
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("state")),
                            cursor.getInt(cursor.getColumnIndex("ttime")),
                            cursor.getInt(cursor.getColumnIndex("ctime")),
                            cursor.getInt(cursor.getColumnIndex("member_id")),
                            cursor.getInt(cursor.getColumnIndex("mtype")));
                    message.Body = cursor.getBlob(cursor.getColumnIndex("body"));
                }

                cursor.close();

                if (message == null)
                    return getGroupSendRetryMessage();

                afterID = message.ID;

                String cuid = null;

                // load chat data
                Cursor chat = mDB.rawQuery("SELECT id, cuid " +
                                "FROM chains WHERE id = ?",
                        new String[]{String.valueOf(message.chainID)});

                if (chat != null) {
                    if (chat.moveToFirst())
                        cuid = chat.getString(chat.getColumnIndex("cuid"));

                    chat.close();
                }

                // A queued row whose chain was deleted is removed and the scan continues.
                if (cuid == null) { // original chat not found
                    Log.w("MESSAGING_DB", "Found message without chain, deleting");

                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                    continue;
                }

                // Peer chat: sent to the cuid unless that number failed within the last 180
                // seconds, in which case the row waits for a later call.
                if (CT.isValidNumber(cuid)) {
                    if(isFailureDelayedNumber(cuid, false))
                        continue;

                    message.ToNumber = cuid;

                    return message;
                }

                // Everything CT.isValidNumber rejects is handled as a group chat from here on.
                message.ToGroup = cuid;

                String owner = null;

                Cursor group = mDB.rawQuery("SELECT full_hash, owner " +
                                "FROM chat_groups WHERE chain_id = ?",
                        new String[]{String.valueOf(message.chainID)});

                if (group != null) {
                    if (group.moveToFirst()) {

                        // Control messages carry no sync hash; other group messages carry the
                        // stored full_hash.
                        if (message.MType != 255)
                            message.GroupSyncHash = group.getBlob(group.getColumnIndex("full_hash"));

                        owner = group.getString(group.getColumnIndex("owner"));
                    }

                    group.close();
                }

                // A group chat without a chat_groups row cannot be routed, so its message is
                // removed.
                if (owner == null) { // original group not found
                    Log.e("MESSAGING_DB", "Invalid group chat " + cuid + " without owner, delete message");

                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                    continue;
                }

                // Member 0 means the row has not been routed to a member yet.
                if (message.MemberID == 0) {

                    if (owner.equals(mMyServerUUID)) {

                        // A personal message to member 0 would go to me as owner, so it is
                        // deleted.
                        if (message.State == 9) {
                            Log.e("MESSAGING_DB", "Internal error in group chat " + cuid + " personal message to myself, delete message");

                            mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                            continue;
                        } else {
                            Log.d("MESSAGING_DB", "Owner is me, skipping and looking for the first member");
                        }

                        // skip to the first member
                        cursor = mDB.rawQuery("SELECT id, number "+
                                        "FROM chat_group_members WHERE chain_id = ? AND access > 0 "+
                                        "ORDER BY id ASC",
                                new String[]{String.valueOf(message.chainID)});

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                message.MemberID = cursor.getInt(cursor.getColumnIndex("id"));
                                message.ToNumber = cursor.getString(cursor.getColumnIndex("number"));
                            }

                            cursor.close();
                        }

                        // no members left in the group
                        if (message.MemberID == 0) {
                            // A sync command with nobody to receive it is deleted; any other
                            // message is marked sent (16).
                            if(message.MType == 255)
                            {
                                int type = CT.getInt32(message.Body, 0);

                                if(type == 2 || type == 3)
                                {
                                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                                    Log.i("MESSAGING_DB", "Deleted sync message");
                                    continue;
                                }
                            }

                            Log.i("MESSAGING_DB", "Empty group, changing state to sent");

                            mDB.execSQL("UPDATE messages SET state = ? WHERE id = ?",
                                    new String[]{String.valueOf(16), String.valueOf(message.ID)});
                            continue;
                        }

                        // need to save new member ID
                        mDB.execSQL("UPDATE messages SET member_id = ? WHERE id = ?",
                                new String[]{String.valueOf(message.MemberID), String.valueOf(message.ID)});

                        Log.i("MESSAGING_DB", "getMessageToSend > message " + message.ID + " to number " + message.ToNumber + " (first member)");
                    } else {
                        // member ID is zero, so send to a group owner
                        message.ToNumber = owner;

                        Log.i("MESSAGING_DB", "getMessageToSend > message " + message.ID + " to number " + message.ToNumber + " (owner)");
                    }
                } else {
                    // send to a regular member (using MemberID)
                    Cursor member = mDB.rawQuery("SELECT number " +
                                    "FROM chat_group_members WHERE chain_id = ? AND id = ?",
                            new String[]{String.valueOf(message.chainID), String.valueOf(message.MemberID)});

                    if (member != null) {
                        if (member.moveToFirst()) {
                            message.ToNumber = member.getString(0);
                        }
                        member.close();
                    }

                    Log.e("MESSAGING_DB", "getMessageToSend > message " + message.ID + " for member: " + message.ToNumber);
                }

                // No recipient number means inconsistent group data, so the message is dropped.
                if(message.ToNumber == null)
                {
                    Log.e("MESSAGING_DB", "Malformed group " + cuid + " because failed to find target number for message, delete message "+message.ID);
                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(message.ID)});
                    continue;
                }

                // Personal messages (9) are never passed on to other members; broadcasts are.
                boolean needToResend = (message.State != 9);

                // For broadcasts any failed_numbers row delays the member; for personal messages
                // only a failure within the last 180 seconds does.
                if (!isFailureDelayedNumber(message.ToNumber, needToResend)) {
                    return message;
                }

                // A delayed personal message stays queued for a later call.
                if(!needToResend)
                    continue;

                while (true) {

                    // The skipped member gets a retry link so getGroupSendRetryMessage can deliver
                    // later.
                    addGroupSendRetryMessage(message.ID, message.ToNumber);

                    // find next member to resend
                    Cursor member = mDB.rawQuery("SELECT id, number " +
                                    "FROM chat_group_members WHERE chain_id = ? AND access > 0 AND access < 4 AND id > ? AND number <> ? ORDER BY id ASC",
                            new String[]{String.valueOf(message.chainID), String.valueOf(message.MemberID), mMyServerUUID });

                    // The next member is active (access 1 to 3), after the current id and never
                    // me; 0 when none is left.
                    message.MemberID = 0;

                    if (member != null) {
                        if (member.moveToFirst()) {
                            message.MemberID = member.getInt(0);
                            message.ToNumber = member.getString(1);
                        }
                        member.close();
                    }

                    // Progress is saved so a later call continues from this member.
                    if(message.MemberID > 0 && message.ToNumber != null) {
                        mDB.execSQL("UPDATE messages SET ttime = ?, member_id = ? WHERE id = ?",
                                new String[]{String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(message.MemberID), String.valueOf(message.ID)});

                        // Returned only when this member has no failed_numbers row at all.
                        if (!isFailureDelayedNumber(message.ToNumber, true))
                            return message;
                    }

                    if(message.MemberID == 0)
                    {
                        // last member
                        break;
                    }
                }

                // All members tried: the broadcast is marked sent, and delayed members are covered
                // by their retry links.
                mDB.execSQL("UPDATE messages SET state = ?, ttime = ?, member_id = 0 WHERE id = ?",
                        new String[]{String.valueOf(16), String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(message.ID)});
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applies the send result for msgID to number. remote marks a result reported by the server;
     * otherwise 0 is success and anything else a local failure that also marks the number as
     * failing. Group broadcasts move on to the next member; personal and peer messages get their
     * final state.
     */
    public void setSendMessageResult(String number, int msgID, boolean remote, int result) {
        synchronized (this) {
            if (number == null) {
                Log.e("MESSAGING_DB", "Internal error (setSendMessageResult): no number for msg " + msgID);
                return;
            }

            Log.v("MESSAGING_DB", "Result for send message " + msgID + " to number " + number + " received: " + result + (remote ? "(fatal)" : ""));

            try {
                Cursor cursor = mDB.rawQuery("SELECT chain_id, state, member_id, mtype, body FROM messages WHERE id = ?;",
                        new String[]{String.valueOf(msgID)});

                if (cursor != null && cursor.moveToFirst()) {

                    int chainID = cursor.getInt(cursor.getColumnIndex("chain_id"));

                    int state = cursor.getInt(cursor.getColumnIndex("state"));

                    int memberID = cursor.getInt(cursor.getColumnIndex("member_id"));

                    int cType = cursor.getInt(cursor.getColumnIndex("mtype"));
                    byte[] body = null;
                    if (cType == 255)
                        body = cursor.getBlob(cursor.getColumnIndex("body"));

                    cursor.close();

                    Cursor chainCursor = mDB.rawQuery("SELECT cuid FROM chains WHERE id = ?",
                            new String[]{String.valueOf(chainID)});

                    // Chain gone: the message and its retry links are deleted.
                    if (chainCursor == null || !chainCursor.moveToFirst()) {
                        Log.w("MESSAGING_DB", "Chain doesn't exist any more, delete message");
                        if (chainCursor != null)
                            chainCursor.close();

                        mDB.delete("messages", "id = ?", new String[]{String.valueOf(msgID)});
                        mDB.delete("failed_group_msg", "msg_id = ?;", new String[]{String.valueOf(msgID)});
                        return;
                    }

                    String cuid = chainCursor.getString(0);

                    chainCursor.close();

                    // A cuid shorter than 10 characters is treated as a broken chat, and the
                    // message is dropped.
                    if (cuid == null || cuid.length() < 10) {
                        Log.e("MESSAGING_DB", "Malformed chat because failed to get name, delete message " + msgID);
                        mDB.delete("messages", "id = ?", new String[]{String.valueOf(msgID)});
                        mDB.delete("failed_group_msg", "msg_id = ?;", new String[]{String.valueOf(msgID)});
                        return;
                    }

                    // state to store for the message, derived from the send result
                    int newState;

                    // Server results map -3 to SEND_ERROR_NO_KEY (12), -4 and -5 to
                    // SEND_ERROR_BAD_CODING (15), and the rest to FAILURE (32); a local success
                    // gives SENT_TO_SERVER (16), and a local failure keeps the current state.
                    if ( remote) {
                        if (result == -3) {
                            newState = 12;
                        } else if (result == -4 || result == -5) {
                            newState = 15;
                        } else {
                            newState = 32;
                        }
                    } else {
                        if (result == 0) {
                            newState = 16;
                        } else {
                            newState = state;
                        }
                    }

                    // Only local results change the number's failure record.
                    if (!remote)
                        setNetFailedNumber(number, result != 0);

                    if (!CT.isValidNumber(cuid)) {
                        if (state != 9) {
                            // Outside 8 to 11 the row already finished its walk, so this is the
                            // result of a retry: the link is removed on success or a server
                            // result, and a finished sync message may be deleted.
                            if (state < 8 || state > 11) {
                                if (remote || result == 0) {
                                    mDB.delete("failed_group_msg", "msg_id = ? AND number = ?",
                                            new String[]{String.valueOf(msgID), number});
                                    removeMetaMsgIfNoPending(msgID, body);
                                }
                                return;
                            }

                            // A local failure leaves a retry link for this member before moving
                            // on.
                            if (!remote && result != 0)
                                addGroupSendRetryMessage(msgID, number);

                            // The next active member after the current one, never me; the row
                            // stays at state 8 while one exists and becomes 16 after the last.
                            Cursor member = mDB.rawQuery("SELECT id "+
                                            "FROM chat_group_members WHERE chain_id = ? AND access > 0 AND access < 4 AND id > ? AND number <> ? ORDER BY id ASC",
                                    new String[]{String.valueOf(chainID), String.valueOf(memberID), mMyServerUUID});

                            memberID = 0;

                            if (member != null) {
                                if (member.moveToFirst()) {
                                    memberID = member.getInt(0);
                                }

                                member.close();
                            }

                            if (memberID > 0) {
                                Log.v("MESSAGING_DB", "Next member to send: " + memberID);
                                newState = 8;
                            } else {
                                newState = 16;
                            }

                            // A finished sync message is deleted when no retries are pending.
                            if (cType == 255 && newState == 16) {
                                if (removeMetaMsgIfNoPending(msgID, body))
                                    return;
                            }
                        } else {
                            if (cType == 255) {
                                int type = CT.getInt32(body, 0);
                                // A failed invitation answer (1) with a key or coding error
                                // restores the invited value, only while my_access is still -1, so
                                // HandleInvitation can answer again; memberID is the inviter the
                                // answer went to.
                                if (type == 1 && newState >= 12 && newState <= 15) {

                                    mDB.execSQL("UPDATE chat_groups SET my_access = ? WHERE chain_id = ? AND my_access = -1",
                                            new String[]{String.valueOf(memberID + 256), String.valueOf(chainID)});
                                }
                                // Personal sync messages are deleted after any result.
                                if (type == 2 || type == 3) {
                                    mDB.delete("messages", "id = ?", new String[]{String.valueOf(msgID)});
                                    return;
                                }
                            }
                        }
                    } else { // individual message
                        if (!cuid.equals(number))
                            Log.e("MESSAGING_DB", "Number (" + number + ") mismatch peer char (" + cuid + ") ");
                    }

                    // Writes the final or next state, the time, and the member the row now points
                    // at.
                    mDB.execSQL("UPDATE messages SET state = ?, ttime = ?, member_id = ? WHERE id = ?",
                            new String[]{String.valueOf(newState), String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(memberID), String.valueOf(msgID)});

                } else {
                    if (cursor != null)
                        cursor.close();

                    Log.i("MESSAGING_DB", "setSendMessageResult > message not found, delete from retry");
                    // Unknown message: only stale retry links remain to clean.
                    mDB.delete("failed_group_msg", "msg_id = ?;", new String[]{String.valueOf(msgID)});
                }
            } catch (Exception e) {
                Log.e("MESSAGING_DB", "setMessageState > exception", e);
            }
        }
    }

    /**
     * Acts only during ReceiveMessage and only for SQLite errors or an already wrapped failure;
     * any other exception is left to the caller's own handling.
     */
    private void propagateReceiveStorageFailure(Exception e) {
        if (receivingMessage && (e instanceof SQLiteException || e instanceof MessageStorageException)) {
            throw new MessageStorageException(e);
        }
    }

    /**
     * Stores one incoming message in a single transaction. Arguments pass to addNewMessage by
     * position: it reads the third as the message type, the fifth as the value stored in cid, the
     * sixth as the creation time and the seventh as the state.
     */
    public synchronized ReceiveResult ReceiveMessage(String number, String msg_uuid, int msg_id, byte[] body, int mtime, int state, int mtype, byte[] saltyMessageRequest) {

        if (mDB == null || !mDB.isOpen())
            return new ReceiveResult(false, null);

        // Switches helpers to throwing on storage failures for the duration of this call.
        receivingMessage = true;

        try {
            Chain chain;
            try {
                mDB.beginTransaction();
                try {
                    // A null chain means the message was rejected, yet the transaction still
                    // commits and the result is acknowledged.
                    chain = addNewMessage(number, msg_uuid, msg_id, body, mtime, state, mtype, saltyMessageRequest);
                    mDB.setTransactionSuccessful();
                } finally {
                    // Ends the transaction, rolling back unless it was marked successful.
                    finishMessageTransaction();
                }
            } catch (Exception e) {
                Log.e("MESSAGING_DB", "Incoming message was not committed; server must retry", e);
                // Any exception, including a wrapped storage failure, leaves nothing stored and
                // reports not acknowledged.
                return new ReceiveResult(false, null);
            }

            return new ReceiveResult(true, chain);
        } finally {
            // Always cleared, so calls outside a receive go back to logging and returning.
            receivingMessage = false;
        }
    }

    /**
     * Ends the current transaction; if that fails a raw ROLLBACK is tried, and if that also fails
     * the database is closed so no half-finished transaction stays open. The first error is
     * rethrown with later ones attached as suppressed.
     */
    private void finishMessageTransaction() {
        try {
            mDB.endTransaction();
        } catch (RuntimeException e) {
            try {
                mDB.rawExecSQL("ROLLBACK");
            } catch (RuntimeException rollbackError) {
                e.addSuppressed(rollbackError);

                try {
                    close();
                } catch (RuntimeException closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }
    }

    /**
     * Same storage as ReceiveMessage but without its transaction or receive mode, so storage
     * errors inside helpers are logged rather than thrown; any exception returns null.
     */
    public Chain AddNewMessage(String senderCUID, String chatCUUID, int groupKey, byte[] cipherBody,
                               int time_from_server, int mstate, int mtype, byte[] saltyMessageRequest) {
        try {
            return addNewMessage(senderCUID, chatCUUID, groupKey, cipherBody, time_from_server, mstate, mtype, saltyMessageRequest);
        } catch (Exception e) {
            Log.e("MESSAGING_DB", "Failed to add message", e);
            return null;
        }
    }

    /**
     * Stores one incoming message and returns its chain, or null to reject it. Group traffic is
     * checked against the sender's membership, with control bodies routed to applyGroupCommands;
     * ordinary messages are deduplicated and inserted. A group chain is created only from an
     * invitation, a peer chain from any message of an unknown sender.
     */
    private Chain addNewMessage(String Sender, String sCUID,
            int nMsgTypePure, byte[] BlobData,
            int PendingID, int CreateTime, int ChainCategory, byte [] HASH)
    {
        Chain RetChain = null;

        // File containers (type 16) must parse, or the message is rejected.
        if (nMsgTypePure == 16) {
            try {
                FileAttachment.parse(BlobData);
            } catch (IllegalArgumentException e) {
                Log.w("MESSAGING_DB", "Rejected malformed generic-file container");
                return null;
            }
        }

        // Group control messages are accepted only with state 0 or 6 (RECEIVED_CONFIRMED or
        // RECEIVED_NOT_CONFIRMED).
        if ((sCUID != null) &&
                (nMsgTypePure == 255) &&
                (ChainCategory != 0) &&
                (ChainCategory != 6))
        {
            return null;
        }

        synchronized (this) {
            Cursor cursor = null;

            try {
                // Group messages are matched by group id, peer messages by sender.
                cursor = mDB.rawQuery(
                        "SELECT id, cuid, cnt, newcnt, name, notification, vibration FROM chains WHERE cuid = ?",
                        new String[]{sCUID != null ? sCUID : Sender});

                if (cursor != null && cursor.moveToFirst()) {
                    RetChain = new Chain(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("cuid")),
                            cursor.getInt(cursor.getColumnIndex("cnt")),
                            cursor.getInt(cursor.getColumnIndex("newcnt")),
                            cursor.getString(cursor.getColumnIndex("name")));

                    RetChain.bNotifications = cursor.getInt(cursor.getColumnIndex("notification"));
                    RetChain.bVibration = cursor.getInt(cursor.getColumnIndex("vibration"));

                    cursor.close();
                    cursor = null;

                    int nMemberID = 0;

                    if (sCUID != null) {


                        String sMyOwner = null;
                        byte[] pFullHash = null;
                        byte[] pGenesisHash = null;

                        // check if we are a group member
                        cursor = mDB.rawQuery(
                                "SELECT my_access, owner, genesis, full_hash FROM chat_groups WHERE chain_id = ?",
                                new String[]{String.valueOf(RetChain.ID)});

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                RetChain.Access = cursor.getInt(cursor.getColumnIndex("my_access"));

                                sMyOwner = cursor.getString(cursor.getColumnIndex("owner"));
                                pFullHash = cursor.getBlob(cursor.getColumnIndex("full_hash"));
                                pGenesisHash = cursor.getBlob(cursor.getColumnIndex("genesis"));
                            }

                            cursor.close();
                            cursor = null;
                        }

                        boolean bMyAdmin = false;

                        // The owner needs no member row; their messages keep member id 0, matching
                        // the owner entry of GetGroupMembers.
                        if (sMyOwner != null)
                            if (sMyOwner.equals(Sender))
                                bMyAdmin = true;

                        if (!bMyAdmin) {
                            int nMemberAccess = 0;
                            byte [] pSB = null;

                            // check if the sender is a group member
                            cursor = mDB.rawQuery(
                                    "SELECT id, access, state_block FROM chat_group_members WHERE chain_id = ? AND number = ?",
                                    new String[]{String.valueOf(RetChain.ID), Sender});

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    nMemberID = cursor.getInt(cursor.getColumnIndex("id"));
                                    nMemberAccess = cursor.getInt(cursor.getColumnIndex("access"));
                                    pSB = cursor.getBlob(cursor.getColumnIndex("state_block"));
                                }
                                cursor.close();
                                cursor = null;
                            }

                            if (nMemberID==0)
                            {
                                Log.e("MESSAGING_DB","AddNewMessage > message is not from group member, ignore message");
                                return null;
                            }

                            // Ordinary messages need stored access 2; control messages go on to
                            // applyGroupCommands.
                            if ((nMsgTypePure!=255)&&
                                    (nMemberAccess !=2))
                            {
                                Log.e("MESSAGING_DB","AddNewMessage > group member was deleted or reader, ignore message");
                                if (pSB != null) {

                                    // Before rejecting, the sender's own stored block, once
                                    // upgraded, is sent back to them as a sync answer so their
                                    // view can catch up.
                                    if (EnsureGroupSignatureV2(RetChain.ID)) {

                                        byte []pFSB = null;

                                        try (Cursor CursorFullSB = mDB.rawQuery(
                                                "SELECT state_block FROM chat_group_members WHERE chain_id=? AND number=?",
                                                new String[]{
                                                        String.valueOf(RetChain.ID),
                                                        Sender})) {

                                            if (CursorFullSB.moveToFirst()) {
                                                pFSB = CursorFullSB.getBlob(0);
                                            }
                                        }

                                        GrpBlockDescr Desc = ParseAndCheckGrpBlock(pFSB, -1);

                                        if (Desc!=null)
                                            if (Desc.signatureVersion == 2) {
                                                StateBlockExtDescr F = ParseStateBlock(pFSB,Desc);

                                                if (F!=null)
                                                {
                                                    // now broadcast this sb to other group members
                                                    byte [] DfxBD = new byte[12 + pFSB.length];

                                                    // Body: command 3, one block, then the block.
                                                    CT.setInt32(DfxBD, 0, 3);
                                                    CT.setInt32(DfxBD, 4, 1);
                                                    CT.setBytes(DfxBD, 8, pFSB);

                                                    internalInjectMessage(RetChain.ID,
                                                            nMemberID,
                                                            9,
                                                            255,
                                                            DfxBD, 0, 0, false);

                                                    Log.i("MESSAGING_DB","Send sync message on message from deleted member");

                                                }
                                            }
                                    }

                                }

                                // Rejected, but only after the reply was queued.
                                return null;
                            }
                        }

                        // Control bodies get the stored genesis and full_hash, which
                        // applyGroupCommands uses for merging and for comparing a sync answer.
                        if (nMsgTypePure==255)
                        {
                            if (applyGroupCommands(RetChain,Sender,BlobData,pGenesisHash,pFullHash))return RetChain; else return null;
                        }

                        // Ordinary messages need me to be owner, operator or member (0 to 3).
                        if (RetChain.Access<0||RetChain.Access>3)
                        {
                            Log.e("MESSAGING_DB","AddNewMessage > we are not member, ignore message");
                            return null;
                        }

                        boolean bSynchroneous = false;

                        // When the sender's hash differs from ours, the full list is sent back as
                        // a sync answer (3) so both sides can converge; a missing hash on either
                        // side skips the check.
                        if (HASH!=null&&pFullHash!=null)
                        {
                            if(HASH.length==pFullHash.length)
                            {
                                bSynchroneous = true;

                                for (int i=0;i<HASH.length;i++)
                                    if(HASH[i]!=pFullHash[i])
                                    {
                                        bSynchroneous = false;
                                        break;
                                    }
                            }

                            if (!bSynchroneous)
                            {
                                Log.i("MESSAGING_DB","REMOTE HASH: "+CT.bytesToHex(HASH)+ " VS LOCAL HASH: "+CT.bytesToHex(pFullHash));

                                byte [] pHashes = FormStateBlockList(RetChain.ID, true);

                                if (pHashes!=null)
                                {
                                    internalInjectMessage(RetChain.ID,
                                            nMemberID,
                                            9,
                                            255,
                                            pHashes, 0, 0, false);

                                    Log.i("MESSAGING_DB","Send all blocks to "+Sender);
                                }
                                else
                                    Log.e("MESSAGING_DB","Failed to form sync block list");

                            }
                            else
                                Log.i("MESSAGING_DB","Metadata hashes match !!!!!!!!!!!");
                        }

                    }

                    if (RetChain != null) {
                        // Duplicate check on chain, member, cid and ctime. Received states 0 to 7
                        // count as one group, so a copy arriving with another confirmation state
                        // is still a duplicate; other states must match exactly.
                        String sWhere = "WHERE chain_id = ? AND member_id = ? AND cid = ? AND ctime = ?";

                        String[] pReqProps;

                        // Counted as new: states below 4096 and the call records 4097 and 4105;
                        // other call records do not raise newcnt.
                        boolean bServiceMessage = (ChainCategory < 4096) || (ChainCategory == 4097) ||
                                (ChainCategory == 4105);

                        if (ChainCategory >= 0 && ChainCategory <= 7) {
                            sWhere = sWhere + " AND state >= 0 AND state <= 7";
                            pReqProps = new String[]{
                                    String.valueOf(RetChain.ID),
                                    String.valueOf(nMemberID),
                                    String.valueOf(PendingID),
                                    String.valueOf(CreateTime)};
                        } else {
                            sWhere = sWhere + " AND state = ?";
                            pReqProps = new String[]{
                                    String.valueOf(RetChain.ID),
                                    String.valueOf(nMemberID),
                                    String.valueOf(PendingID),
                                    String.valueOf(CreateTime),
                                    String.valueOf(ChainCategory),
                            };

                        }

                        cursor = mDB.rawQuery("SELECT id FROM messages " + sWhere, pReqProps);

                        if (cursor != null) {
                            boolean bReject = cursor.moveToFirst();
                            cursor.close();
                            cursor = null;

                            if (bReject)
                                return null;
                        }

                        // Stored under the sender's member id, with the given state as received.
                        internalInjectMessage(RetChain.ID, nMemberID, ChainCategory, nMsgTypePure, BlobData, CreateTime, PendingID, bServiceMessage);
                        // The returned preview carries the body only for text and control types.
                        RetChain.LastMessage = new Message(RetChain.ID, 0, ChainCategory, 0, CreateTime, nMemberID, nMsgTypePure);

                        if ((RetChain.LastMessage.MType == 0) || (RetChain.LastMessage.MType == 255)) {
                            RetChain.LastMessage.Body = BlobData;

                        }
                        return RetChain;
                    }

                } else {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }

                    // Unknown group: only an invitation (command 0) may create it.
                    if (sCUID != null) {
                        if (!sCUID.startsWith("GRP:")) {
                            Log.e("MESSAGING_DB", "Invalid group name");
                            return null;
                        }

                        if ((nMsgTypePure == 255)&&
                        (CT.getInt32(BlobData,0)==0))
                        {
                            // create new group; applyGroupCommands assigns its chain id
                            RetChain = new Chain(0, sCUID, 0,0, "");

                            // mergeGenesisBlock assigns the new chain id, so success also needs
                            // that id to be set.
                            if (applyGroupCommands(RetChain,Sender,BlobData,null,null) && RetChain.ID > 0)return RetChain; else return null;
                        }
                        else
                        {
                            Log.w("MESSAGING_DB","Ignore messages to not existing group, only invitation possible to missing groups");
                            return null;
                        }
                    }

                    // Unknown sender on a peer chat: a chain is created on first contact.
                    ContentValues values = new ContentValues();
                    values.put("cuid", Sender);
                    RetChain = new Chain((int) mDB.insertOrThrow("chains", null, values), Sender, 0,0, null);
                    // Same public-info request as CreatePeerChain when none is known.
                    if (getPubInfoTS(Sender) == 0) {
                        internalInjectMessage(RetChain.ID, 0, 8, 0, new byte[0], 0, 0, false);
                    }

                    String sWhere = "WHERE chain_id = ? AND member_id = ? AND cid = ? AND ctime = ?";

                    String[] pReqProps;

                    boolean bServiceMessage = (ChainCategory < 4096) || (ChainCategory == 4097) ||
                            (ChainCategory == 4105);

                    if (ChainCategory >= 0 && ChainCategory <= 7) {
                        sWhere = sWhere + " AND state >= 0 AND state <= 7";
                        pReqProps = new String[]{
                                String.valueOf(RetChain.ID),
                                String.valueOf(0),
                                String.valueOf(PendingID),
                                String.valueOf(CreateTime)};
                    } else {
                        sWhere = sWhere + " AND state = ?";
                        pReqProps = new String[]{
                                String.valueOf(RetChain.ID),
                                String.valueOf(0),
                                String.valueOf(PendingID),
                                String.valueOf(CreateTime),
                                String.valueOf(ChainCategory),
                        };

                    }

                    cursor = mDB.rawQuery("SELECT id FROM messages " + sWhere, pReqProps);

                    if (cursor != null) {
                        boolean bReject = cursor.moveToFirst();
                        cursor.close();
                        cursor = null;

                        if (bReject)
                            return null;
                    }

                    internalInjectMessage(RetChain.ID, 0, ChainCategory, nMsgTypePure, BlobData, CreateTime, PendingID, bServiceMessage);
                    RetChain.LastMessage = new Message(RetChain.ID, 0, ChainCategory, 0, CreateTime, 0, nMsgTypePure);

                    if ((RetChain.LastMessage.MType == 0) || (RetChain.LastMessage.MType == 255)) {
                        RetChain.LastMessage.Body = BlobData;

                    }
                    return RetChain;
                }
            } catch (Exception e) {
                propagateReceiveStorageFailure(e);
                Log.e("MESSAGING_DB", "Rejected invalid incoming message", e);
                return null;
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return null;
        }
    }
	/**
	 * Inserts one message and refreshes the chain's counters in a transaction; both the sending
	 * and the receiving paths use it, often inside an outer transaction. Returns false on failure
	 * outside a receive.
	 */
	private boolean internalInjectMessage(int chain_id, int member_id, int state, int mtype, byte[] body, int ctime, int cid, boolean countAsNew) {
		mDB.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("member_id", member_id);
			values.put("chain_id", chain_id);
			values.put("state", state);
			values.put("cid", String.valueOf(cid));
			// ctime of 0 or less means now; ttime is always now.
			if (ctime > 0) {
				values.put("ctime", String.valueOf(ctime));
			} else {
				values.put("ctime", String.valueOf(System.currentTimeMillis() / 1000L));
			}
			values.put("ttime", String.valueOf(System.currentTimeMillis() / 1000L));
			values.put("mtype", mtype);
			values.put("body", body);
			if (mDB.insertOrThrow("messages", null, values) < 0L) {
				throw new Exception("Failed to insert message");
			}

			String messageCount = "0";
			Cursor count = null;
			try {
				// cnt counts only non-empty bodies, so empty public-info requests are left out of
				// it.
				count = mDB.rawQuery("SELECT COUNT (*) FROM messages WHERE chain_id = ? AND length(body) > 0;", new String[] { String.valueOf(chain_id) });
				if (count != null && count.moveToFirst()) {
					messageCount = count.getString(0);
				}
			} finally {
				if (count != null)
					count.close();
			}

			mDB.execSQL("UPDATE chains SET cnt = ? WHERE id = ?", new String[] { messageCount, String.valueOf(chain_id) });
			if (countAsNew) {
				mDB.execSQL("UPDATE chains SET newcnt = newcnt + 1 WHERE id = ?", new String[] { String.valueOf(chain_id) });
			}
			mDB.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("MESSAGING_DB", "internalInjectMessage failed", e);
			// During a receive the failure is rethrown wrapped so the outer transaction rolls
			// back.
			if (receivingMessage) {
				throw new MessageStorageException(e);
			}
			return false;
		} finally {
			// finishMessageTransaction also copes with an endTransaction that fails.
			finishMessageTransaction();
		}	
	}
	
	/**
	 * Retry links go first so none are left pointing at the removed message.
	 */
	public void DeleteMessage(int msgid)
	{
		synchronized(this)
		{
			mDB.delete("failed_group_msg", "msg_id = " + String.valueOf(msgid), null);
			mDB.delete("messages", "id = " + String.valueOf(msgid), null);
		}
	}
	
	/**
	 * Returns up to the 50 latest call records by ttime from peer chats, each with duration ttime
	 * - ctime and its kind as state minus 4096; state 4101 gives 5.
	 */
	public ArrayList<CallHistory> GetHistoryList()
	{
		// The chain list maps chain ids to peer numbers; records in group chats or unknown chains
		// are skipped.
		ArrayList<Chain> chainlist = getChains(false, null);
		if( chainlist == null )
			return null;
		
		ArrayList<CallHistory> vlist = new ArrayList<CallHistory>();
		
		int id, state, time, dur, chainId;
		
		synchronized(this)
		{
			try
			{
				// call records are stored as messages with states 0x1000..0x100F
				Cursor	 c = mDB.rawQuery("SELECT id, state, ttime, (ttime - ctime) as duration, chain_id FROM messages WHERE (state >= 4096 AND state < 4112) ORDER BY ttime DESC LIMIT 50", null);
			
				if(c.moveToFirst()) 
				{
					do
				    {
						String cuid = null;
						chainId = c.getInt(c.getColumnIndex("chain_id"));
						for(int i = 0; i < chainlist.size(); i++)
						{
							Chain chain = chainlist.get(i);
							if( chain.ID != chainId)
								continue;
							cuid = chain.UUID;
							break;
						}
						
						// Validate phone number
						if( !CT.isValidNumber(cuid))
							continue;
						
						id = 		c.getInt(c.getColumnIndex("id"));
						state = 	c.getInt(c.getColumnIndex("state"));
						time = 		c.getInt(c.getColumnIndex("ttime"));
						dur = 		c.getInt(c.getColumnIndex("duration"));
						
						CallHistory msg;
	
						msg = new CallHistory(id, cuid, state - 0x1000, time, dur);
						vlist.add(msg);
				    } 
				    while(c.moveToNext());
				}
				c.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return vlist;
	}	
	
	/**
	 * Deletes call records with ids up to msgid; other messages are untouched.
	 */
	public void DeleteHistory(int msgid)
	{		
		synchronized(this)
		{
			try
			{
				mDB.delete("messages", "state >= 4096 AND state < 4112 AND ID <= ? ", new String[] { String.valueOf(msgid)});
			}
			catch (Exception e)
			{
				Log.e("MESSAGING_DB","DeleteHistoryItems",e);
			}
		}
	}
	
	/**
	 * Creates the full current schema on a new file, then the companion journal tables.
	 */
	public void createSQLNewDB(SQLiteDatabase db)
	{
		if( mbDEBUG )
			Log.d("MESSAGING_DB", "createSQLNewDB > start");
		
		synchronized(this)
		{
			db.execSQL("CREATE TABLE settings " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"setting TEXT NOT NULL, " +
				"value TEXT NOT NULL" +
				"); ");

			db.execSQL("CREATE TABLE chains " +
				"(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"cuid VARCHAR(45) NOT NULL, " +
				"cnt INTEGER NOT NULL DEFAULT 0," +
				"newcnt INTEGER NOT NULL DEFAULT 0," +
				"name TEXT DEFAULT NULL," +
				"notification TINYINT NOT NULL DEFAULT -1," +
				"vibration TINYINT NOT NULL DEFAULT -1," +
				"sound TEXT DEFAULT NULL," +
				"msg_draft TEXT DEFAULT NULL" +
				");");

			// One chat_groups row per group chain, keyed by chain id: owner, my_access, and the
			// genesis with its hash and the combined full_hash.
			db.execSQL("CREATE TABLE chat_groups " +
				"(" +
				"chain_id INTEGER PRIMARY KEY," +
				"my_access INTEGER NOT NULL," +
				"description TEXT DEFAULT NULL," +
				"avatar TEXT DEFAULT NULL," +
				"owner VARCHAR(45) DEFAULT NULL," +
				"genesis BLOB NOT NULL," +
				"genesis_hash BLOB NOT NULL," +
				"full_hash BLOB NOT NULL" +	
				");");

			// One row per member number per group; state_block stays NULL for a candidate who has
			// not accepted.
			db.execSQL("CREATE TABLE chat_group_members " +
				"(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"chain_id INTEGER NOT NULL," +
				"number VARCHAR(45) NOT NULL, " +
				"state_block BLOB DEFAULT NULL," +
				"stblk_hash BLOB DEFAULT NULL," +
				"access INTEGER NOT NULL DEFAULT 0" +
				");");

			db.execSQL("CREATE INDEX IF NOT EXISTS idx_group_members_chain ON chat_group_members(chain_id);");

			// messages holds chat text, group control bodies, queued outgoing rows and call
			// records, told apart by mtype and state.
			db.execSQL("CREATE TABLE messages " +
				"(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"chain_id INTEGER NOT NULL, " +
				"member_id INTEGER NOT NULL DEFAULT 0," +
				"state INTEGER NOT NULL DEFAULT 0, " +
				"ttime INTEGER NOT NULL DEFAULT 0, " +
				"ctime INTEGER NOT NULL, " +
				"cid INTEGER NOT NULL DEFAULT 0, " +
				"body BLOB NOT NULL, " +
				"mtype INTEGER NOT NULL DEFAULT 0" +
				");");			
						
			// failed_numbers and failed_group_msg drive the delay and retry logic of the send
			// queue.
			db.execSQL("CREATE TABLE failed_numbers " +
				"(" +
				"number VARCHAR(45) PRIMARY KEY, " +
				"first_time INTEGER NOT NULL DEFAULT 0, " +
				"last_time INTEGER NOT NULL DEFAULT 0, " +
				"last_error TEXT NULL" +
				");");	
			
			db.execSQL("CREATE TABLE failed_group_msg " +
				"(" +
				"msg_id INTEGER NOT NULL, " +
				"number VARCHAR(45), " +
				"first_time INTEGER NOT NULL DEFAULT 0, " +
				"last_time INTEGER NOT NULL DEFAULT 0, " +
				"UNIQUE(msg_id, number)" +
				");");
			
			CompanionJournal.install(db, true);
		}
		if( mbDEBUG )
	 		Log.d("MESSAGING_DB", "createSQLNewDB > end");		
	}

	/**
	 * Brings older files up to DB_VERSION; each statement uses IF NOT EXISTS, so steps can run on
	 * files that already have the objects.
	 */
	public void upgradeSqlDB(SQLiteDatabase db, int oldVersion)
	{
		// The index is created whatever the old version, since IF NOT EXISTS makes it harmless
		// when present.
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_group_members_chain ON chat_group_members(chain_id);");
		
		// versions before 2 lack the failed delivery tables
		if( oldVersion < 2 )
		{
			String	sql =	"CREATE TABLE failed_numbers " +
							"(" +
							"number VARCHAR(45) PRIMARY KEY, " +
							"first_time INTEGER NOT NULL DEFAULT 0, " +
							"last_time INTEGER NOT NULL DEFAULT 0, " +
							"last_error TEXT NULL" +
							");";
			
			// IF NOT EXISTS lets this step run on files that already have the tables.
			db.execSQL(sql.replace("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
			
			sql =	"CREATE TABLE failed_group_msg " +
					"(" +
					"msg_id INTEGER NOT NULL, " +
					"number VARCHAR(45), " +
					"first_time INTEGER NOT NULL DEFAULT 0, " +
					"last_time INTEGER NOT NULL DEFAULT 0, " +
					"UNIQUE(msg_id, number)" +
					");";
			
			db.execSQL(sql.replace("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
		}

		// A file at version 3 runs only this step; one at version 1 runs all of them.
		if( oldVersion < 4 )
		{
			CompanionJournal.upgradeConversationSummaries(db);
		}
	}

	private static boolean groupBytesAvailable(int length, int offset, int bytes)
	{
		// True when bytes bytes fit from offset inside length; written as bytes <= length - offset
		// so huge sizes cannot overflow, so offset 10 with Integer.MAX_VALUE bytes fails instead
		// of wrapping.
		return offset >= 0 && offset <= length && bytes >= 0 && bytes <= length - offset;
	}
	
	// a stored access of 0 also counts as a match when -1 is expected
	private static boolean storedGroupAccessMatches(int storedAccess, int expected)
	{
		// Callers pass a block's state first and the row's access second; a withdrawn member has
		// state 0 in the block and -1 in the row.
		return storedAccess == expected || (storedAccess == 0 && expected == -1);
	}

	/**
	 * Signs with this device's key; a null result makes every block builder return null.
	 */
	protected abstract byte[] SignDataByMyAuthKey(byte[] data, int ofs, int size);
	/**
	 * Verifies a signature with number's key; ParseAndCheckGrpBlock treats false or an exception
	 * as an invalid block.
	 */
	protected abstract boolean CheckSignatureByNumber(String number, byte[] data, int data_ofs, int data_size, byte[] sign, int sign_off, int sign_size);
	/**
	 * 0 means no public info is known for the number, and callers then queue a request instead of
	 * sending.
	 */
	protected abstract int getPubInfoTS(String number);
}
