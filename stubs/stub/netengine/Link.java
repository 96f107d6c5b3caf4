// Part of the stand-in for the native library netengine: a client connection to the relay (the
// messaging server stand-in), and the signed and encrypted message envelope. The engine and the
// peer client (stub.peer) both use it.
package stub.netengine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import stub.relay.Frame;

public class Link implements AutoCloseable {
    private final Socket mSocket;
    private final DataInputStream mIn;
    private final DataOutputStream mOut;
    private final byte[] mChallenge;

    /** Connects and reads the relay's challenge. */
    public Link(String address, int port) throws IOException {
        mSocket = new Socket();
        try {
            mSocket.connect(new InetSocketAddress(address, port), 5000);
            mSocket.setSoTimeout(0);
            mIn = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
            mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
            Frame hello = Frame.read(mIn);
            if (hello.op != Frame.CHALLENGE || hello.body == null) throw new IOException("no challenge");
            mChallenge = hello.body;
        } catch (IOException | IllegalArgumentException e) {
            // a port out of range or no address is a server that can't be reached
            close();
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
    }

    public void send(Frame f) throws IOException {
        synchronized (mOut) {
            f.write(mOut);
        }
    }

    public Frame read() throws IOException {
        return Frame.read(mIn);
    }

    @Override
    public void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Sends the signed answer to the challenge; the relay answers with AUTH_RESULT. */
    public void sendAuth(byte[] authKey) throws IOException {
        Frame f = new Frame(Frame.AUTH);
        f.from = Crypto.numberOf(authKey);
        byte[] signed = Frame.authSigned(mChallenge);
        f.sig = Crypto.sign(signed, 0, signed.length, authKey);
        send(f);
    }

    /** Authenticates before any other frame comes: true when the relay accepted the key. */
    public boolean authenticate(byte[] authKey) throws IOException {
        sendAuth(authKey);
        Frame f = read();
        return f.op == Frame.AUTH_RESULT && f.flags == 1;
    }

    /** A message signed with the auth key, encrypted when the receiver's PKCS#1 key is given. */
    public static Frame message(String to, String group, int id, int ctime, int mtype, byte[] body,
                                byte[] authKey, byte[] receiverKey) throws Exception {
        Frame f = new Frame(Frame.MESSAGE);
        f.to = to;
        f.group = group;
        f.id = id;
        f.ctime = ctime;
        f.mtype = mtype;
        byte[] signed = Frame.signed(to, group, id, ctime, mtype, body);
        f.sig = Crypto.sign(signed, 0, signed.length, authKey);
        f.body = body == null ? new byte[0] : body;
        if (receiverKey != null) {
            f.body = Crypto.seal(receiverKey, f.body);
            f.flags = Frame.ENCRYPTED;
        }
        return f;
    }

    /** Public info for a number; with wantReply it asks for theirs too. */
    public static Frame publicInfo(String to, int id, byte[] info, boolean wantReply) {
        Frame f = new Frame(Frame.PUBINFO);
        f.to = to;
        f.id = id;
        f.body = info;
        f.flags = wantReply ? Frame.WANT_REPLY : 0;
        return f;
    }

    /** A received message checked: its body, whether it decrypted and whether its signature holds. */
    public static final class Opened {
        public byte[] body;
        public boolean decrypted, signed;

        /** onMessageReceived's flags & 3: 3 signed by a confirmed key, 1 signed by an unconfirmed
         *  one, 2 bad signature, 0 not decryptable. */
        public int flags(boolean confirmed) {
            return !decrypted ? 0 : !signed ? 2 : confirmed ? 3 : 1;
        }
    }

    public static Opened open(Frame f, byte[] privateKey) {
        Opened o = new Opened();
        o.body = f.body == null ? new byte[0] : f.body;
        o.decrypted = true;
        if ((f.flags & Frame.ENCRYPTED) != 0) {
            try {
                o.body = Crypto.open(privateKey, f.body);
            } catch (Exception e) {
                o.decrypted = false;
                return o;
            }
        }
        byte[] signed = Frame.signed(f.to, f.group, f.id, f.ctime, f.mtype, o.body);
        o.signed = f.sig != null
                && Crypto.verify(f.from, signed, 0, signed.length, f.sig, 0, f.sig.length);
        return o;
    }

    /** The private key of a GetMyKeyPair layout: [ts][len][public][len][private], little-endian. */
    public static byte[] privateKey(byte[] pair) {
        if (pair == null || pair.length < 12) return null;
        int pos = 8 + le32(pair, 4);
        return pos + 4 > pair.length ? null : Arrays.copyOfRange(pair, pos + 4, pos + 4 + le32(pair, pos));
    }

    /** The PKCS#1 key of a GetPublicKey layout: [ts][state][len][key], little-endian. */
    public static byte[] publicKey(byte[] serialized) {
        return serialized == null || serialized.length < 12 ? null
                : Arrays.copyOfRange(serialized, 12, 12 + le32(serialized, 8));
    }

    public static int le32(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8)
                | ((b[offset + 2] & 0xff) << 16) | ((b[offset + 3] & 0xff) << 24);
    }
}
