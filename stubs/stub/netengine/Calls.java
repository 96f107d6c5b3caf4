// Part of the stand-in for the native library netengine: call signalling through the relay, one
// call at a time. The caller sends REQUEST with a new session key (sealed to the callee's RSA key
// when it is known); the callee answers RING, then ACCEPT; either side ends with END and a reason
// (0 hang up or decline, 256 busy; the relay answers 258 for a callee that is not online). In
// conversation both sides run the call's media through the relay with the session key. A request
// reports its first state before it returns, as the engine's callers expect; every later step runs
// on one call thread, in order; the engine (NetEngine) and the peer client (stub.peer) each say
// what a step does for them.
package stub.netengine;

import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stub.relay.Frame;

public abstract class Calls {
    // NetflowEngine.CALL_STATE_*
    public static final int IDLE = 0, RING_REQ = 2, RINGING = 3, CALL_REQ = 4, WAITING = 6,
            CONV_IN = 8, CONV_OUT = 9;
    // MediaCallEngine.ERROR_*: end reasons
    public static final int BAD_COMMUNICATION = 1, REMOTE_HANGUP = 3, NOT_ANSWERED = 6,
            DECRYPTION_FAILURE = 10, BAD_MEDIA = 17, BUSY = 256, OFFLINE = 258;
    // storeCallHistory's status, + 8 for video
    public static final int FAILED_IN = 0, MISSED_IN = 1, MISSED_OUT = 2, UNREACHED = 3,
            RECEIVED = 4, MADE = 5, DECLINED_IN = 6, DECLINED_OUT = 7;
    private static final long ANSWER_TIMEOUT_MS = 60000;
    private static final SecureRandom sRandom = new SecureRandom();

