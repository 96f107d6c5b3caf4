/*
 * Sets up an authenticated, encrypted frame channel between two peers that share a 32-byte key and
 * a number string. connect and accept run mirrored halves of one handshake: the connecting side
 * sends a fixed hello and its nonce, the accepting side answers with its own nonce and an HMAC
 * proof, and the connecting side checks that proof before sending its own. derive turns the key,
 * the number and both nonces into one confirmation key and two direction keys. The returned
 * Channel seals each frame with AES-GCM under a counter that both ends advance in step. One end
 * must call connect and the other accept on the same stream pair.
 */
package com.taltaren.provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Channel between the two phones of a migration. Both sides hold the 32-byte auth key and the
 * account's number: the handshake mixes fresh nonces from both sides with them (HKDF-SHA256),
 * each side proves the derived key before any data flows, and every frame is AES-GCM sealed with
 * a per-direction key and counter. A peer without the same key and number is refused.
 */
public final class MigrationProtocol {
  /** Largest sealed frame; server chunks stay well below it. */
  public static final int MAX_FRAME = 1024 * 1024 + 16;
  /**
   * Only accept checks these bytes, so a stream that starts with anything else is refused before
   * any key work.
   */
  private static final byte[] HELLO = "TMP2".getBytes(StandardCharsets.US_ASCII);
  private static final int NONCE = 32;
  /**
   * This is the length of an HMAC-SHA256 proof, not of the GCM tag, which is 16 bytes.
   */
  private static final int TAG = 32;

  private MigrationProtocol() {}

  public static final class Channel implements AutoCloseable {
    private final DataInputStream in;
    private final DataOutputStream out;
    private final SecretKeySpec sendKey;
    private final SecretKeySpec receiveKey;
    /**
     * These hold the next frame number in each direction and start at zero on every new channel,
     * so both ends must write and read frames in matching order for the counters to agree.
     */
    private long sent;
    private long received;

    private Channel(InputStream in, OutputStream out, byte[] sendKey, byte[] receiveKey) {
      this.in = new DataInputStream(in);
      this.out = new DataOutputStream(out);
      this.sendKey = new SecretKeySpec(sendKey, "AES");
      this.receiveKey = new SecretKeySpec(receiveKey, "AES");
    }

    public synchronized void write(byte[] data) throws Exception {
      // GCM appends a 16-byte tag, so a payload of at most MAX_FRAME - 16 seals to at most
      // MAX_FRAME, the same bound that read enforces.
      if (data.length > MAX_FRAME - 16) throw new IOException("Migration frame too large");
      byte[] sealed = cipher(Cipher.ENCRYPT_MODE, sendKey, sent++).doFinal(data);
      out.writeInt(sealed.length);
      out.write(sealed);
      out.flush();
    }

    /** Counters make a dropped, replayed or reordered frame fail authentication. */
    public synchronized byte[] read() throws Exception {
      int length = in.readInt();
      // Fewer than 16 bytes cannot hold even the tag, and the upper bound stops a corrupt length
      // prefix from forcing a huge allocation.
      if (length < 16 || length > MAX_FRAME) throw new IOException("Invalid migration frame");
      byte[] sealed = new byte[length];
      in.readFully(sealed);
      try {
        // A failed tag check is rethrown as IOException, so callers handle it like a broken
        // stream.
        return cipher(Cipher.DECRYPT_MODE, receiveKey, received++).doFinal(sealed);
      } catch (GeneralSecurityException e) {
        throw new IOException("Migration frame rejected", e);
      }
    }

    @Override public void close() throws IOException {
      try {
        in.close();
      } finally {
        out.close();
      }
    }

