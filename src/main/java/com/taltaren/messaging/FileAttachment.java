/*
 * Builds and checks the byte container for file messages. encode lays out the magic, name, mime,
 * data and a trailing CRC32 in one ByteBuffer, and read buffers an InputStream under the same size
 * bound before handing the bytes to encode. parse walks the same layout back, checking the CRC
 * before it trusts any length field. It returns a Parsed that points into the caller's array
 * instead of copying the data. check is shared by encode, read and parse, so names and MIME types
 * meet the same rules when written and when read, and mimeFromProvider turns a provider's type
 * into one that check accepts.
 */
package com.taltaren.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * The container carried by type-16 (generic file) messages:
 * "TFA1", name length (2 bytes) and UTF-8 name, mime length (1 byte) and ASCII mime, data length
 * (4 bytes) and data, then the CRC32 of everything before it. Integers are big-endian. A whole
 * container is at most MAX_SIZE bytes.
 */
public final class FileAttachment {

    /**
     * Cap on a whole container, magic and CRC included; encode and read use the smaller of this
     * and the caller's limit, and parse refuses larger bodies.
     */
    private static final int MAX_SIZE = 1047467;

    private static final byte[] MAGIC = {'T', 'F', 'A', '1'};
    private static final int MAX_NAME = 255;
    private static final int MAX_MIME = 127;
    private static final String DEFAULT_MIME = "application/octet-stream";
    /**
     * A bare type/subtype: each half starts with a letter or digit, then holds only letters,
     * digits and the listed punctuation, so spaces, parameters and non-ASCII characters are
     * refused.
     */
    private static final Pattern MIME = Pattern.compile(
            "[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]*/[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]*");

    private FileAttachment() {
    }

    /**
     * name and mime have passed check; the data stays in the parsed array at mOffset, so that
     * array must not change while this object is in use.
     */
    public static final class Parsed {
        public final String name;
        public final String mime;
        public final int size;
        private final byte[] mBody;
        private final int mOffset;

        private Parsed(String name, String mime, byte[] body, int offset, int size) {
            this.name = name;
            this.mime = mime;
            this.size = size;
            mBody = body;
            mOffset = offset;
        }

        /**
         * Writes the file's bytes.
         */
        public void writeTo(OutputStream out) throws IOException {
            out.write(mBody, mOffset, size);
        }
    }

    /**
     * A MIME type as a content provider reports it, without parameters, or application/octet-stream
     * when it is missing or malformed.
     */
    public static String mimeFromProvider(String providerType) {
        if (providerType == null) return DEFAULT_MIME;
        int params = providerType.indexOf(';');
        // Parameters are cut at the first ';', then the rest is trimmed and lowercased:
        // "Text/Plain; charset=utf-8" becomes "text/plain".
        String mime = (params >= 0 ? providerType.substring(0, params) : providerType).trim().toLowerCase(Locale.ROOT);
        return validMime(mime) ? mime : DEFAULT_MIME;
    }

    /**
     * The bytes a container adds to the file's own.
     */
    public static int overhead(String name, String mime) {
        // 4 magic + 2 name length + name bytes + 1 mime length + mime + 4 data length + 4 CRC.
        // mime.length() equals its byte count because validMime admits only ASCII. For "a.txt" and
        // "text/plain" this is 4+2+5+1+10+4+4 = 30.
        return MAGIC.length + 2 + name.getBytes(StandardCharsets.UTF_8).length + 1 + mime.length() + 4 + 4;
    }