    private final ScheduledExecutorService mThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "netengine-call");
        t.setDaemon(true);
        return t;
    });
    private volatile int mState, mReported;
    private volatile String mNumber;
    private volatile boolean mVideo;
    private volatile int mLevel;
    private volatile long mStateSince, mCallId, mGeneration;
    private volatile byte[] mKey;
    private long mConversationSince;
    private boolean mMedia;

    /** The relay link to signal on; null while there is none (or no account on it). */
    protected abstract Link link();

    /** This side's RSA private key (PKCS#8), to open a sealed session key. */
    protected abstract byte[] privateKey();

    /** The RSA public key (PKCS#1) of number, or null. */
    protected abstract byte[] publicKey(String number);

    /** The video quality level this side can do. */
    protected abstract int videoLevel();

    /** The media session blob for the session key (stub.media.MediaSession). */
    protected abstract byte[] srvId(byte[] key);

    /** Takes what the call needs on this side; false when the call can't go on. */
    protected boolean capture(boolean incoming, String number, boolean video) {
        return true;
    }

    protected abstract void changed(int state, int previous, String number, boolean video, int reason,
                                    long generation);

    protected abstract boolean startMedia(byte[] srvId, long generation);

    /** Stops the call's media; returns its statistics. */
    protected abstract String stopMedia();

    /** Gives back what capture took. */
    protected void release() {
    }

    protected abstract void history(String number, int status, int durationMs, String stats);

    /** A call to number found it offline. */
    protected void offline(String number) {
    }

    // ---- what this side does ----

    public int request(String number, boolean video) {
        final long id;
        synchronized (this) {
            if (mState != IDLE || number == null || link() == null) return -1;
            id = start(CALL_REQ, number, video, videoLevel(), sRandom.nextLong(), Crypto.random(32));
        }
        if (!capture(false, number, video)) {
            synchronized (this) {
                if (mCallId == id) set(IDLE);
            }
            return -1;
        }
        report(0);
        mThread.execute(() -> {
            if (!current(id)) return;
            Frame f = signal(Frame.CALL_REQUEST, 0);
            f.flags = video ? Frame.CALL_VIDEO : 0;
            f.ctime = mLevel;
            f.body = mKey;
            byte[] receiverKey = publicKey(number);
            try {
                if (receiverKey != null) {
                    f.body = Crypto.seal(receiverKey, mKey);
                    f.flags |= Frame.ENCRYPTED;
                }
            } catch (Exception e) {
                // the key goes as it is
            }
            if (!send(f)) {
                finish(BAD_COMMUNICATION, UNREACHED);
                return;
            }
            mThread.schedule(() -> {
                if (current(id) && mState < CONV_IN) end(NOT_ANSWERED);
            }, ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        });
        return 0;
    }

    public int accept() {
        final long id = mCallId;
        if (!ringing()) return -1;
        mThread.execute(() -> {
            if (!current(id) || !ringing()) return;
            Frame f = signal(Frame.CALL_ACCEPT, 0);
            f.ctime = mLevel;
            send(f);
            conversation(CONV_IN);
        });
        return 0;
    }

    /** Hangs up, declines or cancels the current call. */
    public int cancel() {
        return abort(0);
    }

    public int cancelGeneration(long generation) {
        return generation == mGeneration && abort(0) == 0 ? 1 : 0;
    }

    /** Ends the current call with reason, telling the other side. */
    public int abort(int reason) {
        final long id = mCallId;
        if (mState == IDLE) return -1;
        mThread.execute(() -> {
            if (current(id)) end(reason);
        });
        return 0;
    }

    /** A call signal from the relay. */
    public void received(Frame f) {
        mThread.execute(() -> {
            boolean ours = mState != IDLE && f.seq == mCallId && f.from.equals(mNumber);
            if (f.mtype == Frame.CALL_REQUEST) {
                incoming(f);
            } else if (f.mtype == Frame.CALL_RING && ours && mState == CALL_REQ) {
                set(WAITING);
                report(0);
            } else if (f.mtype == Frame.CALL_ACCEPT && ours && (mState == CALL_REQ || mState == WAITING)) {
                mLevel = Math.min(mLevel, f.ctime);
                conversation(CONV_OUT);
            } else if (f.mtype == Frame.CALL_END && ours) {
                int status = mState >= CONV_IN ? conversationStatus()
                        : !outgoing() ? MISSED_IN : f.id == 0 ? DECLINED_OUT : UNREACHED;
                if (f.id == OFFLINE) offline(mNumber);
                finish(f.id == 0 ? REMOTE_HANGUP : f.id, status);
            }
        });
    }

    /** Low byte: the state; 0x100: video; bits 9-11: the video level both sides can do. */
    public int state() {
        int state = mState;
        return state == IDLE ? 0 : state | (mVideo ? 0x100 : 0) | (mLevel & 7) << 9;
    }

    public int stateSeconds() {
        return mState == IDLE ? 0 : (int) ((System.currentTimeMillis() - mStateSince) / 1000);
    }

    public String number() {
        return mState == IDLE ? null : mNumber;
    }

    public void close() {
        mThread.shutdownNow();
    }

    // ---- on the call thread ----

    private void incoming(Frame f) {
        byte[] key = f.body;
        if ((f.flags & Frame.ENCRYPTED) != 0) {
            try {
                key = Crypto.open(privateKey(), f.body);
            } catch (Exception e) {
                key = null;
            }
        }
        int refused = 0;
        synchronized (this) {
            if (mState != IDLE) refused = BUSY;
            else if (key == null || key.length != 32) refused = DECRYPTION_FAILURE;
            else start(RING_REQ, f.from, (f.flags & Frame.CALL_VIDEO) != 0, Math.min(videoLevel(), f.ctime), f.seq, key);
        }
        if (refused != 0) {
            Frame end = new Frame(Frame.CALL);
            end.to = f.from;
            end.seq = f.seq;
            end.mtype = Frame.CALL_END;
            end.id = refused;
            send(end);
            return;
        }
        if (!capture(true, mNumber, mVideo)) {
            end(BAD_MEDIA);
            return;
        }
        report(0);
        send(signal(Frame.CALL_RING, 0));
        set(RINGING);
        report(0);
    }

    private void conversation(int state) {
        set(state);
        mConversationSince = System.currentTimeMillis();
        report(0);
        mMedia = startMedia(srvId(mKey), mGeneration);
        if (!mMedia) end(BAD_MEDIA);
    }

    /** Ends the call here and tells the other side. */
    private void end(int reason) {
        send(signal(Frame.CALL_END, reason));
        finish(reason, mState >= CONV_IN ? conversationStatus() : outgoing() ? MISSED_OUT : DECLINED_IN);
    }

    private void finish(int reason, int status) {
        int duration = mState >= CONV_IN ? (int) (System.currentTimeMillis() - mConversationSince) : 0;
        String stats = mMedia ? stopMedia() : "";
        mMedia = false;
        release();
        set(IDLE);
        report(reason);
        history(mNumber, status + (mVideo ? 8 : 0), duration, stats);
    }

    // ---- helpers ----

    private long start(int state, String number, boolean video, int level, long callId, byte[] key) {
        set(state);
        mNumber = number;
        mVideo = video;
        mLevel = level;
        mCallId = callId;
        mKey = key;
        mGeneration++;
        mReported = IDLE;
        return callId;
    }

    private void set(int state) {
        mState = state;
        mStateSince = System.currentTimeMillis();
    }

    private void report(int reason) {
        int previous = mReported;
        mReported = mState;
        changed(mState, previous, mNumber, mVideo, reason, mGeneration);
    }

    private boolean current(long id) {
        return mState != IDLE && mCallId == id;
    }

    private boolean ringing() {
        return mState == RING_REQ || mState == RINGING;
    }

    private boolean outgoing() {
        return mState >= CALL_REQ && mState != CONV_IN;
    }

    private int conversationStatus() {
        return mState == CONV_OUT ? MADE : RECEIVED;
    }

    private Frame signal(int kind, int reason) {
        Frame f = new Frame(Frame.CALL);
        f.to = mNumber;
        f.seq = mCallId;
        f.mtype = kind;
        f.id = reason;
        return f;
    }

    private boolean send(Frame f) {
        Link link = link();
        try {
            if (link == null) return false;
            link.send(f);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
