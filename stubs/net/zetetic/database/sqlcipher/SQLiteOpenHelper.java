/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android) SQLiteOpenHelper: opens the
 * password-keyed database of the SQLiteDatabase stand-in in the context's database directory and
 * runs onCreate/onUpgrade/onDowngrade/onOpen as the Android helper does.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteException;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context mContext;
    private final String mName;
    private final String mPassword;
    private final int mNewVersion;
    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
            int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
            SQLiteDatabaseHook databaseHook, boolean enableWriteAheadLogging) {
        // This stub keeps only the context, name, password and version; it ignores the cursor
        // factory, minimum supported version, error handler, hook and write-ahead-logging flag,
        // which SQLCipher for Android's helper applies when it opens the database.
        mContext = context;
        mName = name;
        mPassword = password;
        mNewVersion = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) return mDatabase;
        mDatabase = null;

        File file = mContext.getDatabasePath(mName);
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), mPassword, null,
                SQLiteDatabase.CREATE_IF_NECESSARY, null);
        try {
            int version = db.getVersion();
            if (version != mNewVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else if (version > mNewVersion) {
                        onDowngrade(db, version, mNewVersion);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        mDatabase = db;
        return db;
    }

    public synchronized void close() {
        if (mDatabase != null && mDatabase.isOpen()) mDatabase.close();
        mDatabase = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
