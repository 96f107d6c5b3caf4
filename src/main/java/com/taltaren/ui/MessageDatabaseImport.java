/*
 * Imports an encrypted message database from a block-by-block Source into a temporary staging file
 * beside the target, verifies it, and renames it into place only while no existing history is
 * found. Staging paths in use are recorded in ACTIVE_STAGING under STAGING_LOCK; cleanupInactive
 * deletes leftover staging files and sidecars not in that set, and whenInactive runs caller work
 * only when no import for the same target is staging. Publishing is serialised on the class lock,
 * and the staging path is always unregistered and removed at the end.
 */
package com.taltaren.ui;

import android.database.Cursor;
import android.system.Os;
import android.system.OsConstants;

import com.taltaren.utils.CT;
import com.taltaren.utils.EncryptedDatabaseUpgrade;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class MessageDatabaseImport {
   private static final Object STAGING_LOCK = new Object();
   private static final Set<String> ACTIVE_STAGING = new HashSet<>();
   /**
    * The empty suffix is the staging file itself; the others are files SQLite may leave beside it.
    */
   private static final String[] SIDECARS = new String[] {"", "-wal", "-shm", "-journal"};
   
   private MessageDatabaseImport() {
   }
   
   public interface Source {
      byte[] read(long offset) throws Exception;
   }
   
   public interface Progress {
      boolean isCancelled();
      void received(long bytes);
      default void beforePublish() throws Exception {
      }
   }
   
   public interface IdleWork {
      void run() throws Exception;
   }

   /**
    * Holding STAGING_LOCK while the work runs stops prepareStaging from registering a new import
    * until it finishes; returns false, without running it, if any active staging path starts with
    * the target's import prefix.
    */
   public static boolean whenInactive(File current, IdleWork work) throws Exception {
      synchronized(STAGING_LOCK) {
         cleanupInactive(current);
         String root = new File(current.getParentFile(), current.getName() + ".import-").getAbsolutePath();
         for(String path : ACTIVE_STAGING) {
            if(path.startsWith(root)) return false;
         }
         work.run();
         return true;
      }
   }

   private static void cleanupInactive(File current) throws IOException {
      String prefix = current.getName() + ".import-";
      File[] files = current.getParentFile().listFiles();
      if(files == null) throw new IOException("Import directory unavailable");
      for(File file : files) {
         String name = file.getName();
         if(!name.startsWith(prefix)) continue;
         // E.g. for msgs.db, msgs.db.import-42.partial-wal has suffix -wal and staging name
         // msgs.db.import-42.partial; it is deleted unless that staging path is active. Names
         // whose .partial falls inside the prefix or whose suffix is not a known sidecar are left
         // alone.
         int marker = name.lastIndexOf(".partial");
         if(marker < prefix.length()) continue;
         String suffix = name.substring(marker + ".partial".length());
         boolean sidecar = false;
         for(String candidate : SIDECARS) if(candidate.equals(suffix)) sidecar = true;
         if(!sidecar) continue;
         File staging = new File(file.getParentFile(), name.substring(0, marker + ".partial".length()));
         if(!ACTIVE_STAGING.contains(staging.getAbsolutePath()) && file.isFile() && !file.delete())
            throw new IOException("Cannot remove interrupted import staging file");
      }
   }

   /**
    * Must run under STAGING_LOCK so cleanup and registration are atomic with respect to
    * whenInactive; the temp name matches the pattern cleanupInactive recognises.
    */
   private static File prepareStaging(File current) throws IOException {
      cleanupInactive(current);
      if(EncryptedDatabaseUpgrade.hasExistingFiles(current))
         throw new IOException("Existing history must not be replaced by an import");
      File staging = File.createTempFile(current.getName() + ".import-", ".partial", current.getParentFile());
      ACTIVE_STAGING.add(staging.getAbsolutePath());
      return staging;
   }

   public static void receive(File current, long size, String sourcePassword, Source source,
         Progress progress) throws Exception {
      if(size <= 0 || sourcePassword == null || sourcePassword.isEmpty())
         throw new IOException("Missing message database size or key");
      if(EncryptedDatabaseUpgrade.hasExistingFiles(current))
         throw new IOException("Existing history must not be replaced by an import");

      final File staging;
      synchronized(STAGING_LOCK) {
         staging = prepareStaging(current);
      }
      try {
         long offset = 0;
         try(FileOutputStream out = new FileOutputStream(staging)) {
            while(true) {
               // Cancellation is checked both before and after each read, since a read may block.
               if(progress.isCancelled()) throw new IOException("Import cancelled");
               byte[] response = source.read(offset);
               if(progress.isCancelled()) throw new IOException("Import cancelled");
               // 20-byte header: 8-byte magic at 0, block size at 16
               if(response == null || response.length < 20 ||
                     CT.getInt64(response, 0) != 7452723388158668642L) {
                  throw new IOException("Missing or invalid message database response");
               }
               int blockSize = CT.getInt32(response, 16);
               // Each block must exactly fill the response after the header and fit in the bytes
               // still expected. E.g. size 5000: blocks 4096 and 904, then an empty block at
               // offset 5000 ends the loop; an empty block at 4096 fails as incomplete.
               if(blockSize < 0 || blockSize != response.length - 20 ||
                     blockSize > size - offset)
                  throw new IOException("Invalid message database block size");
               if(blockSize == 0) {
                  if(offset != size) {
                     throw new IOException("Incomplete message database");
                  }
                  out.getFD().sync();
                  break;
               }
               out.write(response, 20, blockSize);
               offset += blockSize;
               progress.received(offset);
            }
         }
         if(!EncryptedDatabaseUpgrade.ensureCurrentFormat(staging, sourcePassword)) {
            throw new IOException("Cannot read imported encrypted database");
         }
         try(SQLiteDatabase db = SQLiteDatabase.openDatabase(staging.getPath(), sourcePassword,
               null, SQLiteDatabase.OPEN_READONLY, null)) {
            try(Cursor cursor = db.rawQuery("PRAGMA integrity_check", null)) {
               // Passes only when integrity_check yields exactly one row reading ok.
               if(!cursor.moveToFirst() || !"ok".equalsIgnoreCase(cursor.getString(0)) ||
                     cursor.moveToNext()) {
                  throw new IOException("Imported database integrity check failed");
               }
               try(Cursor tables = db.rawQuery(
                     "SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('chains','messages','settings')",
                     null)) {
                  // All three tables must exist, and nothing else is checked about them.
                  if(!tables.moveToFirst() || tables.getInt(0) != 3) {
                     throw new IOException("Imported database is not a message history");
                  }
               }
            }
         }
         // Syncs the staging file once more, after the verification open, before it is renamed.
         try(FileOutputStream out = new FileOutputStream(staging, true)) {
            out.getFD().sync();
         }

         synchronized(MessageDatabaseImport.class) {
            if(progress.isCancelled()) throw new IOException("Import cancelled");
            // The hook runs caller code, so cancellation and existing history are checked again
            // after it.
            if(EncryptedDatabaseUpgrade.hasExistingFiles(current))
               throw new IOException("History appeared while importing");
            progress.beforePublish();
            if(progress.isCancelled()) throw new IOException("Import cancelled");
            if(EncryptedDatabaseUpgrade.hasExistingFiles(current))
               throw new IOException("History appeared while publishing");
            Os.rename(staging.getPath(), current.getPath());
            // Fsyncing the parent directory makes the rename itself durable.
            FileDescriptor directory = Os.open(current.getParent(), OsConstants.O_RDONLY, 0);
            try {
               Os.fsync(directory);
            } finally {
               Os.close(directory);
            }
         }
      } finally {
         synchronized(STAGING_LOCK) {
            // After a successful rename the staging file no longer exists, so this mainly clears
            // sidecars or a failed import; unregistering lets cleanupInactive and whenInactive
            // treat the path as inactive.
            for(String sidecar : SIDECARS) {
               File file = new File(staging.getPath() + sidecar);
               file.delete();
            }
            ACTIVE_STAGING.remove(staging.getAbsolutePath());
         }
      }
   }
}
