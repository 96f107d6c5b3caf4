/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android) SQLiteDatabase, whose native
 * code runs only on Android. It stores through android.database.sqlite and keys each file by its
 * password: the header's application_id holds a check value derived from the password, written
 * when the file is created and compared before the file is opened. Another password fails as
 * SQLCipher fails ("file is not a database") and leaves the file as it is. The data itself is not
 * encrypted. ATTACH ... KEY and sqlcipher_export() work the same way.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SQLiteDatabase implements Closeable {

    private static final String TAG = "SQLCIPHER_STUB";

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final Pattern ATTACH_KEY = Pattern.compile(
            "\\s*ATTACH\\s+(?:DATABASE\\s+)?\\?\\s+AS\\s+(\\w+)\\s+KEY\\s+\\?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile(
            "\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    // sqlite_master keeps CREATE statements normalized ("CREATE TABLE name ..."), so the target
    // schema goes right after the keywords.
    private static final Pattern CREATE = Pattern.compile(
            "^(CREATE (?:UNIQUE |VIRTUAL )?(?:TABLE|INDEX|VIEW|TRIGGER) )");

    // Corruption must never delete a file: SQLCipher's default handler keeps keyed files too.
    private static final DatabaseErrorHandler KEEP_FILES =
            db -> Log.e(TAG, "Corruption reported, file kept: " + db.getPath());

    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags,
            SQLiteDatabaseHook hook) {
        int keyId = keyId(password);
        boolean create = checkKey(new File(path), keyId);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                path, factory, flags | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS, KEEP_FILES);
        try {
            // A rollback journal keeps the header, and so the key check, in the main file.
            if ((flags & OPEN_READONLY) == 0) db.disableWriteAheadLogging();
            if (create && (flags & OPEN_READONLY) == 0) db.execSQL("PRAGMA application_id = " + keyId);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return new SQLiteDatabase(db);
    }

    /**
     * The check value that a password leaves in the header (never 0, which a new file holds).
     */
    private static int keyId(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("sqlcipher-stub:" + password).getBytes(StandardCharsets.UTF_8));
            int id = ((digest[0] & 0xFF) << 24) | ((digest[1] & 0xFF) << 16) | ((digest[2] & 0xFF) << 8) | (digest[3] & 0xFF);
            return id == 0 ? 1 : id;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the header alone, before SQLite touches the file. Returns true for a new (absent or
     * empty) file and throws as SQLCipher does when the file isn't a database under this key.
     */
    private static boolean checkKey(File file, int keyId) {
        if (!file.exists() || file.length() == 0) return true;
        byte[] head = new byte[100];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(head);
        } catch (IOException e) {
            throw new SQLiteException("file is not a database");
        }
        int stored = ((head[68] & 0xFF) << 24) | ((head[69] & 0xFF) << 16) | ((head[70] & 0xFF) << 8) | (head[71] & 0xFF);
        if (!new String(head, 0, 16, StandardCharsets.ISO_8859_1).equals("SQLite format 3\0") || stored != keyId)
            throw new SQLiteException("file is not a database");
        return false;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            export(export.group(1));
            MatrixCursor result = new MatrixCursor(new String[]{"sqlcipher_export"});
            result.addRow(new Object[]{null});
            return result;
        }
        return mDb.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        if (attach.matches()) {
            attach(attach.group(1), String.valueOf(bindArgs[0]), String.valueOf(bindArgs[1]));
            return;
        }
        mDb.execSQL(sql, bindArgs);
    }

    /**
     * Runs a statement as written. Transaction statements still pass through the session that
     * android.database.sqlite keeps, which is where this stand-in's transactions live.
     */
    public void rawExecSQL(String sql) {
        mDb.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return mDb.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    void setVersion(int version) {
        mDb.setVersion(version);
    }

    @Override
    public void close() {
        mDb.close();
    }

    /**
     * ATTACH ... KEY: an existing file must carry the key; a new one is keyed right away.
     */
    private void attach(String schema, String path, String password) {
        int keyId = keyId(password);
        boolean create = checkKey(new File(path), keyId);
        mDb.execSQL("ATTACH DATABASE ? AS " + schema, new Object[]{path});
        if (create) mDb.execSQL("PRAGMA " + schema + ".application_id = " + keyId);
    }

    /**
     * sqlcipher_export(schema): copies main's schema and rows into the attached schema. Tables and
     * rows go first, then indexes, views and triggers, so no trigger fires on the copy. Like
     * SQLCipher's, it leaves user_version to the caller.
     */
    private void export(String schema) {
        ArrayList<String> tables = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        boolean sequence = false;
        try (Cursor cur = mDb.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL", null)) {
            while (cur.moveToNext()) {
                String name = cur.getString(1);
                if (name.equals("sqlite_sequence")) {
                    sequence = true;
                    continue;
                }
                if (name.startsWith("sqlite_")) continue;
                String sql = CREATE.matcher(cur.getString(2)).replaceFirst("$1" + schema + ".");
                if (cur.getString(0).equals("table")) {
                    mDb.execSQL(sql);
                    tables.add(name);
                } else {
                    others.add(sql);
                }
            }
        }
        for (String table : tables) {
            String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
            mDb.execSQL("INSERT INTO " + schema + "." + quoted + " SELECT * FROM main." + quoted);
        }
        if (sequence) {
            mDb.execSQL("DELETE FROM " + schema + ".sqlite_sequence");
            mDb.execSQL("INSERT INTO " + schema + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
        }
        for (String sql : others) mDb.execSQL(sql);
    }
}
