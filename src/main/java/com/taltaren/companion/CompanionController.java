/*
 * Runs each browser link on a worker thread and keeps the list of paired sessions for the current
 * account. beginPairing creates a Link, which fetches the offer over HTTP, answers it, completes
 * the handshake, waits for the phone's approve or reject, exchanges proof, confirmation, grant and
 * acknowledgement, and then loops in receive until something fails. When a Link's run ends, finish
 * removes it, records the end state, saves the sessions, updates the foreground service and
 * publishes the change. The controller's monitor guards the link list, the sessions and the
 * account fields; each Link serialises its writes on sendLock and guards its open media channels
 * by locking the map. A one-second timer checks the deadlines of connected links, and close ends
 * every link before stopping the executors.
 */
package com.taltaren.companion;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hub of the browser companion. A pairing code names the browser's key and its signalling relay: the
 * phone fetches the browser's offer there, answers it through CompanionRtc, runs the Noise handshake
 * as initiator and then the pairing of CompanionPairing. An active session carries, inside Noise
 * messages of {@code [flags|channel][body]}, control JSON (1), file chunks (2), audio (3) and video (4);
 * flag 0x80 marks a control message continued in the next frame.
 */
public final class CompanionController implements CompanionSessions.Runtime {
    private static final String TAG = "CompanionController";
    private static final int CONTROL = 1, FILE = 2, AUDIO = 3, VIDEO = 4, MORE = 0x80;
    /**
     * Body bytes per frame: 65535 - 16 - 1 = 65518, so a plaintext frame with its header byte is
     * 65519 bytes; send splits longer bodies.
     */
    private static final int MAX_BODY = 65535 - 16 - 1;
    /**
     * Cap on a joined control message; next rejects a continuation that would push the joined size
     * past 1 MiB.
     */
    private static final int MAX_CONTROL = 1 << 20;
    /**
     * Relay replies longer than this are rejected in signal.
     */
    private static final int MAX_SDP = CompanionRtcSdp.MAX_SDP_BYTES;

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
            // A negative request, or one that would exceed capacity, gets null rather than a
            // partial reservation. For example, with 4 MiB capacity and 10 bytes left, 11 bytes
            // fail and 10 succeed.
            if (bytes < 0 || used + bytes > capacity) return null;
            used += bytes;
            return new PendingReservation(this, bytes);
        }

        /**
         * Called only from PendingReservation.close.
         */
        private synchronized void release(int bytes) { used -= bytes; }
    }

    /**
     * Holds bytes taken from a window until close returns them; a second close releases nothing,
     * because the count is zeroed under the lock first.
     */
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
            // The release runs outside the reservation's lock, so the two monitors are never held
            // together.
            if (held > 0) window.release(held);
        }
    }

    /** One browser: its pairing attempt and, once the grant is acknowledged, its session. */
    private final class Link implements Runnable {
        /**
         * Attempt id that approve and reject match against: 16 random bytes in encode64 form.
         */
        final String id = CompanionProtocol.encode64(random(16));
        final CompanionProtocol.PairingQr qr;
        final CompanionPairing pairing;
        /**
         * Monotonic deadline for opening the connection, derived from the code's wall-clock
         * expiry; an already expired code gives the current time.
         */
        final long openDeadline;
        /**
         * Serialises send, so that the frames of one split message are not interleaved with
         * another message and encryption order matches write order.
         */
        final Object sendLock = new Object();
        /**
         * Open media channels mapped to the ownerEpoch from media.open, guarded by locking the map
         * itself.
         */
        final Map<Integer, Long> media = new HashMap<>();
        /**
         * Volatile because closeChannel can run on other threads, through the pairing callback or
         * end, while run is assigning it.
         */
        volatile CompanionRtc rtc;
        CompanionProtocol.Transport transport;
        CompanionSessions.Approval approval;
        Set<String> offered;
        Set<String> approved;
        long lifetime;
        byte[] challenge;
        /**
         * Null until approve or reject; awaitDecision waits on the Link's monitor for it.
         */
        volatile Boolean decision;
        CompanionPairing.Grant grant;
        /**
         * Non-null only after activate; state, active and finish treat that as connected.
         */
        Set<String> scopes;
        /**
         * The first state passed to end; later calls keep it, and finish reports it instead of
         * DISCONNECTED.
         */
        CompanionSessions.State ending;

        Link(CompanionProtocol.PairingQr qr, CompanionPairing.PhoneIdentity identity) throws Exception {
            this.qr = qr;
            openDeadline = SystemClock.elapsedRealtime() + Math.max(0, qr.expiresAt - System.currentTimeMillis());
            // The pairing receives closeChannel as its callback, plus the registry, clock and
            // random number generator shared by the controller.
            pairing = new CompanionPairing(qr, identity, mRegistry, mClock, mRandom, this::closeChannel);
        }

        void closeChannel() {
            final CompanionRtc connection = rtc;
            if (connection != null) connection.close();
        }

        @Override
        public void run() {
            try {
                // Fetches the browser's offer, posts the answer, accepts the connection and then
                // runs the handshake as initiator; a pairing already closed before answering stops
                // the attempt.
                final String offer = signal(qr, "offer", null);
                rtc = new CompanionRtc(mRtc, openDeadline, mWindow, VIDEO);
                if (pairing.state() == CompanionPairing.State.CLOSED) throw new IOException("Pairing closed");
                signal(qr, "answer", rtc.answer(offer));
                final CompanionSocket.Connection connection = rtc.accept();
                final CompanionProtocol.Handshake handshake = CompanionProtocol.Handshake.initiator(
                        qr.browserPublicKey(), qr.psk(), CompanionProtocol.prologue(qr.sessionId));
                // The first handshake message carries a fresh random connection id, which the
                // pairing combines with the handshake key and hash into the code stored in the
                // approval.
                final byte[] connectionId = random(16);
                connection.write(handshake.writeMessage(connectionId));
                final JSONObject hello = CompanionJson.object(handshake.readMessage(connection.read()));
                transport = handshake.split();
                final String code = pairing.onNoiseHandshakeComplete(
                        connectionId, handshake.initiatorKey(), handshake.hash());
                // hello parses scopes, lifetime and challenge; publish then lets the UI see the
                // waiting approval.
                hello(hello, code);
                publish();
                // A timeout or end leaves the decision null and fails without telling the browser;
                // only an explicit reject sends pairing.rejected.
                if (!awaitDecision()) {
                    if (Boolean.FALSE.equals(decision)) send(CONTROL, message("pairing.rejected"));
                    throw new CompanionProtocol.Failure(CompanionProtocol.Code.NOT_APPROVED);
                }
                final CompanionPairing.Proof proof = pairing.answerBrowserChallenge(challenge);
                send(CONTROL, message("pairing.proof")
                        .put("proof", CompanionProtocol.encode64(proof.canonicalJson()))
                        .put("signature", CompanionProtocol.encode64(proof.signature()))
                        .put("publicKey", CompanionProtocol.encode64(proof.publicKeyPkcs1())));
                // Proof, confirm, grant and ack must come in this order; expect fails on any other
                // message type.
                final JSONObject confirm = expect("pairing.confirm");
                grant = pairing.confirmProof(CompanionProtocol.decode64(
                        CompanionJson.string(confirm, "confirmation", 43)));
                send(CONTROL, message("pairing.grant").put("grantId", grant.grantId)
                        .put("sessionEpoch", grant.sessionEpoch)
                        .put("expiresAt", Long.toString(grant.expiresAt)));
                final JSONObject ack = expect("pairing.ack");
                pairing.acknowledgeGrant(CompanionJson.string(ack, "grantId", 22),
                        CompanionJson.string(ack, "sessionEpoch", 19));
                rtc.authenticated();
                // activate sets scopes, so from here on the link counts as connected and is
                // reached by events and media.
                activate(this);
                send(CONTROL, message("ready").put("data", mBackend.authorizedState(scopes)));
                while (true) receive();
            } catch (Exception e) {
                // A link stopped through end is expected and is not logged.
                if (ending == null) Log.w(TAG, "Companion link ended: " + e);
            } finally {
                finish(this);
            }
        }

        private void hello(JSONObject hello, String code) throws Exception {
            // Every scope must be a string. lifetimeMs must be a decimal string of 1 to 19 digits
            // with no leading zero, such as "600000".
            final JSONArray list = hello.getJSONArray("scopes");
            final List<String> names = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                if (!(list.get(i) instanceof String)) throw CompanionProtocol.invalid();
                names.add(list.getString(i));
            }
            final String lifetimeText = CompanionJson.string(hello, "lifetimeMs", 19);
            if (!lifetimeText.matches("[1-9][0-9]{0,18}")) throw CompanionProtocol.invalid();
            challenge = CompanionProtocol.decode64(CompanionJson.string(hello, "challenge", 43));
            lifetime = Long.parseLong(lifetimeText);
            offered = new TreeSet<>(names);
            // The approval is read by state and pendingApproval under the controller lock, so it
            // is set under that lock too.
            synchronized (CompanionController.this) {
                approval = new CompanionSessions.Approval(id, qr.origin,
                        CompanionJson.string(hello, "label", 128), code, names, qr.expiresAt);
            }
        }

        /**
         * Waits until there is a decision, an end or the code expires; decide and end wake it with
         * notifyAll. Returns true only for an accept.
         */
        private synchronized boolean awaitDecision() throws InterruptedException {
            long wait;
            while (decision == null && ending == null
                    && (wait = qr.expiresAt - System.currentTimeMillis()) > 0) {
                wait(wait);
            }
            return Boolean.TRUE.equals(decision);
        }

        synchronized void decide(boolean accept) {
            decision = accept;
            notifyAll();
        }

        private JSONObject expect(String type) throws Exception {
            final byte[] plain = next();
            // Only a control message is accepted here; a file or media frame during pairing ends
            // the link.
            if (plain[0] != CONTROL) throw CompanionProtocol.invalid();
            final JSONObject value = CompanionJson.object(Arrays.copyOfRange(plain, 1, plain.length));
            if (!type.equals(CompanionJson.string(value, "type", 32))) throw CompanionProtocol.invalid();
            return value;
        }

        /** The next whole message: a control message may span frames. */
        private byte[] next() throws Exception {
            // A frame without MORE is returned unchanged. Otherwise the pieces are joined under
            // one CONTROL header; for example, bodies of 65518, 65518 and 10 bytes rebuild one
            // 131047-byte message.
            byte[] plain = transport.decrypt(rtc.read());
            if (plain.length < 1) throw CompanionProtocol.invalid();
            if ((plain[0] & MORE) == 0) return plain;
            final ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(CONTROL);
            while (true) {
                // Masking off MORE means a data channel that carries the flag is rejected too.
                if ((plain[0] & 0xFF & ~MORE) != CONTROL || joined.size() + plain.length > MAX_CONTROL) {
                    throw CompanionProtocol.invalid();
                }
                joined.write(plain, 1, plain.length - 1);
                if ((plain[0] & MORE) == 0) return joined.toByteArray();
                plain = transport.decrypt(rtc.read());
                if (plain.length < 1) throw CompanionProtocol.invalid();
            }
        }

        private void receive() throws Exception {
            final byte[] plain = next();
            final int channel = plain[0];
            final byte[] body = Arrays.copyOfRange(plain, 1, plain.length);
            // Every frame first checks the grant deadline and refreshes the session's last-active
            // time.
            pairing.checkDeadline();
            touch(this);
            if (channel == CONTROL) {
                control(body);
            } else if (channel == FILE) {
                JSONObject reply;
                try {
                    // File chunks need the files.write scope; a refusal or a backend error becomes
                    // a file.chunk error reply instead of ending the link.
                    pairing.authorize("files.write");
                    reply = message("file.chunk").put("status", "committed")
                            .put("result", mBackend.fileChunk(grant.grantId, scopes, body));
                } catch (Exception e) {
                    reply = message("file.chunk").put("status", "error").put("error", error(e));
                }
                send(CONTROL, reply);
            } else if (channel == AUDIO || channel == VIDEO) {
                final Long epoch;
                synchronized (media) { epoch = media.get(channel); }
                // Frames for a channel that media.open has not opened are dropped.
                if (epoch == null) return;
                try {
                    mBackend.mediaFrame(grant.grantId, channel, body);
                } catch (Exception e) {
                    synchronized (media) { media.remove(channel); }
                    mBackend.controlLost(grant.grantId, epoch, true);
                    send(CONTROL, message("media.closed").put("channel", channel));
                }
            } else {
                throw CompanionProtocol.invalid();
            }
        }

        private void control(byte[] body) throws Exception {
            final JSONObject value = CompanionJson.object(body);
            final String type = CompanionJson.string(value, "type", 32);
            if ("command".equals(type)) {
                JSONObject result;
                try {
                    // Commands go to the backend with the raw body; a failure becomes an error
                    // result carrying the request's id, or an empty id if it is missing.
                    result = mBackend.execute(grant.grantId, grant.sessionEpoch, grant.expiresAt,
                            scopes, body);
                } catch (Exception e) {
                    result = new JSONObject().put("v", 1).put("type", "result")
                            .put("requestId", value.optString("requestId", ""))
                            .put("status", "error").put("error", error(e));
                }
                send(CONTROL, result);
            } else if ("heartbeat".equals(type)) {
                mBackend.heartbeat(grant.grantId);
            } else if ("media.open".equals(type)) {
                // Read outside the try, so a missing or non-numeric channel throws out of control
                // and ends the link rather than being refused.
                final int channel = value.getInt("channel");
                try {
                    pairing.authorize("calls.media");
                    if (channel != AUDIO && channel != VIDEO) throw CompanionProtocol.invalid();
                    mBackend.authorizeMediaChannel(grant.grantId, channel, value);
                    synchronized (media) {
                        media.put(channel, Long.parseLong(CompanionJson.string(value, "ownerEpoch", 19)));
                    }
                    send(CONTROL, message("media.opened").put("channel", channel));
                } catch (Exception e) {
                    send(CONTROL, message("media.refused").put("channel", channel).put("error", error(e)));
                }
            } else if ("bye".equals(type)) {
                // bye is a deliberate leave: the backend is told it is not recoverable, and the
                // exception ends the run loop.
                mBackend.controlLost(grant.grantId, false);
                throw new IOException("Browser left");
            } else {
                throw CompanionProtocol.invalid();
            }
        }

        /** Encrypts and writes in one order, splitting a long control message. */
        void send(int channel, JSONObject value) throws Exception {
            send(channel, value.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Split example: a 140000-byte body goes out as 65518, 65518 and 8964 bytes, with the
         * first two flagged MORE. An empty body still sends one frame holding only the header.
         */
        void send(int channel, byte[] body) throws Exception {
            synchronized (sendLock) {
                int offset = 0;
                do {
                    final int length = Math.min(MAX_BODY, body.length - offset);
                    final byte[] plain = new byte[length + 1];
                    plain[0] = (byte) (offset + length < body.length ? channel | MORE : channel);
                    System.arraycopy(body, offset, plain, 1, length);
                    rtc.write(transport.encrypt(plain));
                    offset += length;
                } while (offset < body.length);
            }
        }

        /**
         * Only the first call records the state; every call wakes awaitDecision, revokes the
         * pairing and closes the channel.
         */
        void end(CompanionSessions.State state) {
            final boolean first;
            synchronized (this) {
                first = ending == null;
                if (first) ending = state;
                notifyAll();
            }
            // Only a first REVOKED end, on a link past the handshake, sends the browser a notice.
            if (first && state == CompanionSessions.State.REVOKED && transport != null) {
                try {
                    send(CONTROL, message("revoked"));
                } catch (Exception ignored) {
                    // The browser is already gone.
                }
            }
            pairing.revoke();
            closeChannel();
        }
    }

    private final Context mContext;
    private final Backend mBackend;
    private final SecureRandom mRandom = new SecureRandom();
    private final CompanionPairing.Clock mClock = new CompanionPairing.Clock() {
        @Override public long wallTimeMs() { return System.currentTimeMillis(); }
        @Override public long monotonicMs() { return SystemClock.elapsedRealtime(); }
    };
    private final CompanionPairing.Registry mRegistry = new CompanionPairing.Registry();
    /**
     * A 4 MiB receive budget shared by all links' connections.
     */
    private final PendingWindow mWindow = new PendingWindow(4 * 1024 * 1024);
    private final CompanionRtc.Factory mRtc;
    private final ExecutorService mWorker = Executors.newCachedThreadPool(
            r -> new Thread(r, "taltaren-companion"));
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "taltaren-companion-timer"));
    /**
     * Links from beginPairing until finish, guarded by the controller's monitor.
     */
    private final List<Link> mLinks = new ArrayList<>();
    /**
     * Sessions of the current account; account replaces the list, and sessions and save copy it
     * out.
     */
    private List<CompanionSessions.Session> mSessions = new ArrayList<>();
    private CompanionSessionStore mStore;
    private String mAccount;
    /**
     * Set by finish when an attempt that never activated ends without a reject, and cleared by a
     * new attempt; state reports FAILED only when no link is running.
     */
    private boolean mFailed;
    /**
     * The last connected value acted on, so the service is started or stopped only on a change.
     */
    private boolean mForeground;
    private boolean mClosed;

    public CompanionController(Context context, Backend backend) {
        mContext = context.getApplicationContext();
        mBackend = backend;
        mRtc = new CompanionRtc.Factory(mContext);
        // Checks link deadlines once a second on the timer thread.
        mTimer.scheduleWithFixedDelay(this::checkDeadlines, 1, 1, TimeUnit.SECONDS);
        // Registers this controller with CompanionSessions; close unregisters it.
        CompanionSessions.install(this);
    }

    @Override
    public synchronized CompanionSessions.RuntimeState state() {
        // Precedence: unavailable, then any link awaiting approval, then any link in setup, then
        // connected, then FAILED or IDLE. For example, one connected link plus one attempt still
        // signalling reports CONNECTING.
        if (mClosed || !mBackend.ready()) return CompanionSessions.RuntimeState.UNAVAILABLE;
        boolean setup = false, connected = false;
        for (Link link : mLinks) {
            if (link.scopes != null) connected = true;
            else if (link.approval != null && link.decision == null) return CompanionSessions.RuntimeState.WAITING_APPROVAL;
            else setup = true;
        }
        if (setup) return CompanionSessions.RuntimeState.CONNECTING;
        if (connected) return CompanionSessions.RuntimeState.CONNECTED;
        return mFailed ? CompanionSessions.RuntimeState.FAILED : CompanionSessions.RuntimeState.IDLE;
    }

    /** Takes the browser's pairing code; a malformed, expired or replayed code is refused here. */
    @Override
    public void beginPairing(String secret) throws Exception {
        if (mClosed || !mBackend.ready()) throw new IOException("PHONE_LOCKED");
        // The code is parsed before the lock is taken, so a refused code throws without creating a
        // link.
        final CompanionProtocol.PairingQr qr = CompanionProtocol.PairingQr.parse(secret);
        final Link link;
        synchronized (this) {
            // account runs first, so a switched account loads its own sessions before the new link
            // is added.
            account();
            link = new Link(qr, mBackend.identity());
            mLinks.add(link);
            mFailed = false;
        }
        // The link runs on the worker; publish shows the new state at once.
        mWorker.execute(link);
        publish();
    }

    @Override
    public synchronized CompanionSessions.Approval pendingApproval() {
        for (Link link : mLinks) {
            if (link.approval != null && link.decision == null) return link.approval;
        }
        return null;
    }

    @Override
    public void approve(String attemptId) throws Exception {
        final Link link = pending(attemptId);
        // Approved scopes are the offered ones the backend also allows; for example, offered
        // {calls.control, files.write} with the backend allowing {calls.control} approves
        // {calls.control}.
        final Set<String> approved = new TreeSet<>(link.offered);
        approved.retainAll(mBackend.scopes());
        // The pairing records the approval and approved is set before decide wakes the link, so
        // activate finds both.
        link.pairing.approveOnPhone(link.offered, approved, link.lifetime, true);
        link.approved = approved;
        link.decide(true);
        publish();
    }

    @Override
    public void reject(String attemptId) throws Exception {
        pending(attemptId).decide(false);
        publish();
    }

    private synchronized Link pending(String attemptId) throws IOException {
        for (Link link : mLinks) {
            // Only a link still waiting for a decision matches; a decided, finished or unknown id
            // fails with GONE.
            if (link.id.equals(attemptId) && link.approval != null && link.decision == null) return link;
        }
        throw new IOException("GONE");
    }

    @Override
    public synchronized List<CompanionSessions.Session> sessions() {
        // Refreshes the account on each call, so the list follows an account switch.
        account();
        return new ArrayList<>(mSessions);
    }

    @Override
    public void revoke(String grantId) throws Exception {
        Link active = null;
        synchronized (this) {
            account();
            boolean found = false;
            for (CompanionSessions.Session session : mSessions) found |= session.grantId.equals(grantId);
            // The grant must be listed for the current account; otherwise the call fails with
            // GONE.
            if (!found) throw new IOException("GONE");
            for (Link link : mLinks) {
                if (link.grant != null && link.grant.grantId.equals(grantId)) active = link;
            }
            setState(grantId, CompanionSessions.State.REVOKED);
        }
        // The link is ended outside the lock, since end sends and closes the channel.
        if (active != null) active.end(CompanionSessions.State.REVOKED);
        mBackend.revoked(grantId);
        save();
        publish();
    }

    @Override
    public void revokeAll() throws Exception {
        final List<String> grants = new ArrayList<>();
        // Grants are collected first from the copy returned by sessions, since revoke changes
        // mSessions; expired and already revoked sessions are left alone.
        for (CompanionSessions.Session session : sessions()) {
            if (session.state == CompanionSessions.State.CONNECTED
                    || session.state == CompanionSessions.State.DISCONNECTED) grants.add(session.grantId);
        }
        for (String grant : grants) revoke(grant);
    }

    /** Sends an event to the session of grant, or with null to every session allowed call events. */
    public void sendEvent(String grant, JSONObject event) {
        for (Link link : active(grant)) {
            try {
                // With a null grant, each link's pairing must allow calls.control or the event is
                // skipped; a named grant is sent without that check, and send failures are
                // swallowed per link.
                if (grant == null) link.pairing.authorize("calls.control");
                link.send(CONTROL, event);
            } catch (Exception skipped) {
                // Not allowed, or the link is ending.
            }
        }
    }

    public void sendMedia(String grant, int channel, byte[] packet) {
        for (Link link : active(grant)) {
            synchronized (link.media) {
                // Packets go only to links that have opened this channel; a write failure closes
                // that link's channel.
                if (!link.media.containsKey(channel)) continue;
            }
            try {
                link.send(channel, packet);
            } catch (Exception lost) {
                link.closeChannel();
            }
        }
    }

    public void closeMedia(String grant) {
        closeMedia(grant, -1);
    }

    /** Stops the media channels of grant opened for ownerEpoch, or all of them for -1. */
    public void closeMedia(String grant, long ownerEpoch) {
        // Channels are chosen and removed under the map lock and the browser is told outside it;
        // for example, with {3→7, 4→9}, ownerEpoch 7 closes channel 3 only.
        for (Link link : active(grant)) {
            final List<Integer> closed = new ArrayList<>();
            synchronized (link.media) {
                for (Map.Entry<Integer, Long> item : link.media.entrySet()) {
                    if (ownerEpoch == -1 || item.getValue() == ownerEpoch) closed.add(item.getKey());
                }
                link.media.keySet().removeAll(closed);
            }
            for (int channel : closed) {
                try {
                    link.send(CONTROL, message("media.closed").put("channel", channel));
                } catch (Exception ignored) {
                    // The link is ending.
                }
            }
        }
    }

    public void close() {
        final List<Link> links;
        synchronized (this) {
            // Runs only once; links are ended outside the lock, and the executors stop afterwards.
            if (mClosed) return;
            mClosed = true;
            links = new ArrayList<>(mLinks);
        }
        CompanionSessions.uninstall(this);
        for (Link link : links) link.end(CompanionSessions.State.DISCONNECTED);
        mTimer.shutdownNow();
        mWorker.shutdown();
        mRtc.close();
    }

    /**
     * Snapshot of connected links, filtered by grant id or taking all when the grant is null, so
     * callers can send without holding the controller lock.
     */
    private synchronized List<Link> active(String grant) {
        final List<Link> links = new ArrayList<>();
        for (Link link : mLinks) {
            if (link.scopes != null && (grant == null || link.grant.grantId.equals(grant))) links.add(link);
        }
        return links;
    }

    /** The grant is acknowledged: the link becomes a listed, connected session. */
    private void activate(Link link) throws Exception {
        final long now = System.currentTimeMillis();
        synchronized (this) {
            // Setting scopes marks the link connected; any earlier entry for the same grant is
            // replaced by a fresh CONNECTED session.
            link.scopes = link.approved;
            mSessions.removeIf(session -> session.grantId.equals(link.grant.grantId));
            mSessions.add(new CompanionSessions.Session(link.grant.grantId, mBackend.phoneId(),
                    link.qr.origin, link.approval.browserLabel, now, now, link.grant.expiresAt,
                    CompanionSessions.State.CONNECTED, new ArrayList<>(link.scopes)));
        }
        save();
        foreground();
        publish();
    }

    /** The link's thread has ended: the session is disconnected unless it was revoked or expired. */
    private void finish(Link link) {
        final CompanionSessions.State result;
        synchronized (this) {
            // Only the first call for a link goes on; a link already removed is ignored.
            if (!mLinks.remove(link)) return;
            result = link.ending != null ? link.ending : CompanionSessions.State.DISCONNECTED;
            if (link.scopes != null) setState(link.grant.grantId, result);
            else mFailed = link.decision == null || link.decision;
        }
        link.end(result);
        // controlLost is sent only for connected links that were not revoked.
        if (link.scopes != null && result != CompanionSessions.State.REVOKED) {
            mBackend.controlLost(link.grant.grantId);
        }
        if (link.transport != null) link.transport.destroy();
        save();
        foreground();
        publish();
    }

    private void checkDeadlines() {
        // On the timer thread, a deadline failure with code REVOKED ends the link as revoked and
        // any other code ends it as expired.
        for (Link link : active(null)) {
            try {
                link.pairing.checkDeadline();
            } catch (CompanionProtocol.Failure expired) {
                link.end(expired.code == CompanionProtocol.Code.REVOKED
                        ? CompanionSessions.State.REVOKED : CompanionSessions.State.EXPIRED);
            }
        }
    }

    private synchronized void touch(Link link) {
        final long now = System.currentTimeMillis();
        for (int i = 0; i < mSessions.size(); i++) {
            final CompanionSessions.Session s = mSessions.get(i);
            // Last-active is rewritten only once at least 1000 ms have passed, so frames every 200
            // ms refresh it about once a second.
            if (s.grantId.equals(link.grant.grantId) && now >= s.lastActiveAt + 1000) {
                mSessions.set(i, new CompanionSessions.Session(s.grantId, s.phoneId, s.origin,
                        s.browserLabel, s.createdAt, now, s.expiresAt, s.state, s.scopes));
            }
        }
    }

    /**
     * Callers hold the controller lock.
     */
    private void setState(String grantId, CompanionSessions.State state) {
        for (int i = 0; i < mSessions.size(); i++) {
            if (mSessions.get(i).grantId.equals(grantId)) mSessions.set(i, mSessions.get(i).withState(state));
        }
    }

    /** Loads the sessions of the account; another account or key ends the links of the previous one. */
    private void account() {
        final String stamp;
        try {
            // Called under the controller lock; an unavailable or failing identity leaves the
            // current account and its sessions as they are.
            stamp = mBackend.ready() ? mBackend.identityStamp() : null;
        } catch (Exception unavailable) {
            return;
        }
        if (stamp == null || stamp.equals(mAccount)) return;
        if (mAccount != null) {
            // On a switch, the old links are ended as REVOKED on the worker, outside this lock.
            for (Link link : new ArrayList<>(mLinks)) mWorker.execute(() -> link.end(CompanionSessions.State.REVOKED));
        }
        mAccount = stamp;
        // The list is reset first, so a store that fails to load leaves an empty list rather than
        // the old account's sessions.
        mSessions = new ArrayList<>();
        try {
            mStore = new CompanionSessionStore(mContext, mBackend.phoneId());
            mSessions = mStore.load();
        } catch (IOException e) {
            Log.w(TAG, "Companion sessions unavailable: " + e.getMessage());
        }
    }

    private void save() {
        final CompanionSessionStore store;
        final List<CompanionSessions.Session> sessions;
        // Store and list are taken under the lock and written outside it; write failures are only
        // logged.
        synchronized (this) {
            store = mStore;
            sessions = new ArrayList<>(mSessions);
        }
        if (store == null) return;
        try {
            store.save(sessions);
        } catch (IOException e) {
            Log.w(TAG, "Companion sessions not saved: " + e.getMessage());
        }
    }

    /** The foreground service runs while at least one browser is connected. */
    private void foreground() {
        // Computed from the connected links; only a change starts or stops the service, and API 26
        // needs startForegroundService.
        final boolean connected = !active(null).isEmpty();
        synchronized (this) {
            if (connected == mForeground) return;
            mForeground = connected;
        }
        final Intent intent = new Intent(mContext, CompanionForegroundService.class);
        if (!connected) mContext.stopService(intent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(intent);
        else mContext.startService(intent);
    }

    private static void publish() { CompanionSessions.publishChanged(); }

    private byte[] random(int count) {
        final byte[] value = new byte[count];
        mRandom.nextBytes(value);
        return value;
    }

    private static JSONObject message(String type) throws Exception {
        return new JSONObject().put("v", 1).put("type", type);
    }

    private static JSONObject error(Exception e) throws Exception {
        String code = "INVALID_ARGUMENT";
        // A Failure gives its code name; any other exception gives its message only if that is 1
        // to 32 upper-case letters or underscores, otherwise INVALID_ARGUMENT. For example,
        // IOException("GONE") gives GONE.
        if (e instanceof CompanionProtocol.Failure) code = ((CompanionProtocol.Failure) e).code.name();
        else if (e.getMessage() != null && e.getMessage().matches("[A-Z_]{1,32}")) code = e.getMessage();
        return new JSONObject().put("code", code).put("retryable", false);
    }

    /** The offer or answer of a pairing on the browser's signalling relay. */
    private static String signal(CompanionProtocol.PairingQr qr, String kind, String body) throws IOException {
        final HttpURLConnection http = (HttpURLConnection) new URL(
                qr.relayOrigin + "/" + qr.sessionId + "/" + kind).openConnection();
        try {
            http.setConnectTimeout(5000);
            // The read timeout is the time left before the code expires, clamped to between 1 ms
            // and 60 s; for example, 90 s left gives 60000 ms and an expired code gives 1 ms.
            http.setReadTimeout((int) Math.max(1, Math.min(60_000, qr.expiresAt - System.currentTimeMillis())));
            // With a body the request is a POST of the answer; without one it stays a GET for the
            // offer.
            if (body != null) {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status outside 2xx fails the attempt.
            if (http.getResponseCode() / 100 != 2) throw new IOException("Relay " + http.getResponseCode());
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // The reply is capped at MAX_SDP bytes, checked before each chunk is appended.
                    if (text.size() + read > MAX_SDP) throw new IOException("Relay reply too long");
                    text.write(buffer, 0, read);
                }
            }
            return text.toString("UTF-8");
        } finally {
            http.disconnect();
        }
    }
}
