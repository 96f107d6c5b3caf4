/*
 * Validates a little-endian, length-prefixed profile record tied to a 44-character identity
 * string, and can append a signed capability block to one. parse reads the fields in a fixed order
 * through Reader and checks the embedded RSA key and ECDSA signatures with the Der subclass. Any
 * bytes left after the server fields are taken as the capability block, and its digest is passed
 * to a caller-supplied Verifier. appendSignedTail first runs parse without a verifier, then signs
 * and frames the same digest so that parse accepts the result. Every rejection is an
 * IllegalArgumentException built by invalid.
 */
package com.taltaren.provider;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

// Parses public info with its optional signed capability extension and builds
// that extension.
public final class PublicInfoCapabilities {
  public static final int FILE_CONTENT_TYPE = 0x10;
  /**
   * Checked on the raw info before any parsing; unwrapSigned allows 88 more bytes, which is two
   * 4-byte length fields plus an 80-byte signature.
   */
  public static final int MAX_PUBLIC_INFO_BYTES = 2_097_152;
  public static final int MAX_PAYLOAD_BYTES = 1_047_467;
  private static final byte[] MAGIC = {'B', 'Q', 'C', '1'};
  /**
   * Hashed first by digest, trailing NUL included, so signer and verifier must feed these exact
   * bytes.
   */
  private static final byte[] DOMAIN =
      "taltaren.capabilities.v1\0".getBytes(StandardCharsets.US_ASCII);
  /**
   * A character's index here is its digit value for the XOR checksum, and '-' takes the place of
   * the standard Base64 '/'.
   */
  private static final String ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";

  /**
   * parse passes a 32-byte SHA-256 digest, but unwrapSigned passes the raw info bytes; returning
   * false rejects the input.
   */
  public interface Verifier {
    boolean verify(String identity, byte[] messageDigest, byte[] signature);
  }

  /**
   * The result must be a DER ECDSA signature of at most 80 bytes, or appendSignedTail throws.
   */
  public interface Signer {
    byte[] sign(byte[] messageDigest);
  }

  /**
   * The byte-array accessors return clones, so callers cannot change the stored arrays.
   * serverAddress stays null and serverPort 0 without server fields, filePayloadLimit stays 0
   * unless an entry with id 0x10 and version 1 is present, and proofDigest stays null without a
   * proof.
   */
  public static final class Parsed {
    public final int timestamp;
    private final byte[] key;
    public final String name;
    private final byte[] picture;
    public final String serverAddress;
    public final int serverPort;
    public final boolean hasServer;
    public final boolean hasProof;
    public final int filePayloadLimit;
    private final byte[] proofDigest;

    private Parsed(
        int timestamp,
        byte[] key,
        String name,
        byte[] picture,
        String serverAddress,
        int serverPort,
        boolean hasServer,
        boolean hasProof,
        int filePayloadLimit,
        byte[] proofDigest) {
      this.timestamp = timestamp;
      this.key = key;
      this.name = name;
      this.picture = picture;
      this.serverAddress = serverAddress;
      this.serverPort = serverPort;
      this.hasServer = hasServer;
      this.hasProof = hasProof;
      this.filePayloadLimit = filePayloadLimit;
      this.proofDigest = proofDigest;
    }

    public byte[] publicKey() {
      return key.clone();
    }

    public byte[] avatar() {
      return picture.clone();
    }

    public byte[] proofDigest() {
      return proofDigest == null ? null : proofDigest.clone();
    }
  }

  private PublicInfoCapabilities() {}

