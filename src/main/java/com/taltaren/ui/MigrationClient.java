/*
 * Receives a migrated message history over a socket and hands it to a local sink. It opens a
 * protocol channel from the socket streams, the fingerprint and the code. It then asks for a
 * 12-byte manifest that gives the metadata size and the message size. Next it pulls the metadata
 * in offset-addressed chunks until an empty chunk arrives, and decodes it with the code. After
 * that it lets MessageDatabaseImport pull the message data through a chunk callback. The Sink gets
 * the metadata and key just before publishing, and then activate. The Observer gets progress in
 * thousandths and named checkpoints.
 */
package com.taltaren.ui;

import com.taltaren.provider.MigrationMetadata;
import com.taltaren.provider.MigrationProtocol;
import com.taltaren.utils.CT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class MigrationClient {
  public interface Sink {
    void saveKey(String key) throws Exception;
    boolean applyMetadata(byte[] metadataTlv) throws Exception;
    boolean activate(String expectedMessageKey) throws Exception;
  }

  public interface Observer {
    void progress(int metadata, int message);
    boolean cancelled();
    default void checkpoint(String name) throws Exception {}
  }

  private MigrationClient() {}
  /**
   * Request layout is a 4-byte command followed by an 8-byte offset. Here command 0 asks for the
   * manifest, 1 for metadata and 2 for message data.
   */
  private static byte[] request(int command, long offset) {
    return ByteBuffer.allocate(12).putInt(command).putLong(offset).array();
  }
  /**
   * Each reply must start with the requested offset as 8 bytes. A reply that is shorter than 8
   * bytes or echoes another offset is rejected. The rest is returned, and it is empty when the
   * sender has nothing past that offset.
   */
  private static byte[] chunk(MigrationProtocol.Channel channel, int command, long offset)
      throws Exception {
    channel.write(request(command, offset));
    byte[] raw = channel.read();
    if (raw.length < 8 || ByteBuffer.wrap(raw).getLong() != offset) {
      throw new IOException("Invalid migration chunk offset");
    }
    return Arrays.copyOfRange(raw, 8, raw.length);
  }

  public static void receive(Socket socket, String code, byte[] fingerprint,
      File history, Sink sink, Observer observer) throws Exception {
    byte[] metadata = null;
    try (MigrationProtocol.Channel channel = MigrationProtocol.connect(
        socket.getInputStream(), socket.getOutputStream(), fingerprint, code)) {
      if (observer.cancelled()) throw new IOException("Import cancelled");
      channel.write(request(0, 0));
      byte[] manifest = channel.read();
      if (manifest.length != 12) throw new IOException("Invalid migration manifest");
      ByteBuffer in = ByteBuffer.wrap(manifest);
      int metaSize = in.getInt();
      long messageSize = in.getLong();
      // The metadata is buffered whole in memory, so its declared size is capped at 64 MiB.
      if (metaSize <= 0 || metaSize > 64 * 1024 * 1024 || messageSize <= 0) {
        throw new IOException("Invalid migration sizes");
      }
      // The initial capacity is capped at 64 KiB so that a large declared size is not allocated
      // before any data arrives.
      ByteArrayOutputStream meta = new ByteArrayOutputStream(Math.min(metaSize, 64 * 1024));
      byte[] validatedMetadata;
      while (true) {
        if (observer.cancelled()) throw new IOException("Import cancelled");
        // The offset is the count of bytes gathered so far, so each request continues where the
        // previous chunk ended.
        byte[] part = chunk(channel, 1, meta.size());
        // Example: with metaSize 100 and 60 bytes held, a 50-byte part is rejected.
        if (part.length > metaSize - meta.size()) {
          throw new IOException("Metadata exceeds manifest");
        }
        if (part.length == 0) {
          if (meta.size() != metaSize) throw new IOException("Incomplete migration metadata");
          validatedMetadata = meta.toByteArray();
          break;
        }
        meta.write(part);
        // The multiplication uses long because 64 MiB times 1000 overflows an int. Example: 60 of
        // 100 bytes reports 600.
        observer.progress((int)(meta.size() * 1000L / metaSize), 0);
      }
      // Set only once the metadata is complete, so the finally block zeroes this array.
      metadata = validatedMetadata;
      MigrationMetadata parsed = MigrationMetadata.decode(validatedMetadata, code);
      observer.checkpoint("metadata-validated");
      // The import asks for each message offset through this callback. Every returned part is
      // wrapped in a 20-byte frame.
      MessageDatabaseImport.receive(history, messageSize, parsed.messageKey,
          offset -> {
            byte[] part = chunk(channel, 2, offset);
            // 20-byte frame header: fixed marker, then the payload length at offset 16
            byte[] frame = new byte[20 + part.length];
            CT.setInt64(frame, 0, 7452723388158668642L);
            CT.setInt32(frame, 16, part.length);
            System.arraycopy(part, 0, frame, 20, part.length);
            return frame;
          },
          new MessageDatabaseImport.Progress() {
            @Override public boolean isCancelled() { return observer.cancelled(); }
            @Override public void received(long bytes) {
              // Example: 250 of 1000 message bytes reports 250 as the second value.
              observer.progress(1000, (int)(bytes * 1000.0 / messageSize));
            }
            @Override public void beforePublish() throws Exception {
              // Runs before the import publishes the history. A failed metadata save aborts the
              // import before the key is stored.
              if (!sink.applyMetadata(validatedMetadata)) {
                throw new IOException("Cannot save migration metadata");
              }
              sink.saveKey(parsed.messageKey);
              observer.checkpoint("ready-to-publish");
            }
          });
      observer.checkpoint("published");
      // Activation is checked against the key that was decoded from the metadata.
      if (!sink.activate(parsed.messageKey)) {
        throw new IOException("Imported history could not be activated");
      }
      observer.progress(1000, 1000);
      observer.checkpoint("finished");
    } finally {
      if (metadata != null) Arrays.fill(metadata, (byte)0);
    }
  }
}
