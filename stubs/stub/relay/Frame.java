// Part of the stand-in for the messaging server: one frame of the protocol that the relay, the
// engine stand-in (stub.netengine) and the peer client speak over TCP.
package stub.relay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Frame {
    public static final int CHALLENGE = 1;    // relay -> client: body = challenge
    public static final int AUTH = 2;         // client -> relay: from, sig = signature of the challenge
    public static final int AUTH_RESULT = 3;  // relay -> client: flags 1 accepted, 0 refused
    public static final int MESSAGE = 4;      // message envelope, stored and forwarded
    public static final int PUBINFO = 5;      // public info, stored and forwarded; flags = WANT_REPLY
    public static final int ACCEPTED = 6;     // relay -> sender: the relay has (to, id), id != 0
    public static final int ACK = 7;          // receiver -> relay: delivered frame seq is stored
    public static final int LOGS = 8;         // client -> relay: body = log bytes; seq = request
    public static final int LOGS_RESULT = 9;  // relay -> client: seq = request
    public static final int PING = 10;
    // A call signal, forwarded to the online links of `to` and not stored: seq = call id,
    // mtype = CALL_*, flags = CALL_VIDEO | ENCRYPTED, ctime = video level, id = end reason,
    // body = session key (REQUEST). A REQUEST to a number with no online link comes back as an
    // END from it with reason 258 (offline).
    public static final int CALL = 11;
    public static final int MEDIA_JOIN = 12;  // client -> relay: group = media session; relay -> members: flags = count
    public static final int MEDIA = 13;       // forwarded to the other members of the session: mtype = MEDIA_*

    public static final int WANT_REPLY = 1;
    public static final int ENCRYPTED = 2;
    public static final int CALL_VIDEO = 1;

    public static final int CALL_REQUEST = 1;
    public static final int CALL_RING = 2;
    public static final int CALL_ACCEPT = 3;
    public static final int CALL_END = 4;

    public static final int MEDIA_AUDIO = 1;  // body = encrypted PCM, 16-bit little-endian
    public static final int MEDIA_VIDEO = 2;  // body = encrypted frame; flags = quality | rotation, id = width, ctime = height

    private static final int MAX_BODY = 4 << 20;

    public int op;
    public String from, to, group;
    public int id, ctime, mtype, flags;
    public long seq;
    public byte[] body, sig;

    public Frame(int op) {
        this.op = op;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(op);
        writeString(out, from);
        writeString(out, to);
        writeString(out, group);
        out.writeInt(id);
        out.writeInt(ctime);
        out.writeInt(mtype);
        out.writeInt(flags);
        out.writeLong(seq);
        writeBytes(out, body);
        writeBytes(out, sig);
        out.flush();
    }

    public static Frame read(DataInputStream in) throws IOException {
        Frame f = new Frame(in.readInt());
        f.from = readString(in);
        f.to = readString(in);
        f.group = readString(in);
        f.id = in.readInt();
        f.ctime = in.readInt();
        f.mtype = in.readInt();
        f.flags = in.readInt();
        f.seq = in.readLong();
        f.body = readBytes(in);
        f.sig = readBytes(in);
        return f;
    }

    /** The bytes an AUTH signature covers. */
    public static byte[] authSigned(byte[] challenge) {
        byte[] domain = "taltaren.relay.auth\0".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[domain.length + challenge.length];
        System.arraycopy(domain, 0, out, 0, domain.length);
        System.arraycopy(challenge, 0, out, domain.length, challenge.length);
        return out;
    }

    /** The bytes a message signature covers. */
    public static byte[] signed(String to, String group, int id, int ctime, int mtype, byte[] body) {
        byte[] head = (to + "\0" + (group == null ? "" : group) + "\0").getBytes(StandardCharsets.UTF_8);
        int n = body == null ? 0 : body.length;
        byte[] out = new byte[head.length + 12 + n];
        System.arraycopy(head, 0, out, 0, head.length);
        int pos = head.length;
        for (int value : new int[] {id, ctime, mtype}) {
            for (int shift = 24; shift >= 0; shift -= 8) out[pos++] = (byte) (value >> shift);
        }
        if (n > 0) System.arraycopy(body, 0, out, pos, n);
        return out;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        writeBytes(out, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] data = readBytes(in);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value == null ? -1 : value.length);
        if (value != null) out.write(value);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < -1 || n > MAX_BODY) throw new IOException("bad frame");
        if (n < 0) return null;
        byte[] data = new byte[n];
        in.readFully(data);
        return data;
    }
}
