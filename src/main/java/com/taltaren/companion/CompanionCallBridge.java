/*
 * Runs one phone call on behalf of a browser companion. Versioned JSON commands are checked,
 * deduplicated by requestId and turned into Backend calls. Each change to the native call, as seen
 * in Backend snapshots, raises a revision number. Each change is also broadcast as a call.state
 * event. While a browser owns the call, a Route receives engine audio and VP9 frames, splits them
 * into media packets and sends them to the Sink. Packets arriving from the browser are checked,
 * reassembled and injected back into the engine. The owner, the last snapshot, the revision and
 * the receipts are guarded by the bridge's monitor. A one-second tick checks heartbeats and hangs
 * up calls whose recovery window expired.
 */
package com.taltaren.companion;

import android.os.SystemClock;

import com.taltaren.call.MediaCallEngine;
import com.taltaren.call.media.MediaCallManager;
import com.taltaren.call.media.Vp9FrameHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Owns exactly one phone-hosted browser call and bounds every media ingress. */
public final class CompanionCallBridge implements AutoCloseable {
    /**
     * These track and codec ids appear in media packet headers and call.media.config events, and
     * acceptMedia and configure compare incoming values against them.
     */
    public static final int AUDIO_TRACK = 1, VIDEO_TRACK = 2;
    public static final int PCM_S16LE = 1, VP9 = 2;
    /**
     * The 66 header bytes are call UUID (16), epoch (8), track (4), config (8), rotation (2),
     * sequence (8), pts (8), index (2), count (2), flags (2), codec (2) and length (4), all
     * big-endian. A full fragment plus header is 65,503 bytes, the same ceiling execute applies to
     * a command.
     */
    public static final int HEADER_BYTES = 66, MAX_FRAGMENT = 65437, MAX_VIDEO_BYTES = 2_097_152;
    /**
     * Once a route is lost, the call may be recovered within this window; after it, tick hangs up.
     */
    private static final long RECOVERY_MS = 10_000;

    /**
     * emitState sends control events with a null grant, while media config and resync events carry
     * the owning route's grant.
     */
    public interface Sink {
        void sendControl(String grant, JSONObject event);
        void sendMedia(String grant, int track, byte[] payload);
        void closeMedia(String grant);
        /**
         * Sinks that do not override this drop the epoch and close by grant alone.
         */
        default void closeMedia(String grant, long epoch) { closeMedia(grant); }
    }

    /**
     * The native call side: refresh polls snapshot, and commands map onto prepare, dial, accept
     * and hangup.
     */
    public interface Backend {
        MediaCallEngine engine();
        Snapshot snapshot();
        boolean dial(String peerId, boolean video);
        boolean prepareRemoteCall(String peerId, boolean video, boolean incoming);
        default void abandonPrepared(String callId) { }
        boolean accept(String callId);
        boolean hangup(String callId);
        /**
         * Hangs up only if the current snapshot still shows this callId and generation, so a stale
         * request cannot end a newer call; a negative (unknown) generation is always refused.
         */
        default boolean hangup(String callId, long generation) {
            Snapshot current = snapshot();
            return current != null && generation >= 0 && current.generation == generation
                && callId != null && callId.equals(current.callId) && hangup(callId);
        }
    }

    /**
     * Immutable view of the native call. The state is masked to 0–255, and state 0 is treated as
     * no call by every check in the bridge.
     */
    public static final class Snapshot {
        public final String callId, peer;
        public final int state; public final boolean video; public final long generation;
        public Snapshot(String callId, int state, String peer, boolean video, long generation) {
            this.callId = callId; this.state = state & 0xff; this.peer = peer; this.video = video;
            this.generation = generation;
        }
    }

    public static final class Failure extends Exception {
        /**
         * The code string is the error code the caller sees, for example CALL_STALE or
         * INVALID_MEDIA.
         */
        public final String code; Failure(String code) { super(code); this.code = code; }
    }

    /**
     * The result of a completed command, stored with the SHA-256 of its exact request bytes so
     * that a retry with the same requestId replays the answer.
     */
    private static final class Receipt {
        final byte[] hash; final String result;
        Receipt(byte[] h, String r) { hash = h; result = r; }
    }

    /**
     * Reassembly state for one incoming video frame. The header fields must stay identical across
     * its fragments, and next is the index of the fragment expected next.
     */
    private static final class Incoming {
        final long config, sequence, pts; final int rotation, flags, count;
        final long started = SystemClock.elapsedRealtime(); int length, next;
        final byte[] bytes;
        Incoming(long c, long s, long p, int r, int f, int n) {
            config = c; sequence = s; pts = p; rotation = r; flags = f; count = n;
            // Sized for the announced fragment count but capped at 2 MiB; for example, n = 3 gives
            // 196,311 bytes, while n = 33 would need 2,159,421 bytes and is capped at 2,097,152.
            bytes = new byte[Math.min(MAX_VIDEO_BYTES, n * MAX_FRAGMENT)];
        }
        /**
         * Requiring next == i means fragments must arrive strictly in order, with no gaps or
         * repeats.
         */
        boolean matches(long c, long s, long p, int r, int f, int n, int i) {
            return config == c && sequence == s && pts == p && rotation == r
                && flags == f && count == n && next == i;
        }
    }

