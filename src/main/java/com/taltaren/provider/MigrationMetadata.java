/*
 * Moves an account's provider data between devices as a tag-length-value blob. export writes the
 * account number and message key, one field for each carried setting and one for each row of the
 * four account tables. decode reads that blob back strictly. It refuses unknown tags, repeated
 * number or key fields, device-only settings, unknown tables, leftover bytes and a number that
 * differs from the expected code. apply then empties those tables, merges the settings and inserts
 * the rows in a single transaction that it ends through finishTransaction. export expects the
 * caller to hold a transaction, while apply opens its own.
 */
package com.taltaren.provider;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * The account part of a migration: the provider database's settings, own key pairs, contacts,
 * peers' public info and capability proofs, plus the message database key, as a TLV bound to the
 * account's number. Settings that belong to the device (its password, auth key, PINs, import and
 * migration state, stored keys) stay behind.
 */
public final class MigrationMetadata {
  /**
   * Tag bytes; each field is a tag, a 4-byte length and the value. NUMBER and MESSAGE_KEY may
   * appear once each, while SETTING and ROW may appear any number of times.
   */
  private static final int NUMBER = 1;
  private static final int MESSAGE_KEY = 2;
  private static final int SETTING = 3;
  private static final int ROW = 4;
  /**
   * These tables are exported whole, emptied by apply, and are the only table names decode
   * accepts; because they are pasted into SQL, table names come only from this list.
   */
  private static final String[] TABLES = {"my_keys", "contacts", "pub_keys", "pub_capabilities"};
  /**
   * These settings are never exported and are refused on decode, as is any name starting with
   * "KEY_".
   */
  private static final Set<String> LOCAL_SETTINGS = new HashSet<>(Arrays.asList("crypt_id",
      "passwd_hash", "auth_private_key", "my_uuid", "pin_lock", "pin_destroy",
      "opt_local_migration", "opt_local_import_receiving"));

  public final String messageKey;
  private final List<String[]> settings;
  /**
   * Parallel to rows: rowTables.get(i) names the table that rows.get(i) goes into.
   */
  private final List<String> rowTables;
  private final List<ContentValues> rows;

  private MigrationMetadata(String messageKey, List<String[]> settings, List<String> rowTables,
      List<ContentValues> rows) {
    this.messageKey = messageKey;
    this.settings = settings;
    this.rowTables = rowTables;
    this.rows = rows;
  }

  /**
   * A null name is not carried: export skips it and decode refuses it.
   */
  private static boolean carried(String setting) {
    return setting != null && !LOCAL_SETTINGS.contains(setting) && !setting.startsWith("KEY_");
  }