  /**
   * 43 Base64 characters carry 32 bytes, and a checksum character makes the XOR of all 44 digit
   * values zero. For example, if the first 43 digits XOR to 5, the last character must be 'F'.
   */
  public static byte[] decodeIdentity(String value) {
    if (value == null || value.length() != 44) {
      throw invalid("identity length");
    }
    int parity = 0;
    for (int index = 0; index < value.length(); index++) {
      int digit = ALPHABET.indexOf(value.charAt(index));
      if (digit < 0) {
        throw invalid("identity alphabet");
      }
      parity ^= digit;
    }
    if (parity != 0) {
      throw invalid("identity checksum");
    }
    // The last character is the checksum. Restore the Base64 padding only
    // inside this parser, then demand exact canonical Base64 bits.
    String standard = value.substring(0, 43).replace('-', '/') + "=";
    byte[] decoded = Base64.decode(standard, Base64.NO_WRAP);
    // Re-encoding and comparing rejects strings whose last data character has nonzero low bits,
    // which the decoder would silently drop.
    String canonical = Base64.encodeToString(decoded, Base64.NO_WRAP).replace('/', '-');
    if (decoded.length != 32 || !canonical.substring(0, 43).equals(value.substring(0, 43))) {
      throw invalid("noncanonical identity");
    }
    return decoded;
  }

  /**
   * Hashes DOMAIN, the 32 identity bytes, prefix and tail in that order; an invalid identity
   * throws here before any hashing result is returned.
   */
  public static byte[] digest(String identity, byte[] prefix, byte[] tail) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(DOMAIN);
      digest.update(decodeIdentity(identity));
      digest.update(prefix);
      digest.update(tail);
      return digest.digest();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  public static Parsed parse(String identity, byte[] info, Verifier verifier) {
    decodeIdentity(identity);
    if (info == null || info.length > MAX_PUBLIC_INFO_BYTES) {
      throw invalid("public info length");
    }
    Reader reader = new Reader(info);
    // Values of 2^31 and above turn negative in the int cast, so the check below rejects them
    // together with zero.
    int timestamp = (int) reader.u32();
    if (timestamp <= 0) {
      throw invalid("timestamp");
    }
    byte[] key = reader.block(8192);
    validateRsaKey(key);
    String name = utf8(reader.block(4096));
    byte[] picture = reader.block(1_048_576);
    // Server fields exist only if bytes remain after the picture; once started, both address and
    // port are required.
    boolean hasServer = reader.remaining() != 0;
    String serverAddress = null;
    int serverPort = 0;
    if (hasServer) {
      serverAddress = utf8(reader.block(256));
      long port = reader.u32();
      if (port > 65_535) {
        throw invalid("server port");
      }
      serverPort = (int) port;
      for (int index = 0; index < serverAddress.length(); index++) {
        char value = serverAddress.charAt(index);
        // Rejects control characters, space and DEL; characters above 0x7f pass.
        if (value <= 0x20 || value == 0x7f) {
          throw invalid("server address");
        }
      }
    }
    boolean hasProof = reader.remaining() != 0;
    int filePayloadLimit = 0;
    byte[] proofDigest = null;
    if (hasProof) {
      // Every byte before the block's length field, which equals the whole info that
      // appendSignedTail received.
      byte[] prefix = Arrays.copyOf(info, reader.offset);
      // Magic, version, count, up to 16 entries and a length-prefixed signature.
      byte[] block = reader.block(288);
      Reader extension = new Reader(block);
      byte[] magic = extension.take(4);
      if (!Arrays.equals(magic, MAGIC) || extension.u32() != 1) {
        throw invalid("capability version");
      }
      long count = extension.u32();
      if (count > 16) {
        throw invalid("capability count");
      }
      HashSet<Long> identifiers = new HashSet<>();
      for (int index = 0; index < count; index++) {
        long id = extension.u32();
        long version = extension.u32();
        long limit = extension.u32();
        // Ids up to 255 are accepted but only id 0x10 at version 1 sets the limit; a repeated id
        // fails because HashSet.add returns false.
        if (id > 255 || version == 0 || !identifiers.add(id)
            || limit < 59 || limit > MAX_PAYLOAD_BYTES) {
          throw invalid("capability entry");
        }
        if (id == FILE_CONTENT_TYPE && version == 1) {
          filePayloadLimit = (int) limit;
        }
      }
      // Everything before the signature length field, matching tailBytes in appendSignedTail.
      byte[] tail = Arrays.copyOf(block, extension.offset);
      byte[] signature = extension.block(80);
      validateEcdsaSignature(signature);
      extension.end();
      proofDigest = digest(identity, prefix, tail);
      // With a null verifier, any info carrying a capability block is rejected.
      if (verifier == null || !verifier.verify(identity, proofDigest, signature)) {
        throw invalid("capability proof");
      }
    }
    // Fails if bytes follow the capability block.
    reader.end();
    return new Parsed(timestamp, key, name, picture, serverAddress, serverPort,
        hasServer, hasProof, filePayloadLimit, proofDigest);
  }

