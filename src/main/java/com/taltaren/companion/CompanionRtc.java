/*
 * Answers a remote WebRTC offer with one pre-negotiated, ordered binary DataChannel and exposes it
 * as a blocking framed connection. WebRTC objects are used on the single worker thread owned by
 * Factory: library callbacks re-post their work there, while caller threads block on latches or on
 * the received queue. answer() builds the peer, applies the offer, creates and sets the answer,
 * then waits until gathering is complete and at least one candidate is collected, returning the
 * answer SDP with those candidates inlined. accept() then waits for the channel to open, and
 * read() and write() move frames of 1 to 65535 bytes. Every error goes through fail(), which keeps
 * the first failure and closes the connection.
 */
package com.taltaren.companion;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** In-process WebRTC DataChannel exposed as the existing framed Noise connection. */
final class CompanionRtc implements CompanionSocket.Connection {
    static final String LABEL = "taltaren-companion-v1";
    static final String PROTOCOL = "taltaren-noise-v1";

    /**
     * Upper bound in milliseconds on how long answer() waits for gathering, further cut by the
     * open deadline.
     */
    static final long GATHER_MS = 5000L;
    /**
     * How long write() waits for the worker to run its send task before it reports a timeout.
     */
    static final long WRITE_MS = 5000L;

    /**
     * Lets posted tasks throw checked exceptions; post(Action) turns any throw into fail().
     */
    private interface Action { void run() throws Exception; }

    /**
     * Pairs a copied inbound message with its receive-window reservation, which stays held until
     * read() hands the message out or close() drops it.
     */
    private static final class Received {
        final byte[] bytes;
        final CompanionController.PendingReservation reservation;
        Received(byte[] bytes, CompanionController.PendingReservation reservation) {
            this.bytes = bytes;
            this.reservation = reservation;
        }
    }

    /**
     * Owns the process-wide library initialization, a lazily built PeerConnectionFactory and the
     * single worker thread that serializes every RTC task of the connections sharing it.
     */
    static final class Factory implements AutoCloseable {
        /**
         * Static and guarded by the Factory.class lock, so PeerConnectionFactory.initialize runs
         * at most once per process even with several Factory instances.
         */
        private static boolean initialized;
        private final Context context;
        private final ExecutorService worker =
                Executors.newSingleThreadExecutor(r -> new Thread(r, "taltaren-companion-rtc"));
        private PeerConnectionFactory factory;
        private volatile boolean closed;

        Factory(Context context) { this.context = context.getApplicationContext(); }

        /**
         * Runs only inside posted tasks, so the factory field is touched by the worker thread
         * alone and needs no lock of its own.
         */
        private PeerConnectionFactory get() throws IOException {
            if (closed) throw new IOException("RTC closed");
            if (factory == null) {
                synchronized (Factory.class) {
                    if (!initialized) {
                        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                                .builder(context).setEnableInternalTracer(false).createInitializationOptions());
                        initialized = true;
                    }
                }
                factory = PeerConnectionFactory.builder()
                        .setFieldTrials("WebRTC-NetworkMonitorAutoDetect/getAllNetworksFromCache:false/")
                        .createPeerConnectionFactory();
            }
            return factory;
        }

        /**
         * Reports rejection as false instead of throwing, so callers can turn a shut-down worker
         * into an RTC failure.
         */
        private boolean post(Runnable task) {
            try {
                worker.execute(task);
                return true;
            } catch (RejectedExecutionException eof) {
                return false;
            }
        }

