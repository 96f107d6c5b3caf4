package com.taltaren.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltaren.R;
import com.taltaren.companion.CompanionJournal;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Contact;
import com.taltaren.connector.GroupMember;
import com.taltaren.connector.Message;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;
import com.taltaren.utils.EncryptedDatabaseUpgrade;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

// Encrypted message database: helper that opens and upgrades the store, table schemas,
// message constants, settings access, export of a migration snapshot and listing of chats.
public abstract class DB {

    public final static String		DB_NAME = "messaging";
    public final static int			DB_VERSION = 4;
    public static File DB_FILE = null;

    private static final String TAG = "MESSAGING_DB";
    private static boolean mbDEBUG;

    private static final int AvatarSize = 128;

    private static final int GRP_CHAT_BLOCK_GENESIS = 0;
    private static final int GRP_CHAT_BLOCK_STATUS = 1;
    private static final int GRP_CHAT_BLOCK_AGREEMENT = 2;

    private static final int GRP_CHAT_CMD_INVITE = 0;
    private static final int GRP_CHAT_CMD_INVITE_ANSWER = 1;
    private static final int GRP_CHAT_CMD_SYNC = 2;
    private static final int GRP_CHAT_CMD_SYNC_ANSWER = 3;

    private static final byte[] GROUP_SIGNATURE_V2 = {66, 81, 71, 83, 2, 0, 0, 0};

    /**
     * Call history types occupy 4096 up to, but not including, MSG_HISTORY_END.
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
     * States are grouped into ranges: received 0..7, sending 8..11, send errors 12..15, then
     * server and delivery states. Range checks depend on the MIN/MAX pairs.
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


    public static void InitDbFile(Context ctx)
    {
        DB_FILE = ctx.getDatabasePath(DB_NAME);
        Log.i(TAG, "DB file: " + DB_FILE.getAbsolutePath());
    }


    public DB(Context mCtx)
    {
        this.mCtx = mCtx;
    }


    // Text shown for a group control message; the command code is in the first 4 bytes
    public static String getGroupMetaMsgText(Context context, byte[] data, int length, GroupMember member)
    {
        int cmd = CT.getInt32(data, 0);
        String memberName = null;
        // With no member there is no name and the generic texts are used. A member without a
        // contact name is shown by its number in hex.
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

            if (CT.getInt32(data, 4) > 0)
                return text + context.getString(R.string.msgInvitationAcepted);
            return text + context.getString(R.string.msgInvitationDeclined);
        }

        if (cmd != GRP_CHAT_CMD_SYNC && cmd != GRP_CHAT_CMD_SYNC_ANSWER)
            return "Group control message " + cmd;

        return context.getString(R.string.msgGroupSync);
    }


    /**
     * Checks only whether a handle is held, not the state of the underlying connection.
     */
    public synchronized boolean isOpen()
    {
        return (mDB != null);
    }


    /**
     * Returns true at once if already open. On any failure the partly opened state is closed and
     * false is returned, while the files on disk are kept. InitDbFile must run first, because
     * DB_FILE is read here.
     */
    public synchronized boolean open(String password)
    {
        if (mDB != null)
            return true;

        try
        {
            // The native library must be loaded before any SQLCipher call, including the format
            // check.
            System.loadLibrary("sqlcipher");
            // If the file cannot be brought to the current format, no helper is created and the
            // store stays closed.
            if (!EncryptedDatabaseUpgrade.ensureCurrentFormat(DB_FILE, password))
                return false;

            mDBHelper = new DBHelper(mCtx, DB_NAME, password, DB_VERSION);
            mDB = mDBHelper.getWritableDatabase();
            CompanionJournal.cleanupExpired(mDB, true);

            getSettingValue("crypt_id");
            // Stores the key so that createMigrationSnapshot can attach its copy under the same
            // key.
            setSettingValue("crypt_id", password);
            mMyServerUUID = getSettingValue("my_uuid");

            return true;
        }
        catch (Exception e)
        {
            close();
            Log.e(TAG, "Database open failed; existing files and migration backups retained", e);
            return false;
        }
    }


