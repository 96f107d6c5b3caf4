package com.taltaren.companion;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Hub of the browser companion: pairing, the secure channel and the sessions' commands and media. */
public final class CompanionController implements CompanionSessions.Runtime {
    private static final String TAG = "CompanionController";

    /** What the engine service offers the companion. */
    public interface Backend {
        boolean ready();
        boolean online();
        String phoneId();
        String identityStamp() throws Exception;
        CompanionPairing.PhoneIdentity identity() throws Exception;
        Set<String> scopes();
        JSONObject execute(String grant, String sessionEpoch, long expiresAt,
                           Set<String> scopes, byte[] canonicalJson) throws Exception;
        JSONObject authorizedState(Set<String> scopes) throws Exception;
        JSONObject fileChunk(String grant, Set<String> scopes, byte[] frame) throws Exception;
        void revoked(String grant);
        void authorizeMediaChannel(String grant, int channel, JSONObject open) throws Exception;
        void mediaFrame(String grant, int channel, byte[] packet) throws Exception;
        void controlLost(String grant);
        void controlLost(String grant, boolean recoverable);
        void controlLost(String grant, long ownerEpoch, boolean recoverable);
        void heartbeat(String grant);
    }

    /** Receive-byte budget shared by the connections; acquire returns null when it is spent. */
    public static final class PendingWindow {
        private final long capacity;
        private long used;

        public PendingWindow(long capacity) { this.capacity = capacity; }

        public synchronized PendingReservation acquire(int bytes) {
            if (bytes < 0 || used + bytes > capacity) return null;
            used += bytes;
            return new PendingReservation(this, bytes);
        }

        private synchronized void release(int bytes) { used -= bytes; }
    }

    public static final class PendingReservation {
        private final PendingWindow window;
        private int bytes;

        private PendingReservation(PendingWindow window, int bytes) {
            this.window = window;
            this.bytes = bytes;
        }

        public void close() {
            final int held;
            synchronized (this) {
                held = bytes;
                bytes = 0;
            }
            if (held > 0) window.release(held);
        }
    }

    private final Context mContext;
    private final Backend mBackend;

    public CompanionController(Context context, Backend backend) {
        mContext = context.getApplicationContext();
        mBackend = backend;
        CompanionSessions.install(this);
    }

    @Override
    public CompanionSessions.RuntimeState state() {
        return mBackend.ready() ? CompanionSessions.RuntimeState.IDLE
                : CompanionSessions.RuntimeState.UNAVAILABLE;
    }

    @Override
    public void beginPairing(String secret) throws Exception {
        throw new IOException("UNAVAILABLE");
    }

    @Override
    public CompanionSessions.Approval pendingApproval() {
        return null;
    }

    @Override
    public void approve(String attemptId) throws Exception {
        throw new IOException("UNAVAILABLE");
    }

    @Override
    public void reject(String attemptId) throws Exception {
        throw new IOException("UNAVAILABLE");
    }

    @Override
    public List<CompanionSessions.Session> sessions() {
        return new ArrayList<>();
    }

    @Override
    public void revoke(String grantId) throws Exception {
        throw new IOException("UNAVAILABLE");
    }

    @Override
    public void revokeAll() throws Exception {
        throw new IOException("UNAVAILABLE");
    }

    /** Sends an event to the session of grant, or with null to every session that may receive it. */
    public void sendEvent(String grant, JSONObject event) {
    }

    public void sendMedia(String grant, int channel, byte[] packet) {
    }

    public void closeMedia(String grant) {
    }

    public void closeMedia(String grant, long ownerEpoch) {
    }

    public void close() {
        CompanionSessions.uninstall(this);
    }
}