  public static byte[] appendSignedTail(String identity, byte[] info, boolean files,
      Signer signer) {
    Parsed parsed = parse(identity, info, null);
    if (!parsed.hasServer || parsed.hasProof || signer == null) {
      throw invalid("capability prefix");
    }
    ByteArrayOutputStream tail = new ByteArrayOutputStream();
    write(tail, MAGIC);
    u32(tail, 1);
    // The entry count is 1 or 0; only the file entry is ever written.
    u32(tail, files ? 1 : 0);
    if (files) {
      u32(tail, FILE_CONTENT_TYPE);
      u32(tail, 1);
      u32(tail, MAX_PAYLOAD_BYTES);
    }
    byte[] tailBytes = tail.toByteArray();
    byte[] signature = signer.sign(digest(identity, info, tailBytes));
    if (signature == null || signature.length > 80) {
      throw invalid("capability signer");
    }
    validateEcdsaSignature(signature);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(output, info);
    // With files set, the tail is 24 bytes, so a 70-byte signature gives a block length of 24 + 4
    // + 70 = 98.
    u32(output, tailBytes.length + 4 + signature.length);
    write(output, tailBytes);
    u32(output, signature.length);
    write(output, signature);
    return output.toByteArray();
  }

  // Reads a length-prefixed signature followed by the public info and verifies
  // the signature over the raw info.
  public static byte[] unwrapSigned(String identity, byte[] signedInfo, Verifier verifier) {
    // The outer length check runs before any parsing.
    if (signedInfo == null || signedInfo.length > MAX_PUBLIC_INFO_BYTES + 88) {
      throw invalid("signed info length");
    }
    Reader reader = new Reader(signedInfo);
    byte[] signature = reader.block(80);
    byte[] info = reader.block(MAX_PUBLIC_INFO_BYTES);
    reader.end();
    validateEcdsaSignature(signature);
    decodeIdentity(identity);
    // Here the verifier gets the raw info, not a digest, and no capability fields are parsed.
    if (verifier == null || !verifier.verify(identity, info, signature)) {
      throw invalid("legacy identity proof");
    }
    return info;
  }

  /**
   * Requires a DER SEQUENCE of two INTEGERs: a modulus of at most 1025 bytes and an exponent of at
   * most 9 bytes. The modulus must be exactly 4096 bits and odd, and the exponent odd and at least
   * 3.
   */
  private static void validateRsaKey(byte[] encoded) {
    Der envelope = new Der(encoded);
    Der sequence = envelope.sequence();
    byte[] modulusBytes = sequence.integer(1025);
    byte[] exponentBytes = sequence.integer(9);
    sequence.end();
    envelope.end();
    BigInteger modulus = new BigInteger(1, modulusBytes);
    BigInteger exponent = new BigInteger(1, exponentBytes);
    if (modulus.bitLength() != 4096 || !modulus.testBit(0)
        || exponent.compareTo(BigInteger.valueOf(3)) < 0
        || !exponent.testBit(0)) {
      throw invalid("RSA public key");
    }
  }

