package com.taltaren.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import java.io.File;

/**
 * Checks an encrypted database file before a helper opens it. Nothing here writes or deletes a
 * file; the current SQLCipher format is the only one stored.
 */
public class EncryptedDatabaseUpgrade {

    private static final String TAG = "DB_UPGRADE";

    private static final String[] SIDECARS = {"-wal", "-shm", "-journal"};

    /**
     * True if the database file or one of its -wal, -shm or -journal files exists.
     */
    public static boolean hasExistingFiles(File dbFile) {
        if (dbFile.exists()) return true;
        for (String sidecar : SIDECARS) {
            if (new File(dbFile.getPath() + sidecar).exists()) return true;
        }
        return false;
    }

    /**
     * True when there is no file yet or when it opens and reads with the password; false on a
     * wrong password or an unreadable file. Call after System.loadLibrary("sqlcipher").
     */
    public static boolean ensureCurrentFormat(File dbFile, String password) {
        if (!dbFile.exists()) return true;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), password, null,
                SQLiteDatabase.OPEN_READONLY, null);
             Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master", null)) {
            return cursor.moveToFirst();
        } catch (SQLiteException e) {
            Log.e(TAG, "Cannot read " + dbFile.getName() + " with the given key", e);
            return false;
        }
    }
}