    /**
     * Closes the database before its helper. Calling it again, or when never opened, does nothing.
     */
    public synchronized void close()
    {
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

    public synchronized CompanionJournal.Store companionStore()
    {
        return new CompanionJournal.Store(mDB, true);
    }

    /**
     * Writes a full copy of the open store to a new file in the cache directory, encrypted with
     * the same key as the store. The caller owns the returned file.
     */
    public synchronized File createMigrationSnapshot() throws Exception {
        if (mDB == null || !mDB.isOpen())
            throw new IOException("Message database is closed");
        String key = getSettingValue("crypt_id");
        if (key == null || key.isEmpty())
            throw new IOException("Message key unavailable");

        // Only the unique name is kept. The empty file is removed so that ATTACH creates the
        // database itself under the given key.
        File out = File.createTempFile("message-transfer-", ".db", mCtx.getCacheDir());
        if (!out.delete())
            throw new IOException("Cannot prepare snapshot");

        boolean attached = false;
        try {
            mDB.execSQL("ATTACH DATABASE ? AS migration_snapshot KEY ?",
                    new Object[]{out.getPath(), key});
            attached = true;
            mDB.beginTransaction();
            try {
                try (Cursor exported = mDB.rawQuery(
                        "SELECT sqlcipher_export('migration_snapshot')", null)) {
                    if (!exported.moveToFirst())
                        throw new IOException("Export did not complete");
                }
                // The export copies schema and rows but not user_version, so it is set here;
                // otherwise the helper would treat the snapshot as version 0 and run onCreate on
                // it.
                mDB.execSQL("PRAGMA migration_snapshot.user_version = " + mDB.getVersion());
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
            // Detach before syncing so the connection no longer holds the file when it is flushed
            // and returned.
            mDB.execSQL("DETACH DATABASE migration_snapshot");
            attached = false;
            // Append mode opens the file without truncating the exported data; the stream exists
            // only to reach the descriptor for sync.
            try (FileOutputStream stream = new FileOutputStream(out, true)) {
                stream.getFD().sync();
            }
            return out;
        } catch (Throwable failed) {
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
     * A null val deletes the setting. Otherwise the one row for the name is updated only when the
     * value differs, or inserted when absent; the table itself does not enforce one row per name.
     * Requires an open store.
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
                    mDB.execSQL("INSERT INTO settings (setting, value) VALUES(?, ?);", new Object[]{name, val});
                }

                // Keeps the cached mMyServerUUID in step with the stored value.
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
                mDB.execSQL("DELETE FROM settings WHERE setting = ?;", new Object[]{name});
            }
        }
    }