  private static void validateEcdsaSignature(byte[] encoded) {
    // Accepts only a DER SEQUENCE of two INTEGERs of at most 33 bytes each; the values themselves
    // are not checked.
    if (encoded.length < 8 || encoded.length > 80) {
      throw invalid("ECDSA signature length");
    }
    Der envelope = new Der(encoded);
    Der signature = envelope.sequence();
    signature.integer(33);
    signature.integer(33);
    signature.end();
    envelope.end();
  }

  private static String utf8(byte[] encoded) {
    try {
      // Malformed or unmappable bytes throw instead of being replaced with substitute characters.
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(encoded))
          .toString();
    } catch (CharacterCodingException error) {
      throw invalid("UTF-8");
    }
  }

  private static IllegalArgumentException invalid(String message) {
    return new IllegalArgumentException("Invalid public info: " + message);
  }

  private static void write(ByteArrayOutputStream output, byte[] value) {
    output.write(value, 0, value.length);
  }

  /**
   * Writes little-endian, low byte first, matching Reader.u32; write(int) keeps only the low 8
   * bits of each shift.
   */
  private static void u32(ByteArrayOutputStream output, int value) {
    output.write(value);
    output.write(value >>> 8);
    output.write(value >>> 16);
    output.write(value >>> 24);
  }

  /**
   * A forward-only cursor; every successful read advances offset, and any overrun throws.
   */
  private static class Reader {
    final byte[] data;
    int offset;

    Reader(byte[] data) {
      this.data = data;
    }

    int remaining() {
      return data.length - offset;
    }

    byte[] take(int count) {
      if (count < 0 || count > remaining()) {
        throw invalid("truncated field");
      }
      byte[] result = Arrays.copyOfRange(data, offset, offset + count);
      offset += count;
      return result;
    }

    long u32() {
      if (remaining() < 4) {
        throw invalid("truncated integer");
      }
      // Masking with 0xffL stops sign extension, so the result lies in 0 to 2^32 - 1.
      long value = (data[offset] & 0xffL)
          | ((data[offset + 1] & 0xffL) << 8)
          | ((data[offset + 2] & 0xffL) << 16)
          | ((data[offset + 3] & 0xffL) << 24);
      offset += 4;
      return value;
    }

    byte[] block(int maximum) {
      long count = u32();
      // The comparison happens on the long, so a huge length cannot wrap negative in the int cast
      // below.
      if (count > maximum) {
        throw invalid("field length");
      }
      return take((int) count);
    }

    void end() {
      if (remaining() != 0) {
        throw invalid("trailing bytes");
      }
    }
  }

  private static final class Der extends Reader {
    Der(byte[] data) {
      super(data);
    }

    byte[] value(int expected, int maximum) {
      // Takes one tag byte, then a short-form length or a one- or two-byte long form. A leading
      // zero length byte or a long form under 0x80 is rejected, so 0x81 0x7f fails while 0x82 0x02
      // 0x01 gives 513.
      if (remaining() < 2 || (data[offset++] & 0xff) != expected) {
        throw invalid("DER tag");
      }
      int first = data[offset++] & 0xff;
      int length;
      if (first < 0x80) {
        length = first;
      } else {
        int count = first & 0x7f;
        if (count == 0 || count > 2 || count > remaining() || data[offset] == 0) {
          throw invalid("DER length");
        }
        length = 0;
        for (int index = 0; index < count; index++) {
          length = (length << 8) | (data[offset++] & 0xff);
        }
        if (length < 0x80) {
          throw invalid("DER nonminimal length");
        }
      }
      if (length > maximum) {
        throw invalid("DER size");
      }
      return take(length);
    }

    Der sequence() {
      return new Der(value(0x30, 8192));
    }

    byte[] integer(int maximum) {
      byte[] value = value(0x02, maximum);
      // Rejects empty and negative integers and redundant leading zeros: 00 7f and a lone 00 fail,
      // while 00 80 passes.
      if (value.length == 0 || (value[0] & 0x80) != 0
          || (value[0] == 0 && (value.length == 1 || (value[1] & 0x80) == 0))) {
        throw invalid("DER integer");
      }
      return value;
    }
  }
}
