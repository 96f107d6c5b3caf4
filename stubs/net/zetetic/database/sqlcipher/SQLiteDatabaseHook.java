/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android) SQLiteDatabaseHook. The app
 * only passes null where a hook is taken, so the stand-in declares the type alone.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
}