    /**
     * Returns null when the store is closed and "" when no row exists, so callers can tell the two
     * apart.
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



    public String getSettingValueStr(String name, String defValue)
    {
        String val = getSettingValue(name);
        if (val == null || val.length() == 0)
            return defValue;
        return val;
    }



    /**
     * A missing or empty value gives defValue, but a value that does not parse gives 0. The same
     * applies to getSettingValueLong.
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
     * Returns null when no chain has this id.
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
     * Returns the chains sorted by last message time, newest first, with chains lacking a last
     * message at the end. When FTFilter is non-empty, only chains with a matching text message
     * (mtype 0) are kept. Any exception ends the scan and returns what was gathered so far.
     */
    public ArrayList<Chain> getChains(boolean getLastMessage, String FTFilter)
    {
        ArrayList<Chain> list = new ArrayList<Chain>();

        synchronized (this)
        {
            try
            {
                boolean filter_use = (FTFilter != null && FTFilter.length() > 0);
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
                        // Access and avatar come from chat_groups and are read only for group
                        // chains; peer chains have no row there.
                        if (!chain.isPeer())
                        {
                            chain.Access = c1.getInt(c1.getColumnIndex("my_access"));
                            String strAvatar = c1.getString(c1.getColumnIndex("avatar"));
                            if (strAvatar != null && strAvatar.length() > 0)
                                chain.Avatar = Base64Coder.decode(strAvatar);
                        }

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
                            MsgQuery += " ORDER BY id DESC LIMIT 1";

                            Cursor c2 = mDB.rawQuery(MsgQuery, args);
                            if (c2 != null && c2.moveToFirst())
                            {
                                chain.LastMessage = createMessageFromCursor(c1.getInt(c2.getColumnIndex("id")), c2, 0);
                                // Bodies for mtype 0 and 255 are loaded separately, because the
                                // query above does not select body.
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
                                // Finds the first entry that is older or has no last message.
                                // Equal times go after existing entries. Example: list times 90,
                                // 50, null; a chain at 50 is inserted at index 2.
                                for (idx = 0; idx < list.size(); idx++)
                                {
                                    Message lm = list.get(idx).LastMessage;
                                    if (lm == null)
                                        break;

                                    if (chain.LastMessage.TTime > lm.TTime)
                                        break;
                                }

                                // The draft replaces only body, type and state after the position
                                // is chosen, so the chain still sorts by its real last message
                                // time.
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
                                // With a filter, chains with no matching message are dropped
                                // instead of appended.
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




    public void SetChainNotification(int chainID, int notif)
    {
        synchronized (this)
        {
            mDB.execSQL("UPDATE chains SET notification =" + String.valueOf(notif) + " WHERE id =" + String.valueOf(chainID) + ";");
        }
    }



    public void SetChainVibration(int chainID, int vibr)
    {
        synchronized (this)
        {
            mDB.execSQL("UPDATE chains SET vibration =" + String.valueOf(vibr) + " WHERE id =" + String.valueOf(chainID) + ";");
        }
    }



    private DBHelper mDBHelper;
    private boolean receivingMessage;
    private SQLiteDatabase mDB = null;
    public String mMyServerUUID = null;


    private Context mCtx;



    private static final String CREATE_MESSAGES = "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, chain_id INTEGER NOT NULL, member_id INTEGER NOT NULL DEFAULT 0,state INTEGER NOT NULL DEFAULT 0, ttime INTEGER NOT NULL DEFAULT 0, ctime INTEGER NOT NULL, cid INTEGER NOT NULL DEFAULT 0, body BLOB NOT NULL, mtype INTEGER NOT NULL DEFAULT 0);";
    /**
     * At most one failure row per message and number.
     */
    private static final String CREATE_FAILED_GROUP_MSG = "CREATE TABLE failed_group_msg (msg_id INTEGER NOT NULL, number VARCHAR(45), first_time INTEGER NOT NULL DEFAULT 0, last_time INTEGER NOT NULL DEFAULT 0, UNIQUE(msg_id, number));";
    private static final String CREATE_CHAINS = "CREATE TABLE chains (id INTEGER PRIMARY KEY AUTOINCREMENT, cuid VARCHAR(45) NOT NULL, cnt INTEGER NOT NULL DEFAULT 0,newcnt INTEGER NOT NULL DEFAULT 0,name TEXT DEFAULT NULL,notification TINYINT NOT NULL DEFAULT -1,vibration TINYINT NOT NULL DEFAULT -1,sound TEXT DEFAULT NULL,msg_draft TEXT DEFAULT NULL);";
    private static final String CREATE_FAILED_NUMBERS = "CREATE TABLE failed_numbers (number VARCHAR(45) PRIMARY KEY, first_time INTEGER NOT NULL DEFAULT 0, last_time INTEGER NOT NULL DEFAULT 0, last_error TEXT NULL);";
    private static final String CREATE_CHAT_GROUPS = "CREATE TABLE chat_groups (chain_id INTEGER PRIMARY KEY,my_access INTEGER NOT NULL,description TEXT DEFAULT NULL,avatar TEXT DEFAULT NULL,owner VARCHAR(45) DEFAULT NULL,genesis BLOB NOT NULL,genesis_hash BLOB NOT NULL,full_hash BLOB NOT NULL);";
    private static final String CREATE_CHAT_GROUP_MEMBERS = "CREATE TABLE chat_group_members (id INTEGER PRIMARY KEY AUTOINCREMENT, chain_id INTEGER NOT NULL,number VARCHAR(45) NOT NULL, state_block BLOB DEFAULT NULL,stblk_hash BLOB DEFAULT NULL,access INTEGER NOT NULL DEFAULT 0);";
    private static final String CREATE_CHAT_GROUP_MEMBERS_IDX = "CREATE INDEX IF NOT EXISTS idx_group_members_chain ON chat_group_members(chain_id);";
    /**
     * setting carries no unique constraint; one row per name is kept only by setSettingValue.
     */
    private static final String CREATE_SETTINGS = "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting TEXT NOT NULL, value TEXT NOT NULL); ";



    private class DBHelper extends SQLiteOpenHelper
    {

        public DBHelper(Context context, String name, String crypt_key, int version)
        {
            // Opens with the given key, minimum supported version 1, no error handler or hook, and
            // write-ahead logging off.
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
            // Only the old version is passed on; the target is always DB_VERSION.
            upgradeSqlDB(db, oldVersion);
        }
    }


}
