// Stand-in for org.webrtc (Android WebRTC SDK): a data channel joined in memory to the channel with the same
// negotiated id on the peer connection at the other end (see PeerConnection). Messages are copied and
// delivered in order on the receiving channel's own thread.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    public static class Init {
        /**
         * This stub reads only negotiated and id. It ignores ordered, the retransmit limits and
         * protocol, and delivers every message in order, unlike WebRTC, which applies them.
         */
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    private final Init mInit;
    private final ExecutorService mDelivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-channel");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong mBuffered = new AtomicLong();
    private volatile Observer mObserver;
    private volatile State mState = State.CONNECTING;
    private DataChannel mRemote;

    DataChannel(Init init) {
        mInit = init;
    }

    public int id() { return mInit.id; }
    public State state() { return mState; }
    public long bufferedAmount() { return mBuffered.get(); }
    public void registerObserver(Observer observer) { mObserver = observer; }
    public void unregisterObserver() { mObserver = null; }

    boolean negotiated() { return mInit.negotiated; }

    void open(DataChannel remote) {
        synchronized (this) {
            if (mState != State.CONNECTING) return;
            mRemote = remote;
            mState = State.OPEN;
        }
        notifyState();
    }

    public boolean send(Buffer buffer) {
        final DataChannel remote;
        synchronized (this) {
            if (mState != State.OPEN) return false;
            remote = mRemote;
        }
        final byte[] copy = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(copy);
        mBuffered.addAndGet(copy.length);
        remote.post(() -> {
            Observer observer = remote.mObserver;
            if (observer != null) observer.onMessage(new Buffer(ByteBuffer.wrap(copy), buffer.binary));
            // The buffered amount falls once the peer's thread has delivered the message, not when
            // WebRTC would have handed it to the network.
            long previous = mBuffered.getAndAdd(-copy.length);
            Observer own = mObserver;
            if (own != null) own.onBufferedAmountChange(previous);
        });
        return true;
    }

    /** Closes both ends; each end hears of it after the messages already sent to it. */
    public void close() {
        final DataChannel remote;
        synchronized (this) { remote = mRemote; }
        closeLocal();
        if (remote != null) remote.closeLocal();
    }

    public void dispose() {
        close();
        mDelivery.shutdown();
    }

    private void closeLocal() {
        synchronized (this) {
            if (mState == State.CLOSED) return;
            // Here the state goes straight to CLOSED, whereas WebRTC passes through CLOSING first.
            mState = State.CLOSED;
        }
        notifyState();
    }

    private void notifyState() {
        post(() -> {
            Observer observer = mObserver;
            if (observer != null) observer.onStateChange();
        });
    }

    private void post(Runnable task) {
        try {
            mDelivery.execute(task);
        } catch (RejectedExecutionException disposed) {
            // A disposed channel takes no more messages.
        }
    }
}
