/*
 * Keeps the provider's encrypted SQLCipher database: application settings, the user's own key
 * pairs, other identities' public info with optional signed capability proofs, and the contact
 * list. Callers run InitDbFile, then open with a key; the DBHelper creates or upgrades the schema
 * during open, and most other methods lock on this instance and use mDB. The setting
 * my_pub_info_timestamp links several methods: it is advanced through nextMyPublicInfoTimestamp
 * whenever the own key pair, own contact row (id 0) or capability advertisement changes. Several
 * getters pack rows into byte arrays with CT helpers so they can be sent elsewhere.
 */
package com.taltaren.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltaren.companion.CompanionJournal;
import com.taltaren.connector.Contact;
import com.taltaren.ui.BitmapHelper;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;
import com.taltaren.utils.EncryptedDatabaseUpgrade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public class DB {

    /**
     * When true, createSQLNewDB and DBHelper log start and end markers at debug level; nothing
     * else reads it.
     */
    private static boolean mbDEBUG = false;

    private static final String TAG = "PROVIDER_DB";

    public static final String DB_NAME = "provider";
    public static final int DB_VERSION = 4;

    /**
     * Set and cleared together with mDB by open and close.
     */
    private DBHelper mDBHelper;
    /**
     * The handle every query uses; null means closed, which is what isOpen checks.
     */
    private SQLiteDatabase mDB = null;

    /**
     * Static so it is resolved once per process by InitDbFile and then handed to the format check
     * in open.
     */
    public static File DB_FILE = null;

    /**
     * Wraps whatever handle is current at call time; a Store made while closed receives null, and
     * one made before close keeps the old reference.
     */
    public synchronized CompanionJournal.Store companionStore() {
        return new CompanionJournal.Store(mDB, false);
    }

    public static void InitDbFile(Context context) {
        // Resolves the app-private path for the database name; the file itself is created later by
        // the helper.
        DB_FILE = context.getDatabasePath(DB_NAME);
        Log.i(TAG, "DB file: " + DB_FILE.getAbsolutePath());
    }

    /*
     * Is database open
     */
    public boolean isOpen() {
        // Checks only that a handle reference is held, not mDB.isOpen(); the migration and
        // contact-editing methods test both.
        return mDB != null;
    }

/**
 * Open encrypted database with migration support
 *
 * @param crypt_id Encryption key
 * @param context  Application context
 * @return true if database opened successfully, false otherwise
 */
public synchronized boolean open(String crypt_id, Context context) {
    // A second open while already open returns true at once, even if a different key is passed.
    if (mDB != null) {
        return true;
    }

    try {
        // The native library has to be loaded before any SQLCipher call, including the format
        // check below.
        System.loadLibrary("sqlcipher");
        // The on-disk file is checked and brought to the current format before the helper touches
        // it; a false result aborts without opening.
        if (!EncryptedDatabaseUpgrade.ensureCurrentFormat(DB_FILE, crypt_id)) return false;

        mDBHelper = new DBHelper(context, DB_NAME, crypt_id, DB_VERSION);
        // getWritableDatabase is what triggers DBHelper.onCreate or onUpgrade, so the schema is
        // current before the cleanup and settings calls run.
        mDB = mDBHelper.getWritableDatabase();
        // Expired journal entries are purged at every successful open.
        CompanionJournal.cleanupExpired(mDB, false);

        // Set crypt_id in the database settings
        getSettingValue("crypt_id");
        // Writes only when the stored value differs, because setSettingValue returns early on an
        // equal value.
        setSettingValue("crypt_id", crypt_id);

        return true;
    } catch (Exception ex) {
        // Clears any half-opened handle or helper so a later open starts from scratch.
        close();
        Log.e(TAG, "Database open failed; existing files and migration backups retained", ex);
        return false;
    }
}

/**
 * Thread-safe database closure
 */
public synchronized void close() {
    // The handle is closed before the helper, and both references are nulled so isOpen reports
    // false afterwards.
    if (mDB != null) {
        mDB.close();
        mDB = null;
    }
    if (mDBHelper != null) {
        mDBHelper.close();
        mDBHelper = null;
    }
}
    /*
     *  Application Settings saved in database
     */

    // Save setting to database
    public void setSettingValue(String key, String value) {
        // There is no open check here, so mDB must be open. A null value deletes the row;
        // otherwise the existing row is updated or a new one inserted, so a key written only
        // through this method keeps one row. Writing the same value again does nothing: setting a
        // key to "5" twice inserts once and then returns early.
        synchronized (this) {
            if (value != null) {
                Cursor cursor = mDB.query("settings", null, "setting = ?", new String[]{key}, null, null, null);
                if (cursor.moveToFirst()) {
                    String oldValue = cursor.getString(cursor.getColumnIndex("value"));
                    try { cursor.close(); } catch (Exception e) { e.printStackTrace(); }

                    // Skips the write when nothing changed.
                    if (oldValue != null && oldValue.equals(value)) return;

                    mDB.execSQL("UPDATE settings SET value = ? WHERE setting = ?;",
                            new Object[]{value, key});
                } else {
                    try { cursor.close(); } catch (Exception e) { e.printStackTrace(); }

                    mDB.execSQL("INSERT INTO settings (setting, value) VALUES(?, ?);",
                            new Object[]{key, value});
                }
            } else {
                // The settings value column is NOT NULL, so null is stored as the absence of a
                // row.
                mDB.execSQL("DELETE FROM settings WHERE setting = ?;", new Object[]{key});
            }
        }
    }

    // Get setting by name
    public String getSettingValue(String key) {
        // Three outcomes: null when closed, an empty string when the key has no row, otherwise the
        // stored text.
        if (!isOpen()) {
            return null;
        }

        String value = "";
        synchronized (this) {
            Cursor cursor = mDB.query("settings", null, "setting = ?", new String[]{key}, null, null, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }

            try { cursor.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        return value;
    }

    /**
     * Server settings are stored under keys shaped SRV_<type>_<name>. A non-empty filter selects
     * that one exact key; otherwise LIKE matches every key with the prefix, and the underscores in
     * the pattern also match any single character. Example: type NET with no filter gives the
     * pattern SRV_NET_%. The caller must close the returned cursor.
     */
    public Cursor GetSettings(String type, String filter) {
        String sql;
        String arg;

        if (filter != null && filter.length() > 0) {
            sql = "SELECT setting, value FROM settings WHERE setting = ?";
            arg = "SRV_" + type + "_" + filter;
        } else {
            sql = "SELECT setting, value FROM settings WHERE setting like ?";
            arg = "SRV_" + type + "_%";
        }

        return mDB.rawQuery(sql, new String[]{arg});
    }

    /**
     * A missing or empty setting, or a closed database, gives defVal, but a stored value that
     * fails to parse gives 0. Example: "12" returns 12, "abc" returns 0, no row returns defVal.
     */
    public int getSettingValueInt(String key, int defVal) {
        String value = getSettingValue(key);
        if (value != null && value.length() != 0) {
            try {
                return Integer.parseInt(value);
            } catch (Exception ex) {
                return 0;
            }
        }
        return defVal;
    }

    /**
     * Same rules as getSettingValueInt: missing or empty gives defVal, unparsable text gives 0.
     */
    public long getSettingValueLong(String key, long defVal) {
        String value = getSettingValue(key);

        if (value != null && value.length() != 0) {
            try {
                return Long.parseLong(value);
            } catch (Exception ex) {
                return 0;
            }
        }
        return defVal;
    }

    public long getSubscrEnd() {
        // Stored as decimal text of a millisecond value; 0 when absent.
        return getSettingValueLong("server_subscr_end", 0);
    }

    public void setSubscrEnd(long ms) {
        setSettingValue("server_subscr_end", String.valueOf(ms));
    }

    // Option accessors
    public int getSrvOptInt(String statName, int defVal) {
        // Reads the key SRV_<statName>, the same prefix GetSettings lists.
        return getSettingValueInt("SRV_" + statName, defVal);
    }

    /*
     * Provider Key Pair
     */
    // Do I have an RSA key pair
    public boolean hasKeyPair() {
        // True when my_keys has at least one row; a query error reports false.
        boolean retVal = false;
        synchronized (this) {
            try {
                Cursor cursor = mDB.rawQuery("SELECT id FROM my_keys ORDER BY id DESC LIMIT 1", null);
                retVal = cursor.moveToFirst();
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return retVal;
    }

    // Save RSA key pair to database
    public synchronized boolean SetMyKeyPair(byte[] data1, byte[] data2) {
        try {
            // Taken first, so an exhausted timestamp throws before anything is written and the
            // method returns false.
            int keysTS = nextMyPublicInfoTimestamp();

            ContentValues values = new ContentValues();
            values.put("pub_key_data", data1);
            values.put("priv_key_data", data2);
            values.put("keys_ts", keysTS);

            mDB.insert("my_keys", null, values);
            // This setting is what GetMyKeyPairSerialized checks before it reads any key.
            setSettingValue("my_pub_info_timestamp", String.valueOf(keysTS));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // Timestamp for public info
    public int GetMyPubInfoTS() {
        return getSettingValueInt("my_pub_info_timestamp", 0);
    }

    // Retrieve my key pair
    public byte[] GetMyKeyPairSerialized() {
        synchronized (this) {
            // Returns null when no positive timestamp is stored, even if my_keys has rows, and
            // null after a query error.
            int timestamp = getSettingValueInt("my_pub_info_timestamp", 0);
            if (timestamp > 0) {
                byte[] data = null;
                try {
                    Cursor cursor = mDB.rawQuery("SELECT pub_key_data, priv_key_data, keys_ts FROM my_keys ORDER BY id DESC LIMIT 1", null);
                    if (cursor.moveToFirst()) {
                        byte[] key1 = cursor.getBlob(cursor.getColumnIndex("pub_key_data"));
                        byte[] key2 = cursor.getBlob(cursor.getColumnIndex("priv_key_data"));

                        int offset = 0;
                        // Layout: the settings timestamp as four bytes, then the public key and
                        // the private key, each written by CT.setBytes with four extra bytes
                        // reserved beyond it. Example: a 270-byte public key and a 1200-byte
                        // private key give 270 + 4 + 1200 + 8 = 1482 bytes.
                        data = new byte[key1.length + 4 + key2.length + 8];
                        // The header comes from the setting, not from the row's keys_ts column.
                        CT.setInt32(data, offset, timestamp);
                        offset += 4;
                        offset = CT.setBytes(data, offset, key1);
                        CT.setBytes(data, offset, key2);
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return data;
            }
        }
        return null;
    }

    /*
     * Public Info (Public Key, User Name, Server Address)
     */

    // Get count of people in my public info book
    public synchronized int GetPubKeyCount() {
        // Zero after an error as well as for an empty table.
        int count = 0;
        try {
            Cursor cursor = mDB.rawQuery("SELECT count(*) FROM pub_keys", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Pairs a pub_keys row id with its uuid so callers can walk the table with
     * GetNextPubInfoNumber.
     */
    public static class IDNUm {
        int id;
        String Number;

        public IDNUm(int i, String n) {
            id = i;
            Number = n;
        }
    }

    // Retrieve list of public keys
    public IDNUm GetNextPubInfoNumber(int id) {
        synchronized (this) {
            try {
                // Cursor-style walk: pass an id below every stored id, such as 0, to get the first
                // row, then pass the previous id. Only the first matching row is read, and null
                // marks the end or an error.
                Cursor cursor = mDB.rawQuery("SELECT id, uuid FROM pub_keys WHERE id > ? ORDER BY id ASC", new String[]{String.valueOf(id)});
                IDNUm ref = null;
                if (cursor.moveToFirst()) {
                    ref = new IDNUm(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("uuid")));
                }

                cursor.close();
                return ref;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Throws rather than returning null so callers can tell a closed provider or missing keys from
     * an export result. The export runs in a transaction marked successful only after
     * MigrationMetadata.export returns, and finishTransaction runs on every path.
     */
    public synchronized byte[] exportMigrationMetadata() throws Exception {
        if (mDB == null || !mDB.isOpen()) throw new IOException("Provider is closed");
        String uuid = getSettingValue("my_uuid"), accessKey = getSettingValue("KEY_messenger");
        // An empty KEY_messenger value counts as unavailable, the same as null.
        if (uuid == null || accessKey == null || accessKey.isEmpty()) throw new IOException("Migration keys unavailable");
        mDB.beginTransaction();
        try {
            byte[] metadata = MigrationMetadata.export(mDB, uuid, accessKey);
            mDB.setTransactionSuccessful();
            return metadata;
        } finally {
            MigrationMetadata.finishTransaction(mDB);
        }
    }

    /**
     * Decodes the header against this device's my_uuid and applies it; any exception yields false
     * and only its class name is logged.
     */
    public synchronized boolean applyMigrationMetadata(byte[] header) {
        if (mDB == null || !mDB.isOpen()) return false;
        try {
            MigrationMetadata.decode(header, getSettingValue("my_uuid")).apply(mDB);
            return true;
        } catch (Exception rejected) {
            // If the failure left the SQLCipher handle closed, close drops the stale references so
            // isOpen turns false and open can run again.
            if (mDB != null && !mDB.isOpen()) close();
            Log.e(TAG, "Migration metadata rejected: " + rejected.getClass().getSimpleName());
            return false;
        }
    }

    // Get public info
    public byte[] GetNextPubInfo(int id) {
        synchronized (this) {
            try {
                // Like GetNextPubInfoNumber, reads the first row with an id above the argument and
                // packs it as: row id, uuid bytes, key state, key timestamp, key, name, picture,
                // server address, port. Null columns become empty arrays so every field is
                // present.
                Cursor cursor = mDB.rawQuery("SELECT id, uuid, pub_key_data, pub_key_ts, pub_key_state, name, image, srv_address, srv_port FROM pub_keys WHERE id > ? ORDER BY id ASC", new String[]{String.valueOf(id)});
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }

                int Id = cursor.getInt(cursor.getColumnIndex("id"));
                // uuid is NOT NULL in the schema; getBytes uses the platform default charset,
                // which is UTF-8 on Android.
                byte[] number = cursor.getString(cursor.getColumnIndex("uuid")).getBytes();
                byte[] key = cursor.getBlob(cursor.getColumnIndex("pub_key_data"));
                if (key == null) key = new byte[0];
                int ts = cursor.getInt(cursor.getColumnIndex("pub_key_ts"));
                int keyState = cursor.getInt(cursor.getColumnIndex("pub_key_state"));

                String name1 = cursor.getString(cursor.getColumnIndex("name"));
                byte[] name = name1 == null ? new byte[0] : name1.getBytes();
                byte[] picture = cursor.getBlob(cursor.getColumnIndex("image"));
                if (picture == null) picture = new byte[0];

                byte[] srv_address = cursor.getBlob(cursor.getColumnIndex("srv_address"));
                if (srv_address == null) srv_address = new byte[0];

                int srv_port = cursor.getInt(cursor.getColumnIndex("srv_port"));
                // The cursor is closed before packing so nothing below depends on it.
                cursor.close();

                int size = number.length + 20 + key.length + 4 + name.length + 4 + picture.length + srv_address.length + 8;
                int offset = 0;
                byte[] data = new byte[size];
                CT.setInt32(data, offset, Id);
                offset += 4;
                offset = CT.setBytes(data, offset, number);
                CT.setInt32(data, offset, keyState);
                offset += 4;
                CT.setInt32(data, offset, ts);
                offset += 4;
                offset = CT.setBytes(data, offset, key);
                offset = CT.setBytes(data, offset, name);
                offset = CT.setBytes(data, offset, picture);
                offset = CT.setBytes(data, offset, srv_address);
                CT.setInt32(data, offset, srv_port);

                return data;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    // Public info handling
    public synchronized byte[] getMyPublicInfo(boolean tsOnly) {
        // With tsOnly true the stored timestamp heads the record and the own picture is included;
        // with false the header is the constant 1 and the picture stays empty. Either way the
        // result is null without a stored public key or, for tsOnly, without a positive timestamp.
        int timestamp = tsOnly ? getSettingValueInt("my_pub_info_timestamp", 0) : 1;
        byte[] publicKey = new byte[0];
        byte[] name = new byte[0];
        byte[] picture = new byte[0];
        try {
            Cursor cursor = mDB.rawQuery("SELECT pub_key_data, keys_ts FROM my_keys ORDER BY id DESC LIMIT 1", null);
            if (cursor.moveToFirst()) {
                publicKey = cursor.getBlob(cursor.getColumnIndex("pub_key_data"));
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (publicKey == null || publicKey.length == 0 || timestamp <= 0) {
            Log.e(TAG, "No RSA key pair");
            return null;
        }

        // Contact id 0 holds the user's own profile; its name and picture are published only while
        // it is marked favorite.
        Contact contact = GetContact(0, false);
        if (contact != null && contact.Favorite) {
            if (contact.Name != null && contact.Name.length() > 0) {
                name = contact.Name.getBytes();
            }

            if (tsOnly) {
                picture = GetContactPicture(0, false);
                if (picture == null) picture = new byte[0];
            }
        }
       // Address and port come from the engine's current configuration, not from the database;
       // without an address no record is built.
       String address = NetflowEngine.getSrvAddress();
       if (address == null || address.isEmpty()) {
           Log.w(TAG, "Public info unavailable before server configuration");
           return null;
       }
        byte[] addr = address.getBytes(StandardCharsets.UTF_8);
        int port = NetflowEngine.getSrvPort();

        // Two four-byte integers plus each of the four arrays with four extra bytes reserved.
        // Example: a 294-byte key, empty name and picture and a 15-byte address give 4 + 294 + 4 +
        // 0 + 4 + 0 + 4 + 15 + 8 = 333 bytes.
        byte[] data = new byte[4 + publicKey.length + 4 + name.length + 4 + picture.length + 4 + addr.length + 8];
        int offset = 0;
        CT.setInt32(data, offset, timestamp);
        offset += 4;
        offset = CT.setBytes(data, offset, publicKey);
        offset = CT.setBytes(data, offset, name);
        offset = CT.setBytes(data, offset, picture);
        offset = CT.setBytes(data, offset, addr);
        CT.setInt32(data, offset, port);
        return data;
    }

    // Get User Public Key Timestamp
    public synchronized int GetPubInfoTS(String number) {
        // 0 means unknown (no row or an error); a positive value is the timestamp of a confirmed
        // key; a negative value is the negated timestamp of a key whose state is 0 or below.
        // Example: timestamp 500 with state 0 returns -500.
        int timestamp = 0;

        try {
            Cursor cursor = mDB.rawQuery("SELECT pub_key_data, pub_key_ts, pub_key_state FROM pub_keys WHERE uuid = ?", new String[]{number});
            if (cursor.moveToFirst()) {
                int keyState;
                timestamp = cursor.getInt(cursor.getColumnIndex("pub_key_ts"));
                keyState = cursor.getInt(cursor.getColumnIndex("pub_key_state"));
                if (keyState <= 0) timestamp = -timestamp;
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return timestamp;
    }

    // Get public key for fingerprint
    public synchronized byte[] GetKeyFingerPrint(String number) {
        // A null or empty number selects the user's newest own key; otherwise that uuid's stored
        // key. The fingerprint is the MD5 of the key bytes, and null is returned when no key is
        // found.
        byte[] data = null;

        try {
            if (number == null || number.length() == 0) {
                Cursor cursor = mDB.rawQuery("SELECT pub_key_data, keys_ts FROM my_keys ORDER BY id DESC LIMIT 1", null);
                if (cursor.moveToFirst()) {
                    data = cursor.getBlob(cursor.getColumnIndex("pub_key_data"));
                }
                cursor.close();
            } else {
                Cursor cursor = mDB.rawQuery("SELECT pub_key_data, pub_key_ts, pub_key_state FROM pub_keys WHERE uuid = ?", new String[]{number});
                if (cursor.moveToFirst()) {
                    data = cursor.getBlob(cursor.getColumnIndex("pub_key_data"));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (data != null && data.length != 0) {
            return CT.getMD5(data, 0, data.length);
        }
        return null;
    }

    /**
     * Packs a peer's server address via CT.setBytes followed by a four-byte port. No row or an
     * empty address gives an empty array, while a query error gives null, so callers can tell the
     * two apart.
     */
    public byte[] GetServerAddressSerialized(String number) {
        synchronized (this) {
            byte[] data = new byte[]{};
            try {
                Cursor cursor = mDB.rawQuery("SELECT srv_address, srv_port FROM pub_keys WHERE uuid = ?", new String[]{number});
                if (cursor.moveToFirst()) {
                    String address = cursor.getString(cursor.getColumnIndex("srv_address"));
                    if (address != null && address.length() > 0) {
                        int port = cursor.getInt(cursor.getColumnIndex("srv_port"));
                        byte[] b = address.getBytes();
                        data = new byte[b.length + 8];
                        int offset = CT.setBytes(data, 0, b);
                        CT.setInt32(data, offset, port);
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                Log.e(TAG, "GetServerAddressSerialized failed", ex);
                data = null;
            }

            return data;
        }
    }

    /**
     * Layout: timestamp at offset 0, key state at 4, then the key from offset 8; size is the key
     * length plus 12. Null when the uuid has no row or reading fails.
     */
    public byte[] GetPublicKeySerialized(String number) {
        synchronized (this) {
            byte[] data = null;
            try {
                Cursor cursor = mDB.rawQuery("SELECT pub_key_data, pub_key_ts, pub_key_state FROM pub_keys WHERE uuid = ?", new String[]{number});
                if (cursor.moveToFirst()) {
                    byte[] publicKey = cursor.getBlob(cursor.getColumnIndex("pub_key_data"));
                    int keyTimestamp = cursor.getInt(cursor.getColumnIndex("pub_key_ts"));
                    int keyState = cursor.getInt(cursor.getColumnIndex("pub_key_state"));

                    data = new byte[publicKey.length + 12];
                    CT.setInt32(data, 0, keyTimestamp);
                    CT.setInt32(data, 4, keyState);
                    CT.setBytes(data, 8, publicKey);
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return data;
        }
    }

    public synchronized boolean confirmKey(String number) {
        // Sets state 1, which makes GetPubInfoTS positive and the contact KeyState 3. Errors from
        // execSQL are not caught here.
        mDB.execSQL("UPDATE pub_keys SET pub_key_state = 1 WHERE uuid = ?", new String[]{number});
        return true;
    }

    /**
     * Shared by setPublicInfo and getGenericFilePayloadLimit when parsing advertisements; while
     * unset, getGenericFilePayloadLimit returns 0.
     */
    private PublicInfoCapabilities.Verifier mCapabilityVerifier;

    public synchronized void setCapabilityVerifier(PublicInfoCapabilities.Verifier verifier) {
        mCapabilityVerifier = verifier;
    }

    /**
     * Grants the advertised file payload limit only when every check passes: a pub_keys row joined
     * to a capability row, a key state above 0, the proof not disabled, a verified proof, its
     * timestamp equal to pub_key_ts and its key byte-equal to the stored key. Any mismatch or
     * runtime failure yields 0.
     */
    public synchronized int getGenericFilePayloadLimit(String uuid) {
        if (mDB == null || mCapabilityVerifier == null) return 0;
        try (Cursor cursor = mDB.rawQuery(
                "SELECT p.pub_key_data,p.pub_key_ts,p.pub_key_state,c.advertisement,c.disabled "
                        + "FROM pub_keys p JOIN pub_capabilities c ON c.uuid=p.uuid WHERE p.uuid=?",
                new String[]{uuid})) {
            if (!cursor.moveToFirst()
                    || cursor.getInt(2) <= 0 || cursor.getInt(4) != 0) return 0;
            PublicInfoCapabilities.Parsed proof = PublicInfoCapabilities.parse(uuid,
                    cursor.getBlob(3), mCapabilityVerifier);
            return proof.hasProof
                    && proof.timestamp == cursor.getInt(1)
                    && Arrays.equals(proof.publicKey(), cursor.getBlob(0))
                    ? proof.filePayloadLimit : 0;
        } catch (RuntimeException ignored) {
            Log.w(TAG, "File capability unavailable: "
                    + ignored.getClass().getSimpleName());
            return 0;
        }
    }

    /**
     * Acts only when the user already has public info and the desired value differs from the
     * stored one. The timestamp bump, new value and pending flag commit together in one
     * transaction, so the timestamp never advances without the new value and flag.
     */
    public synchronized void ensureCapabilityAdvertisement(boolean enabled) {
        if (mDB == null || GetMyPubInfoTS() <= 0) return;
        String value = enabled ? "BQC1:file-v1" : "BQC1:empty";
        if (value.equals(getSettingValue("capability_advertisement_v1"))) return;
        mDB.beginTransaction();
        try {
            advanceMyPublicInfoTimestamp();
            setSettingValue("capability_advertisement_v1", value);
            setSettingValue("my_pub_info_pending", "1");
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    private int nextMyPublicInfoTimestamp() {
        // Strictly increasing and at least the current Unix time in seconds: stored 100 with the
        // clock at 50 gives 101, while stored 100 with the clock at 5000 gives 5000. Values
        // outside the positive int range throw instead of wrapping.
        long now = Math.max(GetMyPubInfoTS() + 1L, System.currentTimeMillis() / 1000L);
        if (now <= 0 || now > Integer.MAX_VALUE) {
            throw new IllegalStateException("Public info timestamp exhausted");
        }
        return (int) now;
    }

    public synchronized int advanceMyPublicInfoTimestamp() {
        int timestamp = nextMyPublicInfoTimestamp();
        setSettingValue("my_pub_info_timestamp", String.valueOf(timestamp));
        return timestamp;
    }

    /**
     * IF NOT EXISTS lets both the fresh-schema path and the version 3 upgrade call it.
     */
    private static void createCapabilityTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS pub_capabilities ("
                + "uuid TEXT PRIMARY KEY NOT NULL,"
                + "advertisement BLOB NOT NULL, disabled INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Keeps the stored proof row but sets disabled, so getGenericFilePayloadLimit returns 0 for
     * this uuid until a proof is stored again with disabled reset to 0.
     */
    private void disableKnownFileCapability(String uuid) {
        ContentValues values = new ContentValues();
        values.put("disabled", 1);
        mDB.update("pub_capabilities", values, "uuid=?", new String[]{uuid});
    }

    /**
     * Merges a peer's public-info advertisement into pub_keys and, when it carries a proof, into
     * pub_capabilities. true means accepted or already current; false means rejected or failed.
     * Order: validate the identity, load the current row, skip stale input, parse, enforce proof
     * continuity, choose the key state, then write both tables in one transaction.
     */
    public synchronized boolean setPublicInfo(String number, byte[] advertisement) {
        if (mDB == null) return false;
        try {
            // Throws for an unusable identity; the outer catch turns that into false.
            PublicInfoCapabilities.decodeIdentity(number);
            byte[] existingKey = null;
            int timestamp = 0;
            int keyState = 0;
            try (Cursor cursor = mDB.rawQuery(
                    "SELECT pub_key_data,pub_key_ts,pub_key_state FROM pub_keys WHERE uuid=?",
                    new String[]{number})) {
                if (cursor.moveToFirst()) {
                    existingKey = cursor.getBlob(0);
                    timestamp = cursor.getInt(1);
                    keyState = cursor.getInt(2);
                }
            }
            // The timestamp is read from the first four bytes before full parsing, so an older
            // advertisement is skipped and still reported as handled. Example: stored 200,
            // incoming 150 returns true with no write; incoming 200 or 250 proceeds.
            int advertisedTimestamp = advertisement != null && advertisement.length >= 4
                    ? CT.getInt32(advertisement, 0) : 0;
            if (advertisedTimestamp > 0 && advertisedTimestamp < timestamp) return true;
            byte[] storedAdvertisement = null;
            try (Cursor cursor = mDB.rawQuery(
                    "SELECT advertisement FROM pub_capabilities WHERE uuid=?",
                    new String[]{number})) {
                if (cursor.moveToFirst()) storedAdvertisement = cursor.getBlob(0);
            }
            PublicInfoCapabilities.Parsed details;
            try {
                details = PublicInfoCapabilities.parse(number, advertisement, mCapabilityVerifier);
            } catch (RuntimeException invalidCandidate) {
                // A malformed candidate for an identity that already has a stored proof disables
                // that proof.
                if (storedAdvertisement != null) disableKnownFileCapability(number);
                Log.w(TAG, "Public info rejected: "
                        + invalidCandidate.getClass().getSimpleName());
                return false;
            }
            boolean sameKey = existingKey != null
                    && Arrays.equals(existingKey, details.publicKey());
            // Once a proof is stored, every later update must carry one. At an equal timestamp the
            // proofs must share a digest, and a matching proof is accepted with no write.
            if (storedAdvertisement != null) {
                if (!details.hasProof) {
                    disableKnownFileCapability(number);
                    return false;
                }
                if (details.timestamp == timestamp) {
                    PublicInfoCapabilities.Parsed stored = PublicInfoCapabilities.parse(
                            number, storedAdvertisement, mCapabilityVerifier);
                    if (!Arrays.equals(stored.proofDigest(), details.proofDigest())) {
                        disableKnownFileCapability(number);
                        return false;
                    }
                    return true;
                }
            } else if (timestamp > 0 && details.timestamp == timestamp
                    && existingKey != null && !sameKey) {
                // Without a stored proof, a different key at the same timestamp is rejected.
                return false;
            }
            // An unchanged key keeps its state; a new key is confirmed (1) unless manual approval
            // is on (0). Replacing an existing non-empty key is forced to 0 when a proof is
            // involved. Example: stored key A in state 1, incoming key B with a proof gives state
            // 0 whatever the option says.
            boolean manualApprove = getSettingValueInt("opt_local_key_approve", 0) > 0;
            int state = keyState;
            if (!sameKey) state = manualApprove ? 0 : 1;
            if (existingKey != null && existingKey.length > 0 && !sameKey
                    && (details.hasProof || storedAdvertisement != null)) state = 0;
            ContentValues values = new ContentValues();
            values.put("pub_key_data", details.publicKey());
            values.put("pub_key_ts", details.timestamp);
            values.put("pub_key_state", state);
            if (!details.name.isEmpty()) values.put("name", details.name);
            byte[] avatar = details.avatar();
            // An avatar is generated only when the advertisement carries an image; otherwise the
            // existing image columns stay as they are.
            if (avatar.length > 0) {
                values.put("image", avatar);
                generateAvatar(values);
            }
            if (details.serverAddress != null && !details.serverAddress.isEmpty()) {
                values.put("srv_address", details.serverAddress);
                // Port 0 falls back to 443, the same default SetServerAddress and onUpgrade use.
                values.put("srv_port", details.serverPort == 0 ? 443 : details.serverPort);
            }
            mDB.beginTransaction();
            try {
                // Update first and insert only when no row matched, so an existing row keeps its
                // id and any columns not in values.
                if (mDB.update("pub_keys", values, "uuid=?", new String[]{number}) == 0) {
                    values.put("uuid", number);
                    mDB.insertOrThrow("pub_keys", null, values);
                }
                if (details.hasProof) {
                    ContentValues proof = new ContentValues();
                    proof.put("uuid", number);
                    proof.put("advertisement", advertisement);
                    proof.put("disabled", 0);
                    // Replace any stored proof for this identity.
                    if (mDB.insertWithOnConflict(
                            "pub_capabilities", null, proof, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                        // Throwing here skips setTransactionSuccessful, so endTransaction rolls
                        // back and pub_keys is not left updated without its proof.
                        throw new IllegalStateException("Capability proof was not stored");
                    }
                }
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
            return true;
        } catch (RuntimeException rejected) {
            // Only the exception class is logged.
            Log.e(TAG, "Public info update failed: " + rejected.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Updates the address of a known uuid, or inserts a row holding only uuid, address and port,
     * with the other columns at their schema defaults (no key, timestamp -1, state 0). Both paths
     * return true; false only after an exception.
     */
    public synchronized boolean SetServerAddress(String number, String address, int port) {
        try {
            ContentValues values = new ContentValues();
            values.put("srv_address", address);
            values.put("srv_port", port == 0 ? 443 : port);

            if (mDB.update("pub_keys", values, "uuid = ?", new String[]{number}) > 0) {
                Log.i(TAG, "Updated server address for " + number);
                return true;
            } else {
                Log.i(TAG, "No public info for " + number + "adding for probe");
                values.put("uuid", number);
                mDB.insert("pub_keys", null, values);
                Log.i(TAG, "Added new probe info for " + number);
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to set server address", ex);
        }
        return false;
    }

    /*
     *   Contacts related operations
     */

    // Get count of contacts
    public synchronized int GetContactCount() {
        // Zero after an error as well as for an empty table.
        int count = 0;
        try {
            Cursor cursor = mDB.rawQuery("SELECT count(*) FROM contacts", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * The cursor must include every contacts column selected in the GetContact queries; the stored
     * avatar text is Base64-decoded into bytes, and a nonzero fav marks a favorite.
     */
    private static Contact createContact(Cursor cursor) {
        Contact contact = new Contact(cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("uuid")));

        String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        if (avatar != null && avatar.length() > 0) {
            contact.Avatar = Base64Coder.decode(avatar);
        }

        contact.Notes = cursor.getString(cursor.getColumnIndex("notes"));
        contact.Favorite = cursor.getInt(cursor.getColumnIndex("fav")) != 0;

        contact.Ringing = cursor.getInt(cursor.getColumnIndex("ringing"));
        contact.Vibration = cursor.getInt(cursor.getColumnIndex("vibration"));
        contact.Sound = cursor.getString(cursor.getColumnIndex("sound"));

        return contact;
    }

    // Get contact by it ID
    public Contact GetContact(int contactNum, boolean next) {
        Contact contact = null;
        try {
            // With next false, the exact id is returned, or an empty Contact(0, "", "") for a
            // missing id 0 and null for other missing ids. With next true, the first contact above
            // the id is returned and enriched from pub_keys, and Contact(-1, null, null) marks the
            // end of the walk. After a query error the contact read so far is returned, which is
            // null if the first query failed.
            String sql = next ? "SELECT id, name, uuid, notes, avatar, fav, ringing, vibration, sound FROM contacts WHERE id > ? ORDER BY id ASC"
                    : "SELECT id, name, uuid, notes, avatar, fav, ringing, vibration, sound FROM contacts WHERE id = ?";
            Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(contactNum)});
            if (!cursor.moveToFirst()) {
                cursor.close();
                return next ? new Contact(-1, null, null) : (contactNum == 0 ? new Contact(0, "", "") : null);
            }
            contact = createContact(cursor);
            cursor.close();
            // Only the walk path goes on to merge public info.
            if (!next) return contact;
        } catch (Exception ex) {
            Log.e(TAG, "GetContact", ex);
            return contact;
        }

        try {
            // The public name and avatar fill in only what the contact lacks, and bPublicName
            // records that the name came from the peer. KeyState becomes 3 for a confirmed key and
            // 2 otherwise; errors in this step are ignored and leave the contact as read.
            Cursor cursor = mDB.rawQuery("SELECT name, avatar, pub_key_state FROM pub_keys WHERE uuid = ?", new String[]{contact.Number});
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (contact.Name == null || contact.Name.length() <= 0) {
                    contact.Name = name;
                    contact.bPublicName = true;
                }

                if (contact.Avatar == null || contact.Avatar.length <= 0) {
                    String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    if (avatar != null && avatar.length() > 0) {
                        contact.Avatar = Base64Coder.decode(avatar);
                    }
                }

                int ks = cursor.getInt(cursor.getColumnIndex("pub_key_state"));
                contact.KeyState = ks > 0 ? 3 : 2;
            }
            cursor.close();
        } catch (Exception ex) {
        }

        return contact;
    }

    // Get contact by Number
    public Contact GetNumberContact(String number) {
        // Looks up by uuid. A pub_keys row alone yields a Contact with id 0 and the public name;
        // with neither row the result is null. Unlike GetContact, bPublicName is not set when the
        // public name fills in.
        Contact contact = null;
        try {
            Cursor cursor = mDB.rawQuery("SELECT id, name, uuid, notes, avatar, fav, ringing, vibration, sound FROM contacts WHERE uuid = ?", new String[]{number});
            if (cursor.moveToFirst()) {
                contact = createContact(cursor);
            }
            cursor.close();
        } catch (Exception ex) {
        }

        try {
            Cursor cursor = mDB.rawQuery("SELECT name, avatar, pub_key_state FROM pub_keys WHERE uuid = ?", new String[]{number});
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));

                if (contact == null) {
                    contact = new Contact(0, name, number);
                } else if (contact.Name == null || contact.Name.length() <= 0) {
                    contact.Name = name;
                }

                if (contact.Avatar == null || contact.Avatar.length <= 0) {
                    String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    if (avatar != null && avatar.length() > 0) {
                        contact.Avatar = Base64Coder.decode(avatar);
                    }
                }

                int ks = cursor.getInt(cursor.getColumnIndex("pub_key_state"));
                contact.KeyState = ks > 0 ? 3 : 2;
            }
            cursor.close();
        } catch (Exception ex) {
        }

        return contact;
    }

    // Create or update a contact
    public synchronized boolean SetContact(int contactNum, String name, String number, String notes, byte[] image) {
        // contactNum below 0 creates a contact, 0 edits the user's own profile row, and above 0
        // edits that id, inserting with that exact id if it is gone. The image argument is
        // three-way: null leaves image columns untouched, empty clears image and avatar for ids 0
        // and above, and non-empty stores it with a generated avatar.
        if (mDB == null || !mDB.isOpen()) return false;
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("notes", notes);
            if (image != null) {
                if (image.length > 0) {
                    values.put("image", image);
                    generateAvatar(values);
                } else if (contactNum >= 0) {
                    values.putNull("image");
                    values.putNull("avatar");
                }
            }
            mDB.beginTransaction();
            try {
                if (contactNum < 0) {
                    // A new contact needs a valid number and a uuid not yet in contacts; returning
                    // here skips setTransactionSuccessful, so nothing is committed.
                    if (!CT.isValidNumber(number)) return false;
                    try (Cursor cursor = mDB.rawQuery(
                            "SELECT id FROM contacts WHERE uuid=?", new String[]{number})) {
                        if (cursor.moveToFirst()) return false;
                    }
                    values.put("uuid", number);
                    mDB.insertOrThrow("contacts", null, values);
                } else {
                    if (contactNum == 0) {
                        // The own row takes its uuid from number or an empty string, since
                        // contacts.uuid is NOT NULL.
                        values.put("uuid", number != null ? number : "");
                    }
                    if (mDB.update("contacts", values, "id=?", new String[]{String.valueOf(contactNum)}) == 0) {
                        if (contactNum > 0 && !CT.isValidNumber(number)) return false;
                        values.put("id", contactNum);
                        values.put("uuid", number != null ? number : "");
                        mDB.insertOrThrow("contacts", null, values);
                    }
                    if (contactNum == 0) {
                        // Editing the own profile changes published info, so the public-info
                        // timestamp advances inside the same transaction.
                        setSettingValue("my_pub_info_timestamp", String.valueOf(nextMyPublicInfoTimestamp()));
                    }
                }
                mDB.setTransactionSuccessful();
            } finally {
                MigrationMetadata.finishTransaction(mDB);
            }
            return true;
        } catch (RuntimeException rejected) {
            // A failure that closed the SQLCipher handle also drops the references here so isOpen
            // reports false.
            if (mDB != null && !mDB.isOpen()) close();
            Log.e(TAG, "Contact update failed: " + rejected.getClass().getSimpleName());
            return false;
        }
    }

    // Delete Contact
    public boolean DeleteContact(int contactNum) {
        // Reports true whether or not a row matched; false only when delete throws, as it does
        // while closed.
        try {
            mDB.delete("contacts", "id = ?", new String[]{String.valueOf(contactNum)});
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    // Contact picture
    public byte[] GetContactPicture(int contactNum, boolean forPublic) {
        // forPublic false returns only the contact's own image. forPublic true falls back to the
        // peer's pub_keys image when the contact has none and its uuid is a valid number. Null
        // when nothing is stored or after an error.
        byte[] data = null;
        try {
            // Get Picture
            Cursor cursor = mDB.rawQuery("SELECT image, uuid FROM contacts WHERE id = ?", new String[]{String.valueOf(contactNum)});
            String number = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    data = cursor.getBlob(cursor.getColumnIndex("image"));
                    number = cursor.getString(cursor.getColumnIndex("uuid"));
                }
                cursor.close();
            }

            if (!forPublic) {
                return data;
            }

            if (data == null && CT.isValidNumber(number)) {
                cursor = mDB.rawQuery("SELECT image FROM pub_keys WHERE uuid = ?", new String[]{number});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        data = cursor.getBlob(cursor.getColumnIndex("image"));
                    }
                    cursor.close();
                }
            }
        } catch (Exception ex) {
        }

        return data;
    }

    // SetContact as Favorite
    public synchronized void SetContactFavorite(int contactNum, boolean favorite) {
        // Missing rows are created only for id 0; other ids with no row change nothing. For id 0
        // the public-info timestamp advances even if the flag did not change, since
        // getMyPublicInfo publishes the own name only while it is favorite. Errors are swallowed.
        try {
            ContentValues values = new ContentValues();
            values.put("fav", favorite ? 1 : 0);
            if (mDB.update("contacts", values, "id = ?", new String[]{String.valueOf(contactNum)}) == 0) {
                if (contactNum == 0) {
                    values.put("id", 0);
                    values.put("uuid", "");
                    mDB.insert("contacts", null, values);
                }
            }
            if (contactNum == 0) {
                setSettingValue("my_pub_info_timestamp", String.valueOf(nextMyPublicInfoTimestamp()));
            }
        } catch (Exception e) {
        }
    }

    // Set picture
    public synchronized void SetContactPicture(int contactNum, byte[] picture) {
        // Same pattern as SetContactFavorite; the avatar is regenerated from the picture, and a
        // null or empty picture clears the avatar as well.
        try {
            ContentValues values = new ContentValues();
            values.put("image", picture);
            generateAvatar(values);
            if (mDB.update("contacts", values, "id = ?", new String[]{String.valueOf(contactNum)}) == 0) {
                if (contactNum == 0) {
                    values.put("id", 0);
                    values.put("uuid", "");
                    mDB.insert("contacts", null, values);
                }
            }
            if (contactNum == 0) {
                setSettingValue("my_pub_info_timestamp", String.valueOf(nextMyPublicInfoTimestamp()));
            }
        } catch (Exception e) {
        }
    }

    // Set ringing
    public void SetContactRinging(int contactNum, int ring) {
        // Update only; no row is created and errors are ignored.
        try {
            ContentValues values = new ContentValues();
            values.put("ringing", ring);
            mDB.update("contacts", values, "id = ?", new String[]{String.valueOf(contactNum)});
        } catch (Exception ex) {
        }
    }

    // Set vibration
    public void SetContactVibration(int contactNum, int vibration) {
        // Same as SetContactRinging for the vibration column.
        try {
            ContentValues values = new ContentValues();
            values.put("vibration", vibration);
            mDB.update("contacts", values, "id = ?", new String[]{String.valueOf(contactNum)});
        } catch (Exception ex) {
        }
    }

    // Create avatar if we have original picture
    public static void generateAvatar(ContentValues values) {
        // Acts only when values holds an image key, so callers that leave images alone never touch
        // avatar. A null or empty image stores a null avatar; otherwise the bytes from
        // BitmapHelper.generateAvatar are stored as Base64 text, which createContact and
        // GetContact decode. If BitmapHelper returns null or throws, the avatar key is left as it
        // was.
        boolean hasKey = values.containsKey("image");
        try {
            if (hasKey) {
                byte[] image = values.getAsByteArray("image");
                if (image == null || image.length <= 0) {
                    values.putNull("avatar");
                    return;
                }
                byte[] avatar = BitmapHelper.generateAvatar(image);
                if (avatar != null) {
                    Log.i(TAG, "Avatar jpeg size: " + avatar.length);
                    values.put("avatar", new String(Base64Coder.encode(avatar)));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "failed to create avatar", ex);
        }
    }

    public Cursor GetPins(String type) {
        // Returns both PIN setting rows in one cursor, which the caller must close.
        return mDB.rawQuery("SELECT setting, value FROM settings WHERE setting = 'pin_lock' OR setting = 'pin_destroy' ", new String[]{});
    }

    // Check if type PIN was defined
    public boolean isLockPinDefined() {
        synchronized (this) {
            String value = getSettingValue("pin_lock");

            // A PIN counts as defined only at four or more characters; a closed database gives
            // null and so false.
            return value != null && value.length() >= 4;
        }
    }

    // Check if type PIN was defined
    public boolean isPanicPinDefined() {
        synchronized (this) {
            String value = getSettingValue("pin_destroy");

            return value != null && value.length() >= 4;
        }
    }

    /*
     *  Create new DB structure
     */

    // Create brand new database structure
    public void createSQLNewDB(SQLiteDatabase db) {
        // Called from onCreate with the helper's handle rather than mDB, because mDB is not
        // assigned until getWritableDatabase returns.
        if (mbDEBUG) {
            Log.d(TAG, "createSQLNewDB > start");
        }

        synchronized (this) {
            // Create table with settings
            db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY AUTOINCREMENT, setting TEXT NOT NULL, value TEXT NOT NULL); ");

            // Create table with Contacts ( id, Name, number, image-blob )
            db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', uuid VARCHAR(45) NOT NULL, image BLOB,avatar TEXT,notes TEXT,ringing INTEGER NOT NULL DEFAULT -1,sound TEXT DEFAULT NULL,vibration INTEGER NOT NULL DEFAULT -1,fav INTEGER NOT NULL DEFAULT 0); ");

            // Create table with Others persons Public Info
            db.execSQL("CREATE TABLE pub_keys (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid VARCHAR(45) NOT NULL DEFAULT '', pub_key_data BLOB DEFAULT NULL, pub_key_ts INTEGER NOT NULL DEFAULT -1, name TEXT, image BLOB,avatar TEXT,pub_key_state INTEGER NOT NULL DEFAULT 0,srv_address VARCHAR(128) DEFAULT NULL,srv_port INTEGER NOT NULL DEFAULT 0);");
            // pub_capabilities is keyed by uuid, so each identity holds at most one proof row.
            createCapabilityTable(db);

            // Key pairs are appended here, and readers take the row with the highest id.
            db.execSQL("CREATE TABLE my_keys (id INTEGER PRIMARY KEY AUTOINCREMENT, pub_key_data BLOB NOT NULL, priv_key_data BLOB NOT NULL, keys_ts INTEGER NOT NULL DEFAULT -1);");
            // The same install runs in onUpgrade for files older than version 4.
            CompanionJournal.install(db, false);
        }
        if (mbDEBUG) {
            Log.d(TAG, "createSQLNewDB > end");
        }
    }

    /*
     *  Update old DB structure
     */
    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context, String name, String password, int version) {
            // The key reaches SQLCipher through the password argument, so the same key has to be
            // supplied at every open of the file.
            super(context, name, password, null, version, 1, null, null, false);

            if (mbDEBUG) {
                Log.d(TAG, "DBHelper > start");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (mbDEBUG) {
                Log.d(TAG, "DBHelper > onCreate > start");
            }

            createSQLNewDB(db);

            if (mbDEBUG) {
                Log.d(TAG, "DBHelper > onCreate > created");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                boolean hasAddress = false;
                boolean hasPort = false;
                try (Cursor cursor = db.rawQuery("PRAGMA table_info(pub_keys)", null)) {
                    while (cursor.moveToNext()) {
                        String columnName = cursor.getString(
                                cursor.getColumnIndexOrThrow("name"));
                        hasAddress |= "srv_address".equals(columnName);
                        hasPort |= "srv_port".equals(columnName);
                    }
                }
                if (!hasAddress) {
                    db.execSQL("ALTER TABLE pub_keys ADD COLUMN srv_address VARCHAR(128) DEFAULT NULL;");
                }
                if (!hasPort) {
                    db.execSQL("ALTER TABLE pub_keys ADD COLUMN srv_port INTEGER NOT NULL DEFAULT 0;");
                }
            }
            if (oldVersion < 3) createCapabilityTable(db);
            if (oldVersion < 4) CompanionJournal.install(db, false);

            // Runs on every upgrade: rows still without an address get the engine's current
            // default, with port 0 mapped to 443.
            String defAddr = NetflowEngine.getSrvAddress();
            int defPort = NetflowEngine.getSrvPort();

            ContentValues values = new ContentValues();
            values.put("srv_address", defAddr);
            values.put("srv_port", defPort == 0 ? 443 : defPort);
            db.update("pub_keys", values, "srv_address is NULL", new String[]{});
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overriding this keeps the base helper from rejecting an older version number; the
            // newer schema is left as it is and only a log line is written.
            Log.d(TAG, "DBHelper > onDowngrade -------------> old ver: " + oldVersion + "    new ver: " + newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }
    }
}