    /**
     * Reads the whole stream into a container of at most limit bytes.
     */
    public static byte[] read(String name, String mime, InputStream in, int limit) throws IOException {
        check(name, mime);
        // Room left for data: with a limit of 1000 and an overhead of 30, at most 970 bytes are
        // accepted.
        int max = Math.min(limit, MAX_SIZE) - overhead(name, mime);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            // Checked before each write, so buffering stops at the first chunk that would pass the
            // bound; the stream is left open.
            if (data.size() + n > max) throw new IllegalArgumentException("File too large");
            data.write(chunk, 0, n);
        }
        return encode(name, mime, data.toByteArray(), limit);
    }

    public static byte[] encode(String name, String mime, byte[] data, int limit) {
        check(name, mime);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int total = overhead(name, mime) + data.length;
        // Same bound as read, so a direct caller meets the same refusal.
        if (total > Math.min(limit, MAX_SIZE)) throw new IllegalArgumentException("File too large");

        ByteBuffer out = ByteBuffer.allocate(total);
        out.put(MAGIC);
        // The short cast keeps every value because check limits the name to 255 bytes; likewise
        // the one-byte mime length holds any value up to 127.
        out.putShort((short) nameBytes.length).put(nameBytes);
        out.put((byte) mime.length()).put(mime.getBytes(StandardCharsets.US_ASCII));
        out.putInt(data.length).put(data);
        // The CRC covers every byte written so far, since the backing array is filled up to total
        // - 4 at this point.
        out.putInt((int) crc(out.array(), total - 4));
        return out.array();
    }

    /**
     * Throws IllegalArgumentException on anything but a whole, undamaged container.
     */
    public static Parsed parse(byte[] body) {
        // overhead("", "") is 15, the frame with an empty name, mime and data; a body shorter than
        // that cannot hold the fixed fields.
        if (body == null || body.length < overhead("", "") || body.length > MAX_SIZE)
            throw new IllegalArgumentException("Bad file container size");
        ByteBuffer in = ByteBuffer.wrap(body);
        byte[] magic = new byte[MAGIC.length];
        in.get(magic);
        if (!Arrays.equals(magic, MAGIC)) throw new IllegalArgumentException("Not a file container");
        // The absolute getInt leaves the position just after the magic; checking the CRC first
        // means the length fields below are read only from undamaged bytes.
        if (in.getInt(body.length - 4) != (int) crc(body, body.length - 4))
            throw new IllegalArgumentException("Damaged file container");

        // end marks where the CRC starts; each length below is bounded by it, so no field can
        // reach into the CRC.
        int end = body.length - 4;
        int nameLength = in.getShort() & 0xFFFF;
        if (nameLength > end - in.position()) throw new IllegalArgumentException("Bad name length");
        String name;
        try {
            // A decoder from newDecoder reports bad UTF-8 instead of replacing it, so a malformed
            // name is refused.
            CharBuffer chars = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body, in.position(), nameLength));
            name = chars.toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Bad file name", e);
        }
        in.position(in.position() + nameLength);
        // At least the mime length byte must remain.
        if (in.position() >= end) throw new IllegalArgumentException("Bad container");
        int mimeLength = in.get() & 0xFF;
        if (mimeLength > end - in.position()) throw new IllegalArgumentException("Bad mime length");
        // Non-ASCII bytes decode to replacement characters, which the check below rejects.
        String mime = new String(body, in.position(), mimeLength, StandardCharsets.US_ASCII);
        in.position(in.position() + mimeLength);
        check(name, mime);
        if (end - in.position() < 4) throw new IllegalArgumentException("Bad container");
        int size = in.getInt();
        // The data must run exactly up to the CRC: a 40-byte body whose data starts at offset 28
        // needs size 8 (40 - 4 - 28).
        if (size != end - in.position()) throw new IllegalArgumentException("Bad data length");
        return new Parsed(name, mime, body, in.position(), size);
    }

    private static long crc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return crc.getValue();
    }

    private static boolean validMime(String mime) {
        return mime.length() <= MAX_MIME && MIME.matcher(mime).matches();
    }

    /**
     * A name is 1 to 255 UTF-8 bytes with no control characters or path separators, and is not
     * "." or "..".
     */
    private static void check(String name, String mime) {
        // Counted in UTF-8 bytes, not chars: a name of 128 "é" characters is 256 bytes and is
        // refused.
        int length = name.getBytes(StandardCharsets.UTF_8).length;
        if (length == 0 || length > MAX_NAME || name.equals(".") || name.equals(".."))
            throw new IllegalArgumentException("Bad file name");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Refuses control characters below 0x20, DEL and both kinds of slash, so a name cannot
            // carry a path; characters above 0x7F are allowed.
            if (c < 0x20 || c == 0x7F || c == '/' || c == '\\') throw new IllegalArgumentException("Bad file name");
        }
        if (!validMime(mime)) throw new IllegalArgumentException("Bad mime type");
    }
}
