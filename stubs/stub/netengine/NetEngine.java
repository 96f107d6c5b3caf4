// Stand-in for the native library netengine (the app's messaging engine, not in the sources).
// libnetengine.so (stubs/native/netengine.c) hands every native method of
// com.taltaren.provider.NetflowEngine to the static methods here, with the handle that
// nativeInitialize returned. The engine keeps a connection to the relay (stub.relay.Relay) and
// logs in with the account's auth key, or before an account exists with the key being probed;
// it counts as connected once the relay has accepted that key. It sends and receives signed,
// encrypted messages and public info, and calls NetflowEngine back through call(), by name and
// signature, as the native library does. Calls go through the relay (Calls), with their media
// through the media library's stand-in (stub.media).
package stub.netengine;

import android.util.Log;

import com.taltaren.utils.CT;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import stub.media.MediaSession;
import stub.relay.Frame;

public final class NetEngine {
    private static final String TAG = "NetEngine";
    private static final int RETRY_SECONDS = 3;

    private static final Map<Long, NetEngine> sEngines = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final AtomicLong sNextRequest = new AtomicLong(1);

    /** Calls the instance method name/sig of target (in libnetengine.so). */
    static native Object call(Object target, String name, String sig, Object... args);

    private final Object mService;
    private volatile String mAddress;
    private volatile int mPort;
    private volatile byte[] mAuthKey;
    // nativeTryAuthKey's key while no account key is set; accepted once the relay took it
    private volatile byte[] mProbeKey;
    private volatile boolean mProbeAccepted;
    private boolean mProbePending;
    // the number of the key the link logs in with, and the number the relay accepted on it
    private volatile String mLinkNumber;
    private volatile String mAuthed;
    private volatile Link mLink;
    private byte[] mAuthSent;
    private boolean mConnected;
    private volatile String mLastErr;
    private volatile boolean mStopped;
    private boolean mWake;
    private final Set<String> mSeen = ConcurrentHashMap.newKeySet();
    private final Map<Long, CompletableFuture<Frame>> mRequests = new ConcurrentHashMap<>();
    private final EngineCalls mCalls = new EngineCalls();
    private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "netengine-worker");
        t.setDaemon(true);
        return t;
    });

    private NetEngine(Object service, String address, int port) {
        mService = service;
        mAddress = address;
        mPort = port;
    }

    private static NetEngine get(long handle) {
        return handle == 0 ? null : sEngines.get(handle);
    }

    // ---- natives of NetflowEngine ----

    static long initialize(Object service, byte[] address, int port, byte[] cert) {
        NetEngine e = new NetEngine(service, new String(address, Charset.defaultCharset()), port);
        long handle = sNextHandle.getAndIncrement();
        sEngines.put(handle, e);
        Thread t = new Thread(e::connectLoop, "netengine-link");
        t.setDaemon(true);
        t.start();
        return handle;
    }

    static void finalize(long handle) {
        NetEngine e = sEngines.remove(handle);
        if (e == null) return;
        e.mStopped = true;
        e.reconnect();
        e.mWorker.shutdownNow();
        e.mCalls.close();
    }

    static void setNewServer(long handle, byte[] address, int port) {
        NetEngine e = get(handle);
        if (e == null || address == null) return;
        e.mAddress = new String(address, Charset.defaultCharset());
        e.mPort = port;
        e.reconnect();
    }

    static boolean isConnected(long handle) {
        NetEngine e = get(handle);
        return e != null && e.connected();
    }

    static void externalCheck(long handle) {
        NetEngine e = get(handle);
        if (e == null) return;
        Link link = e.mLink;
        if (link == null) {
            e.wake();
            return;
        }
        try {
            link.send(new Frame(Frame.PING));
        } catch (IOException x) {
            e.reconnect();
        }
    }

    static void forceReconnect(long handle) {
        NetEngine e = get(handle);
        if (e != null) e.reconnect();
    }

    static String getLastConnErr(long handle) {
        NetEngine e = get(handle);
        return e == null ? null : e.mLastErr;
    }

    static boolean putLogs(long handle, byte[] data) {
        NetEngine e = get(handle);
        Link link = e == null ? null : e.mLink;
        if (link == null || data == null) return false;
        Frame f = new Frame(Frame.LOGS);
        f.seq = sNextRequest.getAndIncrement();
        f.body = data;
        CompletableFuture<Frame> reply = new CompletableFuture<>();
        e.mRequests.put(f.seq, reply);
        try {
            link.send(f);
            return reply.get(5, TimeUnit.SECONDS).flags == 1;
        } catch (Exception x) {
            return false;
        } finally {
            e.mRequests.remove(f.seq);
        }
    }

    static int tryAuthKey(long handle, byte[] key) {
        NetEngine e = get(handle);
        if (e == null || e.mAuthKey != null) return -1;
        boolean clear = key == null || key.length == 0;
        if (!clear && Crypto.numberOf(key) == null) return -1;
        synchronized (e) {
            e.mProbeKey = clear ? null : key.clone();
            e.mProbeAccepted = false;
            e.mProbePending = !clear;
            e.keysChanged();
        }
        e.updateConnected();
        if (clear) return 0;
        // The result comes with the relay's answer, or as unreachable when the link fails.
        if (e.mLink == null) e.wake();
        return 1;
    }

    static int setAuthKey(long handle, byte[] key) {
        NetEngine e = get(handle);
        if (e == null || (key != null && Crypto.numberOf(key) == null)) return -1;
        synchronized (e) {
            e.mAuthKey = key == null ? null : key.clone();
            e.mProbeKey = null;
            e.mProbeAccepted = false;
            e.mProbePending = false;
            e.keysChanged();
            // Logged out: the relay forgets the link's number with the link.
            if (key == null && e.mAuthed != null) e.reconnect();
        }
        e.updateConnected();
        return 0;
    }

    static void enableProcessing(long handle) {
        NetEngine e = get(handle);
        if (e != null) e.authenticate();
    }

    private byte[] currentKey() {
        byte[] key = mAuthKey;
        return key != null ? key : mProbeAccepted ? mProbeKey : null;
    }

    static String getAuthKeyAsHex(long handle) {
        NetEngine e = get(handle);
        byte[] key = e == null ? null : e.currentKey();
        return key == null ? null : CT.bytesToHex(key);
    }

    static String getMyNumber(long handle) {
        NetEngine e = get(handle);
        byte[] key = e == null ? null : e.currentKey();
        return key == null ? null : Crypto.numberOf(key);
    }

    static boolean generateKeyPair(long handle) {
        NetEngine e = get(handle);
        if (e == null) return false;
        try {
            byte[][] pair = Crypto.generateRsa();
            return (Boolean) call(e.mService, "SetMyKeyPair", "([B[B)Z", pair[0], pair[1]);
        } catch (Exception x) {
            Log.e(TAG, "Key pair generation failed", x);
            return false;
        }
    }

    static byte[] signDataByAuthKey(byte[] msg, int offset, int size, byte[] key) {
        return Crypto.sign(msg, offset, size, key);
    }

    static boolean checkSignatureByNumber(long handle, String number, byte[] msg, int msgOffset,
                                          int msgSize, byte[] sig, int sigOffset, int sigSize) {
        return Crypto.verify(number, msg, msgOffset, msgSize, sig, sigOffset, sigSize);
    }

    static int sendMessage(long handle, String to, String group, int id, int ctime, int mtype,
                           byte[] body) {
        NetEngine e = get(handle);
        Link link = e == null ? null : e.mLink;
        byte[] key = e == null ? null : e.mAuthKey;
        if (link == null || key == null || !e.connected()) return -1;
        if (Crypto.xOf(to) == null) return -2;
        try {
            // Without a body it is a status request (id 0 from the API, an empty queued row for a
            // new chain): public info is exchanged.
            if (group == null && mtype == 0 && (body == null || body.length == 0)) {
                link.send(Link.publicInfo(to, id, (byte[]) call(e.mService, "GetMyPublicInfo", "()[B"), true));
                return 0;
            }
            // On the caller's thread: NetflowEngine checks a file's size against the peer here.
            byte[] receiverKey = Link.publicKey(
                    (byte[]) call(e.mService, "GetPublicKey", "(Ljava/lang/String;)[B", to));
            if (receiverKey == null && mtype == 16) return -8;
            Frame f;
            try {
                f = Link.message(to, group, id, ctime, mtype, body, key, receiverKey);
            } catch (Exception x) {
                Log.e(TAG, "Cannot encrypt to " + to, x);
                return -5;
            }
            link.send(f);
            return 0;
        } catch (IOException x) {
            return -1;
        }
    }

    static int requestCall(long handle, String number, boolean video) {
        NetEngine e = get(handle);
        return e == null ? -1 : e.mCalls.request(number, video);
    }

    static int acceptCall(long handle) {
        NetEngine e = get(handle);
        return e == null ? -1 : e.mCalls.accept();
    }

    static int cancelCall(long handle) {
        NetEngine e = get(handle);
        return e == null ? -1 : e.mCalls.cancel();
    }

    static int cancelCallGeneration(long handle, long generation) {
        NetEngine e = get(handle);
        return e == null ? 0 : e.mCalls.cancelGeneration(generation);
    }

    static int abortCall(long handle, int err) {
        NetEngine e = get(handle);
        return e == null ? -1 : e.mCalls.abort(err);
    }

    static int getCallingState(long handle) {
        NetEngine e = get(handle);
        return e == null ? 0 : e.mCalls.state();
    }

    static int getCallingStateTime(long handle) {
        NetEngine e = get(handle);
        return e == null ? 0 : e.mCalls.stateSeconds();
    }

    static String getCallingNumber(long handle) {
        NetEngine e = get(handle);
        return e == null ? null : e.mCalls.number();
    }

    // ---- connection ----

    private void connectLoop() {
        int delay = 1000;
        while (!mStopped) {
            Link link = null;
            try {
                link = new Link(mAddress, mPort);
                synchronized (this) {
                    mLink = link;
                    mAuthSent = null;
                }
                mLastErr = null;
                delay = 1000;
                authenticate();
                while (!mStopped) handle(link.read());
            } catch (IOException e) {
                if (!mStopped) {
                    mLastErr = e.getMessage();
                    Log.w(TAG, "Relay connection: " + e);
                }
            } finally {
                boolean probeFailed;
                synchronized (this) {
                    if (mLink == link) mLink = null;
                    mAuthed = null;
                    probeFailed = mProbePending;
                    mProbePending = false;
                }
                if (link != null) link.close();
                updateConnected();
                if (probeFailed && !mStopped) call(mService, "onAuthFinish", "(I)V", -1);
            }
            synchronized (this) {
                try {
                    if (!mWake && !mStopped) wait(delay);
                } catch (InterruptedException e) {
                    return;
                }
                if (!mWake) delay = Math.min(delay * 2, 30000);
                mWake = false;
            }
        }
    }

    private synchronized void wake() {
        mWake = true;
        notifyAll();
    }

    private void reconnect() {
        Link link = mLink;
        if (link != null) link.close();
        wake();
    }

    private byte[] linkKey() {
        byte[] key = mAuthKey;
        return key != null ? key : mProbeKey;
    }

    private synchronized void keysChanged() {
        byte[] key = linkKey();
        mLinkNumber = key == null ? null : Crypto.numberOf(key);
        authenticate();
    }

    /** Logs the link in with the current key once; the relay answers with AUTH_RESULT. */
    private synchronized void authenticate() {
        Link link = mLink;
        byte[] key = linkKey();
        if (link == null || key == null || Arrays.equals(key, mAuthSent)) return;
        try {
            link.sendAuth(key);
            mAuthSent = key;
        } catch (IOException e) {
            link.close();
        }
    }

    private boolean connected() {
        String authed = mAuthed;
        return mLink != null && authed != null && authed.equals(mLinkNumber);
    }

    private void updateConnected() {
        boolean up;
        synchronized (this) {
            up = connected();
            if (mConnected == up) return;
            mConnected = up;
        }
        Log.i(TAG, "Transport " + (up ? "up" : "down"));
        if (!mStopped) {
            call(mService, "onTransportStateChange", "(II)V",
                    up ? 1 : 0, up ? 0 : (int) (System.currentTimeMillis() / 1000));
        }
    }

    private void handle(Frame f) {
        switch (f.op) {
            case Frame.AUTH_RESULT:
                Integer probe = null;
                synchronized (this) {
                    if (f.from == null || !f.from.equals(mLinkNumber)) break;
                    mAuthed = f.flags == 1 ? f.from : null;
                    if (mProbePending) {
                        mProbePending = false;
                        mProbeAccepted = f.flags == 1;
                        probe = f.flags == 1 ? 1 : 0;
                    }
                }
                if (f.flags != 1) Log.e(TAG, "Relay refused the key of " + f.from);
                updateConnected();
                if (probe != null) call(mService, "onAuthFinish", "(I)V", probe);
                break;
            case Frame.MESSAGE:
            case Frame.PUBINFO:
                mWorker.execute(() -> receive(f));
                break;
            case Frame.ACCEPTED:
                mWorker.execute(() -> call(mService, "onMessageSendResponse",
                        "(Ljava/lang/String;II)V", f.to, f.id, 0));
                break;
            case Frame.CALL:
                if (mAuthKey != null && f.to != null && f.to.equals(mLinkNumber)) mCalls.received(f);
                break;
            case Frame.LOGS_RESULT:
                CompletableFuture<Frame> reply = mRequests.get(f.seq);
                if (reply != null) reply.complete(f);
                break;
            default:
                break;
        }
    }

    // ---- receiving ----

    private void receive(Frame f) {
        // Frames for an account that is not (or no longer) set stay with the relay.
        if (mStopped || mAuthKey == null || !f.to.equals(mLinkNumber)) return;
        try {
            if (f.op == Frame.PUBINFO) {
                if (f.body != null && f.body.length > 0) {
                    call(mService, "SetPublicInfo", "(Ljava/lang/String;[B)V", f.from, f.body);
                }
                Link link = mLink;
                if ((f.flags & Frame.WANT_REPLY) != 0 && link != null) {
                    link.send(Link.publicInfo(f.from, 0, (byte[]) call(mService, "GetMyPublicInfo", "()[B"), false));
                }
            } else if (!deliver(f)) {
                mWorker.schedule(() -> receive(f), RETRY_SECONDS, TimeUnit.SECONDS);
                return;
            }
            ack(f.seq);
        } catch (IOException e) {
            Log.w(TAG, "Relay link lost while receiving: " + e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot process a frame from " + f.from, e);
            mWorker.schedule(() -> receive(f), RETRY_SECONDS, TimeUnit.SECONDS);
        }
    }

    /** Hands a message to NetflowEngine once; false when it could not store it yet. */
    private boolean deliver(Frame f) {
        String seen = f.from + "/" + f.id + "/" + f.ctime;
        if (mSeen.contains(seen)) return true;
        Link.Opened o = Link.open(f, Link.privateKey((byte[]) call(mService, "GetMyKeyPair", "()[B")));
        byte[] senderKey = (byte[]) call(mService, "GetPublicKey", "(Ljava/lang/String;)[B", f.from);
        boolean confirmed = senderKey != null && senderKey.length >= 8 && Link.le32(senderKey, 4) > 0;
        int flags = o.flags(confirmed);
        call(mService, "AcquireCPU", "(I)V", 0);
        try {
            Boolean stored = (Boolean) call(mService, "onMessageReceived",
                    "(Ljava/lang/String;ILjava/lang/String;III[B)Z",
                    f.from, flags, f.group, f.ctime, f.id, f.mtype, o.body);
            if (stored == null || !stored) return false;
        } finally {
            call(mService, "ReleaseCPU", "(I)V", 0);
        }
        mSeen.add(seen);
        return true;
    }

    private void ack(long seq) throws IOException {
        Link link = mLink;
        if (link == null) return;
        Frame a = new Frame(Frame.ACK);
        a.seq = seq;
        link.send(a);
    }

    // ---- calls ----

    /** The call signalling with NetflowEngine's call callbacks. */
    private final class EngineCalls extends Calls {
        @Override
        protected Link link() {
            return mAuthKey != null && connected() ? mLink : null;
        }

        @Override
        protected byte[] privateKey() {
            return Link.privateKey((byte[]) call(mService, "GetMyKeyPair", "()[B"));
        }

        @Override
        protected byte[] publicKey(String number) {
            return Link.publicKey((byte[]) call(mService, "GetPublicKey", "(Ljava/lang/String;)[B", number));
        }

        @Override
        protected int videoLevel() {
            return (Integer) call(mService, "GetVideoQualityLevel", "()I");
        }

        @Override
        protected byte[] srvId(byte[] key) {
            return MediaSession.srvId(key, mAddress, mPort);
        }

        @Override
        protected boolean capture(boolean incoming, String number, boolean video) {
            return (Boolean) call(mService, "CaptureCallSession", "(ZLjava/lang/String;Z)Z", incoming, number, video);
        }

        @Override
        protected void changed(int state, int previous, String number, boolean video, int reason, long generation) {
            call(mService, "onStateChange", "(IILjava/lang/String;ZIJ)Z", state, previous, number, video, reason, generation);
        }

        @Override
        protected boolean startMedia(byte[] srvId, long generation) {
            return (Boolean) call(mService, "StartMediaEngine", "([BJ)Z", srvId, generation);
        }

        @Override
        protected String stopMedia() {
            String stats = (String) call(mService, "getCallMediaState", "()Ljava/lang/String;");
            call(mService, "StopMediaEngine", "()V");
            return stats == null ? "" : stats;
        }

        @Override
        protected void release() {
            call(mService, "ReleaseCallSession", "()V");
        }

        @Override
        protected void history(String number, int status, int durationMs, String stats) {
            call(mService, "storeCallHistory", "(Ljava/lang/String;IILjava/lang/String;)V", number, status, durationMs, stats);
        }

        /** With NotifyOfflineCallTrial() 1, the callee finds a missed call (type 255) once online. */
        @Override
        protected void offline(String number) {
            Link link = link();
            if (link == null || (Integer) call(mService, "NotifyOfflineCallTrial", "()I") != 1) return;
            try {
                link.send(Link.message(number, null, 0, (int) (System.currentTimeMillis() / 1000), 255,
                        new byte[0], mAuthKey, publicKey(number)));
            } catch (Exception e) {
                Log.w(TAG, "Cannot leave a missed call for " + number, e);
            }
        }
    }
}