  /** Reads inside the caller's transaction, so the export is one consistent state. */
  public static byte[] export(SQLiteDatabase db, String uuid, String messengerKey)
      throws Exception {
    ByteArrayOutputStream tlv = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(tlv);
    field(out, NUMBER, uuid.getBytes(StandardCharsets.UTF_8));
    field(out, MESSAGE_KEY, messengerKey.getBytes(StandardCharsets.UTF_8));
    // Each setting becomes one SETTING field whose value is two length-prefixed UTF-8 strings, the
    // name and then the value.
    try (Cursor cursor = db.rawQuery("SELECT setting, value FROM settings", null)) {
      while (cursor.moveToNext()) {
        if (!carried(cursor.getString(0))) continue;
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        DataOutputStream pair = new DataOutputStream(value);
        text(pair, cursor.getString(0));
        text(pair, cursor.getString(1));
        field(out, SETTING, value.toByteArray());
      }
    }
    for (String table : TABLES) {
      // SELECT * takes every column, so the export follows the source schema; apply checks these
      // names against the target's columns.
      try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
        while (cursor.moveToNext()) {
          ByteArrayOutputStream value = new ByteArrayOutputStream();
          DataOutputStream row = new DataOutputStream(value);
          text(row, table);
          // The count is followed, for each column, by its name, a type byte and a value whose
          // form depends on the type; a NULL has only its type byte.
          row.writeInt(cursor.getColumnCount());
          for (int i = 0; i < cursor.getColumnCount(); i++) {
            text(row, cursor.getColumnName(i));
            int type = cursor.getType(i);
            row.writeByte(type);
            // Example: an integer column "id" holding 7 takes 15 bytes: a 4-byte length and "id",
            // type byte 1, then an 8-byte long.
            if (type == Cursor.FIELD_TYPE_INTEGER) row.writeLong(cursor.getLong(i));
            else if (type == Cursor.FIELD_TYPE_FLOAT) row.writeDouble(cursor.getDouble(i));
            else if (type == Cursor.FIELD_TYPE_STRING) text(row, cursor.getString(i));
            else if (type == Cursor.FIELD_TYPE_BLOB) bytes(row, cursor.getBlob(i));
          }
          field(out, ROW, value.toByteArray());
        }
      }
    }
    // Flushes the DataOutputStream so that tlv holds every byte.
    out.flush();
    return tlv.toByteArray();
  }

  /**
   * Ends the caller's transaction. If ending it fails, the connection is closed, which rolls back
   * what is left, and the failure is rethrown; callers then see isOpen() false.
   */
  public static void finishTransaction(SQLiteDatabase db) {
    try {
      db.endTransaction();
    } catch (RuntimeException e) {
      // A failure to close is dropped so that the endTransaction exception is the one rethrown.
      try {
        db.close();
      } catch (RuntimeException ignored) {
      }
      throw e;
    }
  }

  /** Refuses malformed data and data exported for any number other than code. */
  public static MigrationMetadata decode(byte[] tlv, String code) throws Exception {
    // An empty code is refused, so the number check at the end cannot pass against an empty
    // number.
    if (tlv == null || code == null || code.isEmpty()) throw new IOException("No metadata");
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(tlv));
    String number = null;
    String messageKey = null;
    List<String[]> settings = new ArrayList<>();
    List<String> rowTables = new ArrayList<>();
    List<ContentValues> rows = new ArrayList<>();
    // available() is the exact count of bytes left, since the stream wraps a byte array.
    while (in.available() > 0) {
      int tag = in.readUnsignedByte();
      // Each value is cut out whole and parsed from its own stream, so a bad inner length cannot
      // read into the next field.
      DataInputStream value = new DataInputStream(new ByteArrayInputStream(bytes(in)));
      // A second NUMBER or MESSAGE_KEY falls through to the last branch and is refused.
      if (tag == NUMBER && number == null) {
        number = new String(value.readAllBytes(), StandardCharsets.UTF_8);
      } else if (tag == MESSAGE_KEY && messageKey == null) {
        messageKey = new String(value.readAllBytes(), StandardCharsets.UTF_8);
      } else if (tag == SETTING) {
        String name = text(value);
        // Matches export's filter, but here a device setting fails the whole decode instead of
        // being skipped.
        if (!carried(name)) throw new IOException("Device setting in metadata");
        settings.add(new String[] {name, text(value)});
      } else if (tag == ROW) {
        String table = text(value);
        if (!Arrays.asList(TABLES).contains(table)) throw new IOException("Unknown table");
        ContentValues row = new ContentValues();
        // A count of 0 or below gives an empty row.
        for (int i = value.readInt(); i > 0; i--) {
          String column = text(value);
          int type = value.readUnsignedByte();
          if (type == Cursor.FIELD_TYPE_NULL) row.putNull(column);
          else if (type == Cursor.FIELD_TYPE_INTEGER) row.put(column, value.readLong());
          else if (type == Cursor.FIELD_TYPE_FLOAT) row.put(column, value.readDouble());
          else if (type == Cursor.FIELD_TYPE_STRING) row.put(column, text(value));
          else if (type == Cursor.FIELD_TYPE_BLOB) row.put(column, bytes(value));
          else throw new IOException("Unknown value type");
        }
        rowTables.add(table);
        rows.add(row);
      } else {
        throw new IOException("Unknown or repeated metadata field");
      }
      // Each value must be read exactly; leftover bytes mean its inner lengths disagree with the
      // field length.
      if (value.available() > 0) throw new IOException("Trailing metadata bytes");
    }
    // Checked after the loop, so a missing NUMBER fails too.
    if (!code.equals(number)) throw new IOException("Metadata is for another number");
    if (messageKey == null || messageKey.isEmpty()) throw new IOException("No message key");
    return new MigrationMetadata(messageKey, settings, rowTables, rows);
  }

  /** Replaces the account tables and merges the settings, all in one transaction. */
  public void apply(SQLiteDatabase db) throws Exception {
    // apply's own transaction: the deletes and inserts are kept only if setTransactionSuccessful
    // is reached.
    db.beginTransaction();
    try {
      Map<String, Set<String>> columns = new HashMap<>();
      for (String table : TABLES) {
        Set<String> names = new HashSet<>();
        // Column names are read before the table is emptied, for the column check below.
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
          while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        columns.put(table, names);
        // Every listed table is emptied, even when the metadata has no rows for it.
        db.execSQL("DELETE FROM " + table);
      }
      for (String[] setting : settings) {
        // Delete then insert replaces a setting; settings absent from the metadata keep their
        // local values.
        db.execSQL("DELETE FROM settings WHERE setting = ?", new Object[] {setting[0]});
        db.execSQL("INSERT INTO settings (setting, value) VALUES(?, ?)", setting);
      }
      for (int i = 0; i < rows.size(); i++) {
        ContentValues row = rows.get(i);
        // Column names become SQL, so only the table's own columns are accepted.
        if (!columns.get(rowTables.get(i)).containsAll(row.keySet())) {
          // A row with any column the target table lacks aborts the whole apply and rolls back the
          // deletes.
          throw new IOException("Unknown column");
        }
        // insertOrThrow turns a constraint failure into an exception, which also rolls everything
        // back.
        db.insertOrThrow(rowTables.get(i), null, row);
      }
      db.setTransactionSuccessful();
    } finally {
      // Runs on every path, so the transaction is ended whether apply succeeds or throws.
      finishTransaction(db);
    }
  }

  private static void field(DataOutputStream out, int tag, byte[] value) throws IOException {
    out.writeByte(tag);
    bytes(out, value);
  }

  /**
   * Length-prefixed: a 4-byte big-endian length, then the bytes.
   */
  private static void bytes(DataOutputStream out, byte[] value) throws IOException {
    out.writeInt(value.length);
    out.write(value);
  }

  private static byte[] bytes(DataInputStream in) throws IOException {
    int length = in.readInt();
    // Bounding the length by what is left stops a corrupt length from allocating past the end of
    // the input.
    if (length < 0 || length > in.available()) throw new IOException("Invalid metadata length");
    byte[] value = new byte[length];
    in.readFully(value);
    return value;
  }

  private static void text(DataOutputStream out, String value) throws IOException {
    bytes(out, value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * new String replaces malformed UTF-8 instead of failing.
   */
  private static String text(DataInputStream in) throws IOException {
    return new String(bytes(in), StandardCharsets.UTF_8);
  }
}