    /**
     * One ownership of the call by a browser grant, identified by a fresh epoch. Inactive routes
     * are never reactivated; recovery replaces them with a new Route.
     */
    private final class Route implements MediaCallManager.CompanionMedia {
        final String grant, sessionEpoch, callId; final long epoch; final boolean videoCall;
        /**
         * These are volatile because the engine's media threads and the send workers read them
         * without taking the bridge lock.
         */
        volatile boolean active = true, muted, videoPaused;
        volatile boolean outVideoNeedsKey = true;
        volatile long lastHeartbeat = SystemClock.elapsedRealtime(), lostAt;
        /**
         * A generation of -1 means not yet known; refresh or attach fills it in once the snapshot
         * shows this call.
         */
        long generation = -1; long lastResync; boolean hangupRequested;
        boolean recoverable;
        long outAudioSequence, outAudioPts, outVideoSequence, outVideoPts, outVideoConfig = 1;
        int outWidth = 640, outHeight = 360, audioCount;
        long inAudioConfig = 1, inAudioSequence, inAudioPts = -1;
        long inVideoConfig, inVideoSequence, inVideoPts = -1;
        int inWidth, inHeight; boolean inVideoNeedsKey = true;
        final Object audioInputLock = new Object(), videoInputLock = new Object();
        /**
         * Collects engine samples until a full 960-sample frame (1,920 bytes of PCM) is ready.
         */
        short[] audioPartial = new short[960];
        Incoming incomingVideo;

        Route(String grant, String sessionEpoch, String callId, long epoch, boolean videoCall) {
            this.grant = grant; this.sessionEpoch = sessionEpoch; this.callId = callId;
            this.epoch = epoch; this.videoCall = videoCall;
        }
        /**
         * Engine samples arrive in arbitrary batch sizes and are repacked into fixed 960-sample
         * little-endian frames, each queued for sending.
         */
        @Override public synchronized void onAudio(short[] pcm, long ts) {
            if (!active) return;
            for (short sample : pcm) {
                audioPartial[audioCount++] = sample;
                if (audioCount != 960) continue;
                byte[] frame = new byte[1920];
                ByteBuffer out = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                for (short value : audioPartial) out.putShort(value);
                audioCount = 0;
                // The pts advances by at least 20,000 per frame even if ts stalls. For example,
                // with a previous pts of 40,000 and ts of 50,000, the new pts is 60,000.
                long pts = Math.max(outAudioPts + 20_000, ts), sequence = ++outAudioSequence;
                outAudioPts = pts;
                // Audio is queued with partial=false, so a dropped audio frame does not force the
                // next video frame to be a key frame.
                enqueue(audio, () -> send(this, AUDIO_TRACK, PCM_S16LE, 1, sequence, pts,
                    0, false, frame), false);
            }
        }
        /**
         * Outgoing video is dropped until a key frame arrives, because the receiver cannot decode
         * delta frames without a preceding key frame.
         */
        @Override public synchronized void onVideo(byte[] vp9, int width, int height, int rotation,
                                                   boolean key, long pts) {
            if (!active || !videoCall || (outVideoNeedsKey && !key)) return;
            // A resolution change is accepted only on a key frame. It bumps the config revision
            // and re-announces the configs so the browser learns the new size before decoding.
            if (width != outWidth || height != outHeight) {
                if (!key) { outVideoNeedsKey = true; return; }
                outWidth = width; outHeight = height; outVideoConfig++; configs(this);
            }
            // Timestamps are forced to increase by at least 1 even if the engine repeats a pts.
            long sequence = ++outVideoSequence, timestamp = Math.max(outVideoPts + 1, pts);
            long config = outVideoConfig;
            outVideoPts = timestamp;
            // The key-frame requirement is cleared only after a frame is actually queued, so a
            // rejected key frame keeps the stream waiting for the next one.
            if (enqueue(video,
                () -> send(this, VIDEO_TRACK, VP9, config, sequence, timestamp, rotation, key, vp9),
                true)) { outVideoNeedsKey = false; }
        }
        /**
         * The executors use AbortPolicy, so a full queue throws here and the frame is dropped
         * rather than blocking the media thread.
         */
        private boolean enqueue(ThreadPoolExecutor executor, Runnable work, boolean partial) {
            try { executor.execute(work); return true; }
            catch (RuntimeException e) { if (partial) outVideoNeedsKey = true; return false; }
        }
    }

    private volatile boolean closed;
    private final Backend backend; private final Sink sink;
    /**
     * A single control thread runs tick and delivers control events and closeMedia calls in
     * submission order, outside the bridge lock.
     */
    private final ScheduledExecutorService control =
        Executors.newSingleThreadScheduledExecutor(r ->
            new Thread(r, "taltaren-companion-call"));
    /**
     * Each worker has one thread and a short bounded queue (6 audio frames, 2 video frames), which
     * caps the send backlog.
     */
    private final ThreadPoolExecutor audio = worker("taltaren-companion-audio", 6),
        video = worker("taltaren-companion-video", 2);
    /**
     * Insertion order lets the first key in the map serve as the oldest receipt when the table is
     * evicted.
     */
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();
    /**
     * epochCounter only grows, so every Route gets a distinct epoch. revision rises on every
     * visible change and is what commands must quote as expectedRevision.
     */
    private Route owner; private long epochCounter, revision = 1; private Snapshot observed;