    /**
     * A new Cipher is made for every frame, with a 12-byte IV of four zero bytes followed by the
     * big-endian counter; counter 5 gives eleven zero bytes and then 05. Because each direction
     * has its own key, both sides can start at counter 0 without sharing a key and IV pair.
     */
    private static Cipher cipher(int mode, SecretKeySpec key, long counter) throws Exception {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, key, new GCMParameterSpec(128,
          ByteBuffer.allocate(12).putInt(0).putLong(counter).array()));
      return cipher;
    }
  }

  /** New phone: sends its nonce, checks the old phone's proof, then proves its own key. */
  public static Channel connect(InputStream in, OutputStream out, byte[] psk, String code)
      throws Exception {
    // Bad input is rejected before any byte is written to or read from the streams.
    check(psk, code);
    DataInputStream input = new DataInputStream(in);
    DataOutputStream output = new DataOutputStream(out);
    byte[] clientNonce = random();
    output.write(HELLO);
    output.write(clientNonce);
    output.flush();
    byte[] serverNonce = new byte[NONCE];
    byte[] serverProof = new byte[TAG];
    input.readFully(serverNonce);
    input.readFully(serverProof);
    byte[][] keys = derive(psk, code, clientNonce, serverNonce);
    try {
      // The comparison takes constant time, and this side sends its own proof only after the check
      // passes, so a peer without the key never receives one.
      if (!MessageDigest.isEqual(serverProof, hmac(keys[0], "server", clientNonce, serverNonce))) {
        throw new IOException("Migration peer refused");
      }
      output.write(hmac(keys[0], "client", clientNonce, serverNonce));
      output.flush();
      // Here keys[1] sends and keys[2] receives; accept swaps them, so each side's sending key is
      // the other side's receiving key.
      return new Channel(in, out, keys[1], keys[2]);
    } finally {
      // Only the confirmation key is cleared here; the direction keys stay in use inside the
      // Channel.
      Arrays.fill(keys[0], (byte) 0);
    }
  }

  /** Old phone: answers a hello and serves only a peer that proves the same key and number. */
  public static Channel accept(InputStream in, OutputStream out, byte[] psk, String code)
      throws Exception {
    check(psk, code);
    DataInputStream input = new DataInputStream(in);
    DataOutputStream output = new DataOutputStream(out);
    byte[] hello = new byte[HELLO.length];
    byte[] clientNonce = new byte[NONCE];
    input.readFully(hello);
    // A wrong or short hello ends the exchange before a nonce is read or a key derived.
    if (!Arrays.equals(hello, HELLO)) throw new IOException("Not a migration request");
    input.readFully(clientNonce);
    // A fresh nonce per session makes the derived keys differ on every connection, even with the
    // same key and number.
    byte[] serverNonce = random();
    byte[][] keys = derive(psk, code, clientNonce, serverNonce);
    try {
      output.write(serverNonce);
      // The accepting side proves first, then waits for the peer's proof before it returns a
      // Channel.
      output.write(hmac(keys[0], "server", clientNonce, serverNonce));
      output.flush();
      byte[] clientProof = new byte[TAG];
      input.readFully(clientProof);
      if (!MessageDigest.isEqual(clientProof, hmac(keys[0], "client", clientNonce, serverNonce))) {
        throw new IOException("Migration peer refused");
      }
      // The key order is mirrored from connect: keys[2] sends and keys[1] receives.
      return new Channel(in, out, keys[2], keys[1]);
    } finally {
      Arrays.fill(keys[0], (byte) 0);
    }
  }

  private static void check(byte[] psk, String code) throws IOException {
    if (psk == null || psk.length != 32 || code == null || code.isEmpty()) {
      throw new IOException("Migration key or number unavailable");
    }
  }

  private static byte[] random() {
    byte[] nonce = new byte[NONCE];
    new SecureRandom().nextBytes(nonce);
    return nonce;
  }

  /** HKDF-SHA256 (RFC 5869): salt = both nonces, info = label and number; confirm, c2s, s2c. */
  private static byte[][] derive(byte[] psk, String code, byte[] clientNonce, byte[] serverNonce)
      throws Exception {
    // This is the extract step: HMAC keyed by clientNonce followed by serverNonce, taken over psk,
    // gives a 32-byte pseudorandom key.
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(concat(clientNonce, serverNonce), "HmacSHA256"));
    byte[] prk = mac.doFinal(psk);
    byte[] info = ("taltaren migration v2\0" + code).getBytes(StandardCharsets.UTF_8);
    mac.init(new SecretKeySpec(prk, "HmacSHA256"));
    byte[][] keys = new byte[3][];
    byte[] previous = new byte[0];
    // This is the expand step: block i is HMAC(prk, previous block, info, byte i+1), so keys[0..2]
    // are chained 32-byte blocks. The number inside info makes peers with different numbers derive
    // different keys.
    for (int i = 0; i < 3; i++) {
      mac.update(previous);
      mac.update(info);
      mac.update((byte) (i + 1));
      keys[i] = previous = mac.doFinal();
    }
    // The intermediate key is wiped once all three blocks exist.
    Arrays.fill(prk, (byte) 0);
    return keys;
  }

  private static byte[] hmac(byte[] key, String role, byte[] clientNonce, byte[] serverNonce)
      throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    // The role label goes in first, so server and client proofs over the same nonces differ and
    // one cannot be sent back as the other.
    mac.update(role.getBytes(StandardCharsets.US_ASCII));
    mac.update(clientNonce);
    return mac.doFinal(serverNonce);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] joined = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, joined, a.length, b.length);
    return joined;
  }
}
