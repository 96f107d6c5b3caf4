// Part of the stand-in for the native library media_comm (call media, not in the sources): one
// side's media session. It connects to the relay named in the call's session blob (the 32-byte
// session key, then "address:port"), joins the session that the key names, and sends and receives
// audio and video frames encrypted with the key (AES-256 in counter mode). The app's side
// (MediaComm) and the peer client (stub.peer) use it.
package stub.media;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stub.netengine.Crypto;
import stub.netengine.Link;
import stub.relay.Frame;

public final class MediaSession {
    private static final String TAG = "MediaSession";

    /** What the session reports: MediaCallManager's states, and the frames of the other side. */
    public interface Listener {
        void onState(int state);
        void onAudio(short[] samples);
        void onVideo(byte[] data, int qualityRotation, int width, int height);
        /** The link to the relay failed while the session was open. */
        void onFailure();
    }

    private static final int INITIALIZED = 2;
    private static final int WORKING = 3;

    private final SecretKeySpec mKey;
    private final String mSession;
    private final String mAddress;
    private final int mPort;
    private final Listener mListener;
    private volatile Link mLink;
    private volatile boolean mClosed;
    private boolean mWorking;
    final AtomicInteger mAudioSent = new AtomicInteger(), mAudioReceived = new AtomicInteger();
    final AtomicInteger mVideoSent = new AtomicInteger(), mVideoReceived = new AtomicInteger();

    /** Starts the session of srvId (key, then "address:port"); null when the blob is not one. */
    public static MediaSession open(byte[] srvId, Listener listener) {
        if (srvId == null || srvId.length <= 32) return null;
        String server = new String(srvId, 32, srvId.length - 32, StandardCharsets.UTF_8);
        int colon = server.lastIndexOf(':');
        if (colon <= 0) return null;
        MediaSession s = new MediaSession(Arrays.copyOf(srvId, 32), server.substring(0, colon),
                Integer.parseInt(server.substring(colon + 1)), listener);
        Thread t = new Thread(s::run, "media-session");
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** The session blob for a key and the relay at address:port. */
    public static byte[] srvId(byte[] key, String address, int port) {
        byte[] server = (address + ":" + port).getBytes(StandardCharsets.UTF_8);
        byte[] out = Arrays.copyOf(key, 32 + server.length);
        System.arraycopy(server, 0, out, 32, server.length);
        return out;
    }

    private MediaSession(byte[] key, String address, int port, Listener listener) {
        mKey = new SecretKeySpec(key, "AES");
        mSession = hex(sha256(key), 16);
        mAddress = address;
        mPort = port;
        mListener = listener;
    }

    /** 0 (TCP through the server) once the link is up, -1 before. */
    public int transport() {
        return mLink != null ? 0 : -1;
    }

    public String statistics() {
        return "TCP/SERVER audio " + mAudioSent + " sent, " + mAudioReceived + " received; video "
                + mVideoSent + " sent, " + mVideoReceived + " received";
    }

    public void sendAudio(short[] samples) {
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        if (send(Frame.MEDIA_AUDIO, pcm, 0, 0, 0)) mAudioSent.incrementAndGet();
    }

    public void sendVideo(byte[] data, int qualityRotation, int width, int height) {
        if (send(Frame.MEDIA_VIDEO, data, qualityRotation, width, height)) mVideoSent.incrementAndGet();
    }

    public void close() {
        mClosed = true;
        Link link = mLink;
        if (link != null) link.close();
    }

    private boolean send(int kind, byte[] data, int flags, int width, int height) {
        Link link = mLink;
        if (link == null || data == null) return false;
        Frame f = new Frame(Frame.MEDIA);
        f.mtype = kind;
        f.flags = flags;
        f.id = width;
        f.ctime = height;
        byte[] iv = Crypto.random(16);
        f.body = Arrays.copyOf(iv, 16 + data.length);
        System.arraycopy(crypt(iv, data, 0, data.length), 0, f.body, 16, data.length);
        try {
            link.send(f);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private byte[] crypt(byte[] iv, byte[] data, int offset, int length) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            return c.doFinal(data, offset, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void run() {
        Link link = null;
        try {
            link = new Link(mAddress, mPort);
            Frame join = new Frame(Frame.MEDIA_JOIN);
            join.group = mSession;
            link.send(join);
            mLink = link;
            if (mClosed) return;
            mListener.onState(INITIALIZED);
            while (!mClosed) {
                Frame f = link.read();
                if (f.op == Frame.MEDIA_JOIN && f.flags >= 2 && !mWorking) {
                    mWorking = true;
                    mListener.onState(WORKING);
                } else if (f.op == Frame.MEDIA && f.body != null && f.body.length >= 16) {
                    byte[] data = crypt(Arrays.copyOf(f.body, 16), f.body, 16, f.body.length - 16);
                    if (f.mtype == Frame.MEDIA_AUDIO) {
                        short[] samples = new short[data.length / 2];
                        for (int i = 0; i < samples.length; i++) {
                            samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
                        }
                        mAudioReceived.incrementAndGet();
                        mListener.onAudio(samples);
                    } else if (f.mtype == Frame.MEDIA_VIDEO) {
                        mVideoReceived.incrementAndGet();
                        mListener.onVideo(data, f.flags, f.id, f.ctime);
                    }
                }
            }
        } catch (IOException e) {
            if (!mClosed) {
                Log.w(TAG, "Media link failed: " + e);
                mListener.onFailure();
            }
        } finally {
            mLink = null;
            if (link != null) link.close();
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(String.format("%02x", data[i]));
        return sb.toString();
    }
}