    public CompanionCallBridge(Backend backend, Sink sink) {
        if (backend == null || sink == null) throw new IllegalArgumentException("Missing call bridge boundary");
        this.backend = backend; this.sink = sink; observed = backend.snapshot();
        // When the backend has no snapshot yet, an idle placeholder is used so later checks never
        // see a null observed.
        if (observed == null) observed = new Snapshot(null, 0, null, false, 0);
        control.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }
    private static ThreadPoolExecutor worker(String name, int queue) {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(queue), r -> new Thread(r, name),
            new ThreadPoolExecutor.AbortPolicy());
    }

    public JSONObject execute(String grant, String sessionEpoch,
                              Set<String> scopes, JSONObject command)
            throws Exception {
        return execute(grant, sessionEpoch, scopes, command.toString().getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject execute(String grant, String sessionEpoch,
                              Set<String> scopes, byte[] utf8)
            throws Exception {
        // The size cap is applied before parsing, matching the 65,503-byte maximum media packet.
        if (utf8 == null || utf8.length > 65_503) throw new Failure("INVALID_REQUEST");
        // The bytes are copied so that parsing and the receipt hash work on the same content even
        // if the caller reuses its array.
        utf8 = utf8.clone();
        return executeParsed(grant, sessionEpoch, scopes, CompanionJson.object(utf8),
            MessageDigest.getInstance("SHA-256").digest(utf8));
    }

    /**
     * Validates the grant, scope and envelope, replays receipts, dispatches on op, and stores the
     * resulting state as this request's receipt.
     */
    private synchronized JSONObject executeParsed(String grant, String sessionEpoch,
                                                  Set<String> scopes, JSONObject cmd, byte[] hash)
            throws Exception {
        if (closed || grant == null || sessionEpoch == null || scopes == null
            || !scopes.contains("calls.control")) throw new Failure("NOT_APPROVED");
        if (cmd.getInt("v") != 1 || !"command".equals(CompanionJson.string(cmd, "type", 32))
            || !sessionEpoch.equals(CompanionJson.string(cmd, "sessionEpoch", 19)))
            throw new Failure("INVALID_REQUEST");
        // The bridge refreshes before dispatching, so every state check below sees the native call
        // as it is now.
        refresh(); String op = CompanionJson.string(cmd, "op", 64);
        String requestId = CompanionJson.string(cmd, "requestId", 22);
        // A requestId must be exactly 22 characters from the URL-safe base64 alphabet.
        if (!requestId.matches("[A-Za-z0-9_-]{22}")) throw new Failure("INVALID_REQUEST");
        JSONObject args = cmd.getJSONObject("args");
        // call.state only reads, so it is neither deduplicated nor stored as a receipt.
        if ("call.state".equals(op)) return state();

        // Receipts are scoped per grant and session epoch, so the same requestId from another
        // session is a separate request.
        String key = grant + ':' + sessionEpoch + ':' + requestId;
        Receipt previous = receipts.get(key);
        if (previous != null) {
            if (!MessageDigest.isEqual(hash, previous.hash)) throw new Failure("REQUEST_ID_REUSE");
            return new JSONObject(previous.result);
        }
        // At most 256 receipts are kept, so when the table is full the oldest one is evicted to
        // make room.
        if (receipts.size() >= 256) receipts.remove(receipts.keySet().iterator().next());

        // Dialing requires no native call and no owner. The call is prepared first, the route is
        // attached, and dial runs last; each failure undoes what was already set up.
        if ("call.dial".equals(op)) {
            mediaScope(scopes);
            if (observed.state != 0 || owner != null) throw new Failure("CALL_BUSY");
            String peer = args.getString("peerId");
            // A peerId must be exactly 44 characters, and only the browser route is allowed, which
            // is also the default when route is absent.
            if (peer.length() != 44 || !"browser".equals(args.optString("route", "browser")))
                throw new Failure("INVALID_REQUEST");
            boolean video = args.optBoolean("video", false);
            if (!backend.prepareRemoteCall(peer, video, false))
                throw new Failure("PHONE_INTERACTION_REQUIRED");
            // Re-reading the snapshot confirms that preparation did not race with another call or
            // change the peer or video flag.
            Snapshot prepared = backend.snapshot();
            if (prepared == null || prepared.state != 0 || !peer.equals(prepared.peer)
                || prepared.video != video) throw new Failure("CALL_STALE");

            Route next;
            // If attaching fails, the prepared call is abandoned so the backend is not left
            // holding it.
            try { next = attach(grant, sessionEpoch, prepared.callId, video); }
            catch (Failure failure) { backend.abandonPrepared(prepared.callId); throw failure; }
            boolean started;
            try { started = backend.dial(peer, video); }
            catch (RuntimeException e) { failedPrepared(next); throw e; }
            if (!started) { failedPrepared(next); throw new Failure("CALL_FAILED"); }
            // The media configs are sent only after the dial started and the snapshot was
            // refreshed.
            refresh(); configs(next);
        } else if ("call.accept".equals(op)) {
            // Accepting takes ownerEpoch "0" because no route owns the call yet; the call must be
            // in state 1 and unowned.
            mediaScope(scopes); checkCall(args, false);
            if (observed.state != 1 || owner != null) throw new Failure("CALL_STALE");
            String expected = observed.callId;
            // The callId is captured before preparation, so a call replaced while preparing is
            // detected as stale.
            if (!backend.prepareRemoteCall(observed.peer, observed.video, true))
                throw new Failure("PHONE_INTERACTION_REQUIRED");
            Snapshot prepared = backend.snapshot();
            if (prepared == null || prepared.state != 1
                || !expected.equals(prepared.callId)) throw new Failure("CALL_STALE");
            Route next = attach(grant, sessionEpoch, expected, observed.video);
            boolean started;
            // If accept throws or returns false, the just-attached route is marked lost so the
            // engine's media hook is cleared.
            try { started = backend.accept(expected); }
            catch (RuntimeException e) { routeLost(next); throw e; }
            if (!started) {
                routeLost(next);
                throw new Failure("CALL_STALE");
            }
            refresh(); configs(next);
        } else if ("call.reject".equals(op)) {
            // Rejecting needs no media scope and no owner, and it goes through the
            // generation-checked hangup.
            checkCall(args, false);
            if (observed.state != 1 || owner != null
                || !backend.hangup(observed.callId, observed.generation))
                throw new Failure("CALL_STALE");
            refresh();
        } else {
            // Every remaining op requires the caller to own the route. Only hangup and resync are
            // allowed on a lost route, hangup to end the call and resync to recover it.
            Route route = checkOwner(grant, sessionEpoch, args,
                "call.media.resync".equals(op) || "call.hangup".equals(op));
            if ("call.hangup".equals(op)) {
                if (!backend.hangup(route.callId, route.generation)) throw new Failure("CALL_STALE");
                routeLost(route); refresh();
            } else if ("call.mute".equals(op)) {
                boolean want = args.getBoolean("muted");
                // The engine state is queried first, and the second MediaCtrl call is issued only
                // when the reported bit differs from the request, so repeating the same command
                // changes nothing.
                boolean actual = (backend.engine().MediaCtrl(0, 0, -1, null) & 4) != 0;
                if (actual != want) backend.engine().MediaCtrl(0, 1, 0, null);
                route.muted = want; revision++; emitState();
            } else if ("call.video".equals(op)) {
                if (!observed.video) throw new Failure("UNSUPPORTED");
                boolean on = args.getBoolean("enabled");
                // Bit 0x10 is set while outgoing video is paused.
                boolean actual = (backend.engine().MediaCtrl(2, 0, -1, null) & 0x10) == 0;
                if (actual != on) backend.engine().MediaCtrl(2, 1, 0, null);
                route.videoPaused = !on; revision++; emitState();
            } else if ("call.media.configure".equals(op)) {
                mediaScope(scopes); configure(route, args);
            } else if ("call.media.resync".equals(op)) {
                mediaScope(scopes);
                // A resync on a lost route first tries to recover it under a new epoch, then asks
                // for a fresh key frame and re-sends the configs.
                if (!route.active) route = recover(route);
                route.outVideoNeedsKey = true; configs(route);
            } else if ("call.route".equals(op)) {
                // Switching the audio route is never done remotely; the request is always refused
                // as needing the phone.
                throw new Failure("PHONE_INTERACTION_REQUIRED");
            } else throw new Failure("UNSUPPORTED");
        }
        // Successful commands answer with the full state, and that same text is what a retry
        // receives.
        JSONObject result = state();
        receipts.put(key, new Receipt(hash, result.toString()));
        return result;
    }

    private static void mediaScope(Set<String> scopes) throws Failure {
        if (!scopes.contains("calls.media")) throw new Failure("NOT_APPROVED");
    }

    /**
     * Creates and installs a new owning route for callId. The route is installed only if the
     * engine accepts it as its companion media.
     */
    private Route attach(String grant, String sessionEpoch, String callId, boolean video)
            throws Failure {
        try {
            // The round-trip check rejects any callId that is not a canonical lowercase UUID
            // string, since send and acceptMedia rebuild the id through UUID.
            if (!UUID.fromString(callId).toString().equals(callId)) throw new IllegalArgumentException();
        } catch (Exception e) { throw new Failure("CALL_FAILED"); }
        if (epochCounter == Long.MAX_VALUE) throw new Failure("LIMIT_EXCEEDED");
        Route next = new Route(grant, sessionEpoch, callId, ++epochCounter, video);
        if (!backend.engine().setCompanionMedia(next)) throw new Failure("CALL_BUSY");
        // For a call the snapshot already shows, the generation is copied now; for a fresh dial it
        // stays -1 until refresh sees the call.
        if (observed.state != 0 && callId.equals(observed.callId)) next.generation = observed.generation;
        owner = next;
        revision++;
        return next;
    }

    /**
     * Undoes an outgoing dial that failed. While the call is still idle and the engine gives the
     * prepared media back, it is abandoned and ownership is cleared. If the call already went past
     * idle, it is hung up instead, provided its generation matches or is still unknown.
     */
    private void failedPrepared(Route route) {
        routeLost(route);
        Snapshot current = backend.snapshot();
        if (current != null && current.state == 0 && route.callId.equals(current.callId)
            && backend.engine().abortPreparedCompanionMedia(route)) {
            backend.abandonPrepared(route.callId);
            if (owner == route) owner = null;
            revision++; refresh(); emitState();
        } else if (current != null && current.state != 0 && route.callId.equals(current.callId)
            && (route.generation < 0 || route.generation == current.generation)) {
            backend.hangup(route.callId, current.generation); refresh();
        }
    }

    /**
     * Optimistic concurrency check: callId and expectedRevision must match the current view.
     * ownerEpoch must equal the owner's epoch for owner-only commands and be "0" otherwise.
     */
    private void checkCall(JSONObject args, boolean requireOwner) throws Exception {
        if (observed.state == 0 || observed.callId == null
            || !observed.callId.equals(args.getString("callId"))
            || !Long.toString(revision).equals(args.getString("expectedRevision")))
            throw new Failure("CALL_STALE");
        String requestedOwner = requireOwner && owner != null
            ? Long.toString(owner.epoch) : "0";
        if (!requestedOwner.equals(args.getString("ownerEpoch")))
            throw new Failure("CALL_STALE");
    }

    /**
     * allowLost lets commands reach an inactive owner; any other grant or session is rejected even
     * if it supplies the right epoch.
     */
    private Route checkOwner(String grant, String sessionEpoch, JSONObject args,
                             boolean allowLost) throws Exception {
        checkCall(args, true);
        if (owner == null || !owner.grant.equals(grant)
            || !owner.sessionEpoch.equals(sessionEpoch)
            || (!owner.active && !allowLost)) throw new Failure("CALL_STALE");
        return owner;
    }

    /**
     * Returns 0 unless the lost route is still recoverable for the same call and generation.
     * Otherwise it returns what is left of the 10 s window; for example, lost at 3,000 ms and now
     * 7,000 ms gives 6,000. The inner max guards against negative elapsed time.
     */
    private long recoveryRemaining(Route route) {
        if (closed || route == null || route.active || !route.recoverable
            || route.hangupRequested || observed.state == 0
            || !route.callId.equals(observed.callId)
            || route.generation != observed.generation) return 0;
        return Math.max(0, RECOVERY_MS
            - Math.max(0, SystemClock.elapsedRealtime() - route.lostAt));
    }

    /**
     * Replaces a lost route with a new epoch that carries over generation, mute, pause and
     * outgoing size. The engine moves its media binding from the old route to the new one.
     */
    private Route recover(Route old) throws Failure {
        if (recoveryRemaining(old) == 0 || owner != old) throw new Failure("CALL_STALE");
        if (epochCounter == Long.MAX_VALUE) throw new Failure("LIMIT_EXCEEDED");
        Route next = new Route(old.grant, old.sessionEpoch, old.callId, ++epochCounter,
            old.videoCall);
        next.generation = old.generation; next.muted = old.muted;
        next.videoPaused = old.videoPaused; next.outWidth = old.outWidth;
        next.outHeight = old.outHeight;
        if (!backend.engine().restoreCompanionMedia(old, next)) throw new Failure("CALL_STALE");
        old.recoverable = false; owner = next; revision++;
        refresh();
        // The refresh may find that the call ended or changed during the restore, which drops the
        // new owner; that case is reported as stale.
        if (owner != next) throw new Failure("CALL_STALE");
        emitState();
        return next;
    }

    /**
     * Records the browser's incoming media format. Audio accepts only one fixed format, while
     * video configs may only move forward.
     */
    private void configure(Route route, JSONObject args) throws Exception {
        int track = args.getInt("trackId"), codec = args.getInt("codecId");
        long config = decimal(args.getString("configRevision"));
        if (config <= 0) throw new Failure("INVALID_MEDIA");
        synchronized (route) {
            if (track == AUDIO_TRACK) {
                // Incoming audio must be 48 kHz mono PCM in 960-sample frames, and its config
                // revision is always 1.
                if (codec != PCM_S16LE || args.getInt("sampleRate") != 48_000
                    || args.getInt("channels") != 1 || args.getInt("samplesPerFrame") != 960
                    || config != 1) throw new Failure("INVALID_MEDIA");
                route.inAudioConfig = config;
            } else if (track == VIDEO_TRACK && route.videoCall) {
                int width = args.getInt("width"), height = args.getInt("height");
                // A video config revision may not go backwards, and reusing the current revision
                // with a different size is rejected; quality -1 from the manager marks an
                // unsupported size.
                if (codec != VP9 || MediaCallManager.companionVideoQuality(width, height) < 0
                    || config < route.inVideoConfig
                    || (config == route.inVideoConfig
                    && (width != route.inWidth || height != route.inHeight)))
                    throw new Failure("INVALID_MEDIA");
                // A new revision discards any half-assembled frame and waits for a key frame at
                // the new size.
                if (config != route.inVideoConfig) {
                    route.inVideoNeedsKey = true;
                    route.incomingVideo = null;
                }
                route.inVideoConfig = config; route.inWidth = width; route.inHeight = height;
            } else throw new Failure("INVALID_MEDIA");
        }
    }

    /**
     * Accepts only canonical decimals of up to 19 digits with no leading zeros. Values above
     * Long.MAX_VALUE, such as 9999999999999999999, fail in parseLong and are reported as
     * INVALID_REQUEST.
     */
    private static long decimal(String value) throws Failure {
        try {
            if (!value.matches("0|[1-9][0-9]{0,18}")) throw new NumberFormatException();
            return Long.parseLong(value);
        } catch (Exception e) { throw new Failure("INVALID_REQUEST"); }
    }

    /**
     * Builds the public state. The revision and ownerEpoch are strings, "phone" stands for no
     * browser owner, and routeState is lost for an inactive owner.
     */
    public synchronized JSONObject state() throws Exception {
        JSONObject data = new JSONObject()
            .put("callId", observed.callId == null ? JSONObject.NULL : observed.callId)
            .put("state", observed.state)
            .put("peerId", observed.peer == null ? JSONObject.NULL : observed.peer)
            .put("video", observed.video).put("revision", Long.toString(revision))
            .put("owner", owner == null ? "phone" : owner.grant)
            .put("ownerEpoch", owner == null ? "0" : Long.toString(owner.epoch))
            .put("routeState", owner == null ? "phone"
                : owner.active ? "browser" : "lost")
            .put("muted", owner != null && owner.muted)
            .put("videoPaused", owner != null && owner.videoPaused);
        long remaining = recoveryRemaining(owner);
        data.put("recoverable", remaining > 0)
            .put("recoveryRemainingMs", Long.toString(remaining));
        return data;
    }

    /**
     * Backends call this when the native call changes, so the revision and the state event update
     * without waiting for tick.
     */
    public synchronized void onNativeStateChanged() { if (!closed) refresh(); }
    private void refresh() {
        Snapshot next = backend.snapshot();
        if (next == null) return;
        // An unchanged snapshot does not raise the revision, which keeps expectedRevision valid
        // across repeated polls.
        if (observed != null && equal(observed.callId, next.callId)
            && observed.state == next.state && observed.video == next.video
            && observed.generation == next.generation
            && equal(observed.peer, next.peer)) return;
        observed = next; revision++;
        // A dialed route learns its generation from the first snapshot that shows its call.
        if (owner != null && owner.generation < 0 && next.state != 0
            && owner.callId.equals(next.callId)) owner.generation = next.generation;
        // The owning route ends when the call goes idle, becomes another call, or its generation
        // changes; a media manager that its media never started is handed back.
        if (owner != null && (next.state == 0 || !owner.callId.equals(next.callId)
            || owner.generation != next.generation)) {
            routeLost(owner); backend.engine().abortPreparedCompanionMedia(owner); owner = null;
        }
        emitState();
    }
    private static boolean equal(String a, String b) { return a == null ? b == null : a.equals(b); }
    /**
     * Errors are swallowed because state events are best-effort and callers are in the middle of
     * commands or ticks.
     */
    private void emitState() { try { event(null, "call.state", state()); } catch (Exception ignored) {} }
    /**
     * The envelope is built now but sent on the control thread. After shutdown, execute throws and
     * the event is dropped.
     */
    private void event(String grant, String name, JSONObject data) {
        try {
            JSONObject envelope = new JSONObject().put("v", 1).put("type", "event")
                .put("event", name).put("data", data);
            control.execute(() -> {
                try { if (!closed) sink.sendControl(grant, envelope); }
                catch (RuntimeException ignored) { }
            });
        } catch (Exception ignored) { }
    }
    /**
     * Announces outgoing formats. Audio is fixed, and video reports the current size and config
     * revision.
     */
    private void configs(Route route) {
        // Locking the route keeps outWidth, outHeight and outVideoConfig consistent with a
        // concurrent onVideo resize.
        synchronized (route) {
            try {
                JSONObject base = new JSONObject().put("callId", route.callId)
                    .put("ownerEpoch", Long.toString(route.epoch));
                // Each event gets its own copy of the base object, because the two puts would
                // otherwise modify a shared instance.
                event(route.grant, "call.media.config", new JSONObject(base.toString())
                    .put("trackId", AUDIO_TRACK).put("configRevision", "1")
                    .put("codecId", PCM_S16LE).put("sampleRate", 48_000)
                    .put("channels", 1).put("samplesPerFrame", 960));
                if (route.videoCall) event(route.grant, "call.media.config",
                    new JSONObject(base.toString()).put("trackId", VIDEO_TRACK)
                        .put("configRevision", Long.toString(route.outVideoConfig))
                        .put("codecId", VP9).put("width", route.outWidth)
                        .put("height", route.outHeight).put("profile", 0));
            } catch (Exception ignored) { }
        }
    }
    /**
     * Only an active owner's heartbeat counts; tick marks the route lost after 5 s without one.
     */
    public synchronized void heartbeat(String grant) {
        if (owner != null && owner.active && owner.grant.equals(grant))
            owner.lastHeartbeat = SystemClock.elapsedRealtime();
    }
    /**
     * A media channel is authorized only for the active owner's grant, call and epoch. Role 3 is
     * allowed for any call, and role 4 only for video calls.
     */
    public synchronized boolean authorizeChannel(String grant, String call, long epoch, int role) {
        return !closed && owner != null && owner.active && owner.grant.equals(grant)
            && owner.callId.equals(call) && owner.epoch == epoch
            && (role == 3
                || role == 4 && owner.videoCall);
    }
    /**
     * A malformed epoch string is treated as unauthorized rather than as an error.
     */
    public boolean authorizeChannel(String grant, String call, String epoch, int role) {
        try { return authorizeChannel(grant, call, decimal(epoch), role); }
        catch (Exception e) { return false; }
    }
    public synchronized void controlLost(String grant) { controlLost(grant, true); }
    /**
     * Losing the control channel keeps the route recoverable by default, so the browser can
     * reconnect within the window.
     */
    public synchronized void controlLost(String grant, boolean recoverable) {
        refresh(); if (owner != null && owner.grant.equals(grant)) routeLost(owner, recoverable);
    }
    /**
     * The epoch guard ignores a late loss report from a route that was already replaced.
     */
    public synchronized void controlLost(String grant, long epoch, boolean recoverable) {
        refresh();
        if (owner != null && owner.grant.equals(grant) && owner.epoch == epoch)
            routeLost(owner, recoverable);
    }
    /**
     * Revocation ends the grant's ownership without recovery and hangs up the call it owned. Its
     * receipts are deleted in every case.
     */
    public synchronized void revoke(String grant) {
        try {
            refresh(); if (owner == null || !owner.grant.equals(grant)) return;
            Route old = owner; routeLost(old); refresh();
            // The hangup happens at most once, and only if the same call and generation are still
            // live after the second refresh.
            if (owner != old || old.hangupRequested || observed.state == 0
                || !old.callId.equals(observed.callId)
                || old.generation != observed.generation) return;
            old.hangupRequested = true;
            try { backend.hangup(old.callId, old.generation); }
            finally { refresh(); }
        } finally { receipts.keySet().removeIf(k -> k.startsWith(grant + ':')); }
    }
    private void routeLost(Route route) { routeLost(route, false); }
    /**
     * Deactivates a route once. Later calls on an inactive route can only withdraw recoverability,
     * never restore it.
     */
    private void routeLost(Route route, boolean recoverable) {
        if (!route.active) {
            if (!recoverable && route.recoverable) {
                route.recoverable = false; revision++; emitState();
            }
            return;
        }
        route.active = false; route.lostAt = SystemClock.elapsedRealtime();
        // Recoverable only if this route still owns a live call of the same id and generation.
        route.recoverable = recoverable && owner == route && observed.state != 0
            && route.callId.equals(observed.callId)
            && route.generation == observed.generation;
        backend.engine().clearCompanionMedia(route);
        // Queued frames are discarded, and since only one route owns the call, everything in the
        // queues belonged to it.
        audio.getQueue().clear(); video.getQueue().clear();
        try {
            // closeMedia runs on the control thread so the Sink is not called while the bridge
            // lock is held.
            control.execute(() -> {
                try { sink.closeMedia(route.grant, route.epoch); }
                catch (RuntimeException ignored) { }
            });
        }
        catch (RuntimeException ignored) { }
        revision++; emitState();
    }
    /**
     * Runs every second on the control thread. It refreshes, detects heartbeat loss, and hangs up
     * once the recovery window runs out.
     */
    private synchronized void tick() {
        if (closed) return;
        try {
            refresh(); if (owner == null) return;
            long now = SystemClock.elapsedRealtime();
            if (owner.active && now - owner.lastHeartbeat > 5_000) routeLost(owner, true);
            // hangupRequested makes the expiry hangup happen at most once per route.
            if (!owner.active && !owner.hangupRequested
                && now - owner.lostAt >= RECOVERY_MS) {
                owner.hangupRequested = true; owner.recoverable = false;
                backend.hangup(owner.callId, owner.generation);
                refresh();
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Idempotent shutdown: it ends the owned call if it is still live, closes media, clears
     * receipts and stops every executor.
     */
    @Override public synchronized void close() {
        if (closed) return;
        Route old = owner;
        try {
            refresh(); Route live = owner;
            if (live != null) {
                routeLost(live); refresh();
                if (owner == live && !live.hangupRequested
                    && observed.state != 0 && live.callId.equals(observed.callId)
                    && live.generation == observed.generation) {
                    live.hangupRequested = true;
                    try { backend.hangup(live.callId, live.generation); }
                    finally { refresh(); }
                }
            }
        } finally {
            // The owner captured before the refresh is closed directly, because shutdownNow below
            // may discard the closeMedia task already queued on control.
            if (old != null) {
                try { sink.closeMedia(old.grant, old.epoch); }
                catch (RuntimeException ignored) { }
            }
            owner = null; closed = true; receipts.clear();
            audio.shutdownNow(); video.shutdownNow(); control.shutdownNow();
        }
    }

    /**
     * Returns false for stale or out-of-order media, and throws INVALID_MEDIA for malformed
     * packets. true means a fragment was stored or a frame was injected.
     */
    public boolean acceptMedia(String grant, byte[] payload) throws Exception {
        Route route;
        // Only the owner lookup needs the bridge lock; parsing happens outside it, and the route's
        // own locks guard the per-track state.
        synchronized (this) {
            if (closed || owner == null || !owner.active || !owner.grant.equals(grant)) return false;
            route = owner;
        }
        // The packet must hold a full header and at most one maximum fragment.
        if (payload == null || payload.length < HEADER_BYTES
            || payload.length > HEADER_BYTES + MAX_FRAGMENT) throw new Failure("INVALID_MEDIA");
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        UUID call = new UUID(in.getLong(), in.getLong());
        long epoch = in.getLong(); int track = in.getInt(); long config = in.getLong();
        int rotation = in.getShort() & 0xffff; long sequence = in.getLong(), pts = in.getLong();
        int index = in.getShort() & 0xffff, count = in.getShort() & 0xffff; short flagsValue = in.getShort();
        int flags = flagsValue & 0xffff; int codec = in.getShort() & 0xffff; int length = in.getInt();
        // A packet for another call or an older epoch is stale and is ignored rather than
        // rejected.
        if (!route.callId.equals(call.toString()) || epoch != route.epoch) return false;
        // All fragments except the last must be exactly MAX_FRAGMENT bytes, which lets the
        // receiver place them by order alone; a count of at most 33 covers a 2 MiB frame.
        if (config < 1
            || sequence < 1 || pts < 0 || count < 1 || count > 33 || index >= count
            || flags > 1 || length <= 0 || length != in.remaining() || rotation > 270
            || rotation % 90 != 0 || (index < count - 1 && length != MAX_FRAGMENT))
            throw new Failure("INVALID_MEDIA");
        if (track == AUDIO_TRACK) {
            // The per-track input lock keeps injection order equal to acceptance order, while the
            // route monitor is held only for validation.
            short[] pcm; synchronized (route.audioInputLock) {
                synchronized (route) {
                    if (!route.active) return false;
                    if (codec != PCM_S16LE || rotation != 0 || flags != 0 || count != 1
                        || index != 0 || length != 1920) throw new Failure("INVALID_MEDIA");
                    // Audio whose config, sequence or pts does not advance past the last accepted
                    // frame is dropped as a replay or reorder.
                    if (config != route.inAudioConfig || sequence <= route.inAudioSequence
                        || pts <= route.inAudioPts) return false;
                    pcm = new short[960];
                    in.order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < pcm.length; i++) pcm[i] = in.getShort();
                    route.inAudioSequence = sequence; route.inAudioPts = pts;
                }
                // The injection happens outside the route monitor, so the engine is not called
                // while the route state is locked.
                return backend.engine().injectCompanionAudio(route, pcm);
            }
        } else {
            byte[] frame; int width, height; synchronized (route.videoInputLock) {
                synchronized (route) {
                    if (!route.active) return false;
                    if (track != VIDEO_TRACK || !route.videoCall || codec != VP9)
                        throw new Failure("INVALID_MEDIA");
                    // A packet on another video config triggers a resync event, sent at most once
                    // per 500 ms, and is dropped.
                    if (config != route.inVideoConfig) {
                        long now = SystemClock.elapsedRealtime();
                        if (now - route.lastResync > 500) {
                            route.lastResync = now;
                            event(route.grant, "call.media.resync", new JSONObject()
                                .put("callId", route.callId).put("ownerEpoch", Long.toString(route.epoch))
                                .put("trackId", VIDEO_TRACK).put("configRevision", Long.toString(config)));
                        }
                        return false;
                    }
                    if (sequence <= route.inVideoSequence || pts <= route.inVideoPts) return false;
                    // Fragment 0 always starts a new frame, which drops any unfinished one.
                    if (index == 0) route.incomingVideo = new Incoming(config, sequence, pts,
                        rotation, flags, count);
                    Incoming in2 = route.incomingVideo;
                    long now = SystemClock.elapsedRealtime();
                    // A fragment out of order, a frame older than 500 ms, or one that would exceed
                    // 2 MiB discards the frame and requires a key frame.
                    if (in2 == null || !in2.matches(config, sequence, pts, rotation, flags, count, index)
                        || now - in2.started > 500 || in2.length + length > MAX_VIDEO_BYTES) {
                        route.incomingVideo = null; route.inVideoNeedsKey = true;
                        return false;
                    }
                    in.get(in2.bytes, in2.length, length); in2.length += length;
                    // Intermediate fragments return true without injecting anything.
                    if (++in2.next < count) return true;
                    route.incomingVideo = null;
                    frame = Arrays.copyOf(in2.bytes, in2.length);
                    boolean key = Vp9FrameHeader.isKeyFrame(frame);
                    // The key flag must agree with the VP9 header, the frame must be profile 0,
                    // and delta frames are dropped while a key frame is awaited.
                    if ((flags == 1) != key || !Vp9FrameHeader.isProfile0Frame(frame)
                        || (route.inVideoNeedsKey && !key)) return false;
                    if (key) {
                        int[] size = Vp9FrameHeader.keyFrameSize(frame);
                        // A key frame whose coded size differs from the configured size is
                        // rejected, so the engine always receives the announced dimensions.
                        if (size == null || size[0] != route.inWidth || size[1] != route.inHeight) {
                            return false;
                        }
                    }
                    // Sequence and pts advance only for frames that are actually injected.
                    route.inVideoSequence = sequence; route.inVideoPts = pts;
                    route.inVideoNeedsKey = false; width = route.inWidth; height = route.inHeight;
                }
                return backend.engine().injectCompanionVideo(route, frame, width, height, rotation);
            }
        }
    }

    /**
     * Splits one frame into fragments using the header layout acceptMedia parses, and hands each
     * one to the Sink on a worker thread.
     */
    private void send(Route route, int track, int codec, long config, long sequence,
                      long pts, int rotation, boolean key, byte[] src) {
        if (!route.active || closed || sequence <= 0) return;
        UUID call = UUID.fromString(route.callId);
        // The fragment count rounds up; a 150,000-byte frame becomes 3 fragments of 65,437, 65,437
        // and 19,126 bytes, and a 1,920-byte audio frame fits in one.
        int count = (src.length + MAX_FRAGMENT - 1) / MAX_FRAGMENT, offset = 0;
        try {
            // The loop stops mid-frame if the route is lost or the bridge closes.
            for (int index = 0; index < count && route.active && !closed; index++) {
                int length = Math.min(MAX_FRAGMENT, src.length - offset);
                ByteBuffer out = ByteBuffer.allocate(HEADER_BYTES + length)
                    .order(ByteOrder.BIG_ENDIAN);
                out.putLong(call.getMostSignificantBits()).putLong(call.getLeastSignificantBits())
                    .putLong(route.epoch).putInt(track).putLong(config)
                    .putShort((short) rotation).putLong(sequence).putLong(pts)
                    .putShort((short) index).putShort((short) count)
                    .putShort((short) (key ? 1 : 0)).putShort((short) codec)
                    .putInt(length).put(src, offset, length);
                // A Sink failure partway through leaves an incomplete frame, so the catch below
                // asks for a new key frame.
                sink.sendMedia(route.grant, track, out.array()); offset += length;
            }
        } catch (RuntimeException ignored) { route.outVideoNeedsKey = true; }
    }
}