        @Override public void close() {
            if (closed) return;
            closed = true;
            // Disposal is queued behind tasks already posted, and shutdown() still runs those
            // tasks but rejects new ones, so later posts return false.
            post(() -> {
                PeerConnectionFactory owned = factory;
                if (owned != null) {
                    owned.dispose();
                    factory = null;
                }
            });
            worker.shutdown();
        }
    }

    private final Factory owner;
    private final long openDeadline;
    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            if (s == PeerConnection.IceConnectionState.FAILED ||
                    s == PeerConnection.IceConnectionState.CLOSED) fail("RTC disconnected");
        }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
            // Stored for completeAnswer, which must see both this flag and at least one candidate
            // before it builds the answer.
            gatheringComplete = s == PeerConnection.IceGatheringState.COMPLETE;
            if (gatheringComplete) post(CompanionRtc.this::completeAnswer);
        }
        @Override public void onIceCandidate(IceCandidate candidate) {
            iceEvents.incrementAndGet();
            // Once the answer is built it has already been returned, so later candidates are
            // ignored; only lines with the candidate: prefix are normalized.
            if (closed || localAnswer != null || candidate.sdp == null ||
                    !candidate.sdp.startsWith("candidate:")) return;
            icePrefixes.incrementAndGet();
            String line = CompanionRtcSdp.candidate(candidate.sdp.substring("candidate:".length()));
            // A null from CompanionRtcSdp.candidate means the candidate is not kept.
            if (line == null) return;
            synchronized (localCandidates) {
                if (localCandidates.contains(line)) return;
                // Holds at most 32 distinct lines; a 33rd distinct candidate fails the whole
                // connection.
                if (localCandidates.size() >= 32) {
                    fail("RTC candidate limit"); return;
                }
                localCandidates.add(line);
            }
            // Covers gathering that completed with no usable candidate: a later candidate retries
            // building the answer.
            if (gatheringComplete) post(CompanionRtc.this::completeAnswer);
        }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            synchronized (localCandidates) {
                for (IceCandidate candidate : candidates) {
                    if (candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) continue;
                    // Normalizes the same way as onIceCandidate so the removed line matches the
                    // stored one; a null result matches nothing because null is never stored.
                    localCandidates.remove(CompanionRtcSdp.candidate(
                            candidate.sdp.substring("candidate:".length())));
                }
            }
        }
        @Override public void onAddStream(MediaStream stream) { fail("Unexpected RTC media"); }
        @Override public void onDataChannel(DataChannel channel) {
            // Only the locally negotiated channel is expected; a channel the remote opens is
            // closed and disposed on the worker before the connection fails.
            owner.post(() -> { channel.close(); channel.dispose(); });
            fail("Unexpected RTC channel");
        }
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { fail("Unexpected RTC track"); }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onRenegotiationNeeded() { }
        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
    };
    private final DataChannel.Observer channelObserver = new DataChannel.Observer() {
        @Override public void onStateChange() {
            // Channel state is read on the worker; OPEN releases accept(), while CLOSING or CLOSED
            // fails the connection.
            post(() -> {
                DataChannel.State state = channel.state();
                if (state == DataChannel.State.OPEN) {
                    stage = "connected";
                    opened.countDown();
                }
                else if (state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED)
                    fail("RTC channel closed");
            });
        }
        @Override public void onBufferedAmountChange(long bytes) { }
        @Override public void onMessage(DataChannel.Buffer buffer) {
            if (closed) return;
            int size = buffer.data.remaining();
            // Only binary messages of 1 to 65535 bytes are accepted, the same bounds write()
            // enforces for outgoing frames.
            if (!buffer.binary || size < 1 || size > 65535) {
                fail("RTC invalid message");
                return;
            }
            // Charges the message against the shared inbound window; a null reservation means the
            // window is full and the connection fails.
            CompanionController.PendingReservation reservation = inbound.acquire(size);
            if (reservation == null) { fail("RTC receive window exceeded"); return; }
            byte[] copy = new byte[size];
            buffer.data.get(copy);
            synchronized (received) {
                // Rechecked under the queue lock because close() drains the queue under that same
                // lock; without it a message added after the drain would keep its reservation
                // forever.
                if (closed) {
                    Arrays.fill(copy, (byte) 0);
                    reservation.close();
                    return;
                }
                received.addLast(new Received(copy, reservation));
                received.notifyAll();
            }
        }
    };
    /**
     * Guarded by its own monitor; read() waits on it and onMessage and close() notify it.
     */
    private final ArrayDeque<Received> received = new ArrayDeque<>();
    private final ArrayList<String> localCandidates = new ArrayList<>();
    private final AtomicInteger iceEvents = new AtomicInteger();
    private final AtomicInteger icePrefixes = new AtomicInteger();
    /**
     * Counted down by completeAnswer on success or by close(), so waiters always wake and must
     * check localAnswer or failure.
     */
    private final CountDownLatch answerReady = new CountDownLatch(1);
    private final CountDownLatch opened = new CountDownLatch(1);
    /**
     * Keeps only the first failure, so later secondary errors never hide the original cause.
     */
    private final AtomicReference<IOException> failure = new AtomicReference<>();
    private final int maxBuffered;
    private volatile boolean gatheringComplete;
    private volatile boolean closed;
    private volatile boolean authenticated;
    private volatile String localAnswer;
    private volatile String stage = "new";
    /**
     * Created, used and disposed only inside worker tasks.
     */
    private PeerConnection peer;
    private DataChannel channel;
    private final CompanionController.PendingWindow inbound;

    CompanionRtc(Factory factory, long openDeadline,
                 CompanionController.PendingWindow inbound, int limit) {
        owner = factory;
        this.openDeadline = openDeadline;
        this.inbound = inbound;
        maxBuffered = bufferedLimit(limit);
    }

    String diagnostic() {
        int privateCandidates;
        synchronized (localCandidates) { privateCandidates = localCandidates.size(); }
        IOException error = failure.get();
        return stage + " [events=" + iceEvents.get() + ",private=" + privateCandidates +
                ",complete=" + gatheringComplete + "]" +
                (error == null ? "" : " / " + error.getMessage());
    }

    /**
     * Send buffer cap in bytes: 2,359,296 when the negotiated value is 4, otherwise 524,288.
     */
    static int bufferedLimit(int negotiated) {
        return negotiated == 4 ? 2_359_296 : 512 * 1024;
    }

    /** Blocks until the local answer with the gathered candidates is ready. */
    String answer(String offerText) throws IOException {
        // Sanitizing runs on the caller thread, so a rejected offer throws before anything is
        // posted.
        String offer = CompanionRtcSdp.sanitize(offerText);
        // Each step of the chain, from remote description to answer to local description, re-posts
        // to the worker from its callback, and any failure reaches DescriptionObserver.
        post(() -> {
            stage = "factory";
            PeerConnection.RTCConfiguration configuration =
                    new PeerConnection.RTCConfiguration(Collections.emptyList());
            configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
            configuration.continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
            configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            peer = owner.get().createPeerConnection(configuration, observer);
            if (peer == null) throw new IOException("RTC unavailable");
            stage = "data-channel";
            peer.setAudioPlayout(false);
            peer.setAudioRecording(false);
            // Negotiated out of band: both peers must use the same channel id.
            DataChannel.Init channelInit = new DataChannel.Init();
            // Both sides create the channel themselves with id 0, so no in-band channel opening
            // takes place.
            channelInit.negotiated = true;
            channelInit.id = 0;
            channelInit.ordered = true;
            channelInit.protocol = PROTOCOL;
            // -1 leaves both retransmit limits unset, which together with ordered delivery gives a
            // reliable channel.
            channelInit.maxRetransmits = -1;
            channelInit.maxRetransmitTimeMs = -1;
            channel = peer.createDataChannel(LABEL, channelInit);
            if (channel == null) throw new IOException("RTC channel unavailable");
            channel.registerObserver(channelObserver);
            stage = "remote-description";
            peer.setRemoteDescription(new DescriptionObserver() {
                @Override public void onSetSuccess() {
                    post(() -> {
                        stage = "answer-description";
                        peer.createAnswer(new DescriptionObserver() {
                            @Override public void onCreateSuccess(SessionDescription description) {
                                post(() -> {
                                    stage = "local-description";
                                    peer.setLocalDescription(new DescriptionObserver() {
                                        @Override public void onSetSuccess() {
                                            stage = "gathering";
                                        }
                                    }, description);
                                });
                            }
                        }, new MediaConstraints());
                    });
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, offer));
        });
        // Waits for whichever is shorter; with 3000 ms left before openDeadline it waits 3000 ms,
        // and if the deadline has passed it fails at once.
        await(answerReady, Math.min(GATHER_MS, openDeadline - SystemClock.elapsedRealtime()));
        // close() also releases answerReady, so a null answer here means the wait ended without
        // success.
        if (localAnswer == null) throw fail("RTC gathering failed");
        return localAnswer;
    }

    CompanionSocket.Connection accept() throws IOException {
        // Returns only after the channel reached OPEN; a failure recorded meanwhile is thrown
        // instead.
        await(opened, openDeadline - SystemClock.elapsedRealtime());
        return this;
    }

    /**
     * After this call read() waits without a deadline; before it, reads are limited by
     * openDeadline.
     */
    void authenticated() { authenticated = true; }

    /**
     * Wraps the action so it is skipped once closed and any Exception or LinkageError becomes a
     * recorded failure; a rejected post fails the connection too.
     */
    private void post(Action action) {
        if (!owner.post(() -> {
            if (closed) return;
            try { action.run(); }
            catch (Exception | LinkageError ignored) {
                fail("RTC operation failed: " + ignored.getClass().getSimpleName());
            }
        })) fail("RTC closed");
    }

    private void await(CountDownLatch latch, long millis) throws IOException {
        // A non-positive wait fails at once as a timeout instead of waiting forever.
        try { if (millis <= 0 || !latch.await(millis, TimeUnit.MILLISECONDS)) throw fail("RTC timeout"); }
        catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            throw fail("RTC interrupted");
        }
        // The recorded failure is checked before the closed flag so callers see the first cause
        // rather than a bare closed message.
        IOException error = failure.get();
        if (error != null) throw error;
        if (closed) throw new IOException("RTC closed");
    }

    /**
     * Only the first message is kept and close() returns early after the first call, so the
     * returned exception may be one recorded earlier by another thread.
     */
    private IOException fail(String message) {
        IOException error = new IOException(message);
        failure.compareAndSet(null, error);
        close();
        return failure.get();
    }

    /**
     * Runs on the worker whenever gathering completes or a candidate arrives afterwards;
     * localAnswer makes it finish at most once.
     */
    private void completeAnswer() throws IOException {
        if (localAnswer != null || !gatheringComplete) return;
        ArrayList<String> candidates;
        synchronized (localCandidates) { candidates = new ArrayList<>(localCandidates); }
        if (candidates.isEmpty()) {
            // No usable candidate yet; a later candidate retries the answer.
            stage = "gathering-wait-network";
            return;
        }
        SessionDescription local = peer.getLocalDescription();
        if (local == null || local.type != SessionDescription.Type.ANSWER)
            throw new IOException("RTC answer missing");
        StringBuilder builder = new StringBuilder();
        // Drops blank lines, candidate lines and end markers from the library's answer, so the
        // result carries exactly the collected candidates followed by one end marker, each line
        // ending in CRLF.
        for (String line : local.description.split("\\r?\\n")) {
            if (line.isEmpty() || line.startsWith("a=candidate:") ||
                    line.equals("a=end-of-candidates")) continue;
            builder.append(line).append("\r\n");
        }
        for (String candidate : candidates) builder.append(candidate).append("\r\n");
        builder.append("a=end-of-candidates\r\n");
        stage = "answer-validation[events=" + iceEvents.get() + ",prefixes=" +
                icePrefixes.get() + ",privateEvents=" + candidates.size() + "," +
                CompanionRtcSdp.diagnosticSummary(builder.toString()) + "]";
        // The assembled answer is sanitized again, so a rejection throws here and the posted
        // wrapper fails the connection.
        localAnswer = CompanionRtcSdp.sanitize(builder.toString());
        stage = "answer-ready";
        answerReady.countDown();
    }

    @Override public byte[] read() throws IOException {
        synchronized (received) {
            while (received.isEmpty() && !closed) {
                // A wait of 0 means no timeout for Object.wait, used only once authenticated;
                // before that a deadline already passed fails the read.
                long wait = authenticated ? 0 : openDeadline - SystemClock.elapsedRealtime();
                if (!authenticated && wait <= 0) throw fail("RTC read timeout");
                try { received.wait(wait); }
                catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    throw fail("RTC interrupted");
                }
            }
            // close() empties the queue, so a closed connection never returns queued messages.
            if (closed) throw new IOException("RTC closed");
            Received next = received.removeFirst();
            // Releasing the reservation here frees window space as soon as the message leaves the
            // queue.
            next.reservation.close();
            return next.bytes;
        }
    }

    @Override public void write(byte[] source) throws IOException {
        if (source == null || source.length < 1 || source.length > 65535)
            throw new IOException("RTC message size");
        // Sends a private copy that is zeroed after the send attempt, leaving the caller's array
        // unchanged.
        byte[] frame = source.clone();
        CountDownLatch result = new CountDownLatch(1);
        if (!owner.post(() -> {
            try {
                if (closed || channel == null || channel.state() != DataChannel.State.OPEN)
                    throw new IOException("RTC closed");
                // Refuses a frame that would push the channel's buffered bytes past maxBuffered;
                // with a cap of 524,288 and 500,000 buffered, a 30,000-byte frame gives 530,000
                // and fails.
                if (channel.bufferedAmount() + frame.length > maxBuffered ||
                        !channel.send(new DataChannel.Buffer(ByteBuffer.wrap(frame), true)))
                    throw new IOException("RTC backpressure");
            } catch (Exception ignored) {
                fail("RTC send failed");
            }
            finally {
                Arrays.fill(frame, (byte) 0);
                result.countDown();
            }
        })) {
            // The worker rejected the task, so the copy is zeroed here because the task will never
            // run.
            Arrays.fill(frame, (byte) 0);
            throw fail("RTC closed");
        }
        await(result, WRITE_MS);
    }

    @Override public void close() {
        // Under the queue lock, close() marks closed, zeroes and releases every queued message and
        // wakes blocked readers.
        synchronized (received) {
            if (closed) return;
            closed = true;
            while (!received.isEmpty()) {
                Received stale = received.removeFirst();
                Arrays.fill(stale.bytes, (byte) 0);
                stale.reservation.close();
            }
            received.notifyAll();
        }
        // Both latches are released so threads in answer() or accept() stop waiting and see the
        // failure or closed state.
        answerReady.countDown();
        opened.countDown();
        // Channel and peer are unregistered, closed and disposed on the worker, in that order,
        // after tasks already queued.
        owner.post(() -> {
            if (channel != null) {
                channel.unregisterObserver();
                channel.close();
                channel.dispose();
                channel = null;
            }
            if (peer != null) {
                peer.close();
                peer.dispose();
                peer = null;
            }
        });
    }

    /**
     * Base SDP observer whose success callbacks do nothing unless overridden, while any create or
     * set failure fails the connection.
     */
    private class DescriptionObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String message) { fail("RTC description rejected"); }
        @Override public void onSetFailure(String message) { fail("RTC description rejected"); }
    }
}
