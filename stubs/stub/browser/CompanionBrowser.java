// Stand-in for the browser companion, the web page that pairs with the phone: it makes a pairing code,
// posts its WebRTC offer to the signalling relay, opens the data channel (the org.webrtc stand-in, so it
// runs in the app's process), answers the phone's Noise handshake as responder, completes the pairing
// (challenge, proof check, grant acknowledgement), then sends commands and prints their results.
// While paired it sends a heartbeat each second. It takes part in the calls it owns: after the
// phone's call.media.config it opens the audio channel (3) with the call's id and owner epoch and
// speaks a tone as 16-bit PCM frames of the configured size, each behind the 66-byte media header;
// in a video call it configures its video (call.media.configure) and opens the video channel (4)
// for VP9 key frames; it counts the frames that come on each, and stops one at media.closed. Files
// go up as file.begin, chunks on the file channel (2) and file.finish, and come down by file.download.
package stub.browser;

import com.taltaren.companion.CompanionJson;
import com.taltaren.companion.CompanionPairing;
import com.taltaren.companion.CompanionProtocol;
import com.taltaren.utils.CT;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public final class CompanionBrowser implements AutoCloseable {
    private static final long WAIT_MS = 30_000;
    private static final byte[] CLOSED = new byte[0];
    private static final JSONObject GONE = new JSONObject();
    private static final int CONTROL = 1, FILE = 2, AUDIO = 3, VIDEO = 4;
    private final String mRelay;
    private final PrintStream mOut;
    private final SecureRandom mRandom = new SecureRandom();
    private final KeyPair mStatic;
    private final byte[] mPsk = random(32);
    private final String mSessionId = CompanionProtocol.encode64(random(16));
    private final BlockingQueue<byte[]> mInbound = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> mOpen = new CompletableFuture<>();
    private final CompletableFuture<Void> mGathered = new CompletableFuture<>();
    private final PeerConnectionFactory mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    private PeerConnection mPeer;
    private DataChannel mChannel;
    private CompanionProtocol.Handshake mHandshake;
    private CompanionProtocol.Transport mTransport;
    private byte[] mChallenge;
    private String mSessionEpoch;
    private String mGrant;
    private final Object mSendLock = new Object();
    private final BlockingQueue<JSONObject> mControl = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "browser-timer");
        t.setDaemon(true);
        return t;
    });
    /** Per media channel: the config it was opened for, its sender, its frames sent and received. */
    private final Map<Integer, JSONObject> mOpened = new HashMap<>();
    private final Map<Integer, ScheduledFuture<?>> mSenders = new HashMap<>();
    private final long[] mSequence = new long[VIDEO + 1];
    private final int[] mReceived = new int[VIDEO + 1];
    private JSONObject mCall, mVideoConfig;
    private String mConfigureId, mTriedRevision;

    public CompanionBrowser(String relayOrigin, PrintStream out) throws Exception {
        mRelay = relayOrigin;
        mOut = out;
        mStatic = CompanionProtocol.newKeyPair();
    }

    /** Posts the offer and returns the pairing code, valid for validMs (a negative value makes it expired). */
    public String start(long validMs) throws Exception {
        mPeer = mFactory.createPeerConnection(new PeerConnection.RTCConfiguration(Collections.emptyList()),
                new PeerObserver());
        DataChannel.Init init = new DataChannel.Init();
        init.negotiated = true;
        init.id = 0;
        init.protocol = "taltaren-noise-v1";
        mChannel = mPeer.createDataChannel("taltaren-companion-v1", init);
        mChannel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previous) { }
            @Override public void onStateChange() {
                if (mChannel.state() == DataChannel.State.OPEN) mOpen.complete(null);
                else if (mChannel.state() == DataChannel.State.CLOSED) mInbound.add(CLOSED);
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                byte[] frame = new byte[buffer.data.remaining()];
                buffer.data.get(frame);
                mInbound.add(frame);
            }
        });
        CompletableFuture<SessionDescription> offer = new CompletableFuture<>();
        mPeer.createOffer(new Sdp(offer), new MediaConstraints());
        CompletableFuture<SessionDescription> set = new CompletableFuture<>();
        mPeer.setLocalDescription(new Sdp(set), offer.get(WAIT_MS, TimeUnit.MILLISECONDS));
        set.get(WAIT_MS, TimeUnit.MILLISECONDS);
        mGathered.get(WAIT_MS, TimeUnit.MILLISECONDS);
        SessionDescription local = mPeer.getLocalDescription();
        relay("offer", local.description);
        String code = new JSONObject().put("v", 1).put("sessionId", mSessionId)
                .put("expiresAt", Long.toString(System.currentTimeMillis() + validMs))
                .put("origin", mRelay).put("relayOrigin", mRelay)
                .put("browserKey", CompanionProtocol.encode64(CompanionProtocol.rawPublicKey(mStatic)))
                .put("psk", CompanionProtocol.encode64(mPsk)).toString();
        mOut.println("pairing code: " + code);
        return code;
    }

    /** Waits for the phone's answer, opens the channel and answers the handshake; returns the comparison code. */
    public String handshake(String... scopes) throws Exception {
        CompletableFuture<SessionDescription> set = new CompletableFuture<>();
        mPeer.setRemoteDescription(new Sdp(set),
                new SessionDescription(SessionDescription.Type.ANSWER, relay("answer", null)));
        set.get(WAIT_MS, TimeUnit.MILLISECONDS);
        mOpen.get(WAIT_MS, TimeUnit.MILLISECONDS);
        mHandshake = CompanionProtocol.Handshake.responder(mStatic, mPsk,
                CompanionProtocol.prologue(mSessionId));
        mHandshake.readMessage(frame());
        mChallenge = random(32);
        JSONObject hello = new JSONObject().put("v", 1).put("label", "Stand-in browser")
                .put("scopes", new JSONArray(Arrays.asList(scopes))).put("lifetimeMs", "3600000")
                .put("challenge", CompanionProtocol.encode64(mChallenge));
        write(mHandshake.writeMessage(hello.toString().getBytes(StandardCharsets.UTF_8)));
        mTransport = mHandshake.split();
        String code = CompanionProtocol.comparisonCode(mHandshake.hash());
        mOut.println("comparison code: " + code);
        return code;
    }

    /** After the phone's approval: checks the proof, confirms it and acknowledges the grant. */
    public JSONObject pair() throws Exception {
        JSONObject proof = control();
        if (!"pairing.proof".equals(proof.getString("type"))) throw new IOException("Pairing: " + proof);
        byte[] json = CompanionProtocol.decode64(proof.getString("proof"));
        byte[] signature = CompanionProtocol.decode64(proof.getString("signature"));
        byte[] pkcs1 = CompanionProtocol.decode64(proof.getString("publicKey"));
        JSONObject claims = CompanionJson.object(json);
        expectClaim(claims, "sessionId", mSessionId);
        expectClaim(claims, "browserKey", CompanionProtocol.encode64(CompanionProtocol.rawPublicKey(mStatic)));
        expectClaim(claims, "phoneKey", CompanionProtocol.encode64(mHandshake.initiatorKey()));
        expectClaim(claims, "handshakeHash", CompanionProtocol.encode64(mHandshake.hash()));
        expectClaim(claims, "browserChallenge", CompanionProtocol.encode64(mChallenge));
        expectClaim(claims, "rsaFingerprint", CompanionProtocol.encode64(CompanionProtocol.sha256(pkcs1)));
        byte[] input = CompanionPairing.proofSigningInput(json);
        Signature verifier = Signature.getInstance("RSASSA-PSS");
        verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        verifier.initVerify(rsa(pkcs1));
        verifier.update(input);
        if (!verifier.verify(signature)) throw new IOException("Proof signature does not verify");
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(input);
        signed.write(signature);
        send(new JSONObject().put("v", 1).put("type", "pairing.confirm").put("confirmation",
                CompanionProtocol.encode64(MessageDigest.getInstance("SHA-256").digest(signed.toByteArray()))));
        JSONObject grant = control();
        if (!"pairing.grant".equals(grant.getString("type"))) throw new IOException("Pairing: " + grant);
        mSessionEpoch = grant.getString("sessionEpoch");
        send(new JSONObject().put("v", 1).put("type", "pairing.ack")
                .put("grantId", grant.getString("grantId")).put("sessionEpoch", mSessionEpoch));
        JSONObject ready = control();
        mOut.println("paired as " + claims.getString("phoneId") + ": " + ready);
        mGrant = grant.getString("grantId");
        mTimer.scheduleAtFixedRate(() -> {
            try {
                send(new JSONObject().put("v", 1).put("type", "heartbeat"));
            } catch (Exception closed) {
                // the session has ended
            }
        }, 0, 1, TimeUnit.SECONDS);
        Thread reader = new Thread(this::read, "browser-reader");
        reader.setDaemon(true);
        reader.start();
        return ready.getJSONObject("data");
    }

    /** Sends one command and returns its result envelope; events met on the way are printed. */
    public JSONObject command(String op, JSONObject args) throws Exception {
        String requestId = send(op, args);
        JSONObject result = next(m -> "result".equals(m.optString("type")) && requestId.equals(m.optString("requestId")));
        mOut.println(op + " -> " + result);
        return result;
    }

    /** A command on the current call, naming its id, revision and owner epoch as call.state gives them. */
    public JSONObject call(String op, JSONObject args) throws Exception {
        JSONObject state = command("call.state", new JSONObject()).getJSONObject("result");
        return command(op, args.put("callId", state.getString("callId"))
                .put("expectedRevision", state.getString("revision")).put("ownerEpoch", state.getString("ownerEpoch")));
    }

    /** The audio frames that came from the phone. */
    public synchronized int heard() {
        return mReceived[AUDIO];
    }

    /** The video frames that came from the phone. */
    public synchronized int seen() {
        return mReceived[VIDEO];
    }

    /** Uploads a file: file.begin, its chunks on the file channel, file.finish; returns file.finish's result. */
    public JSONObject upload(String name, String mime, byte[] data) throws Exception {
        JSONObject begin = command("file.begin", new JSONObject().put("purpose", "message").put("name", name)
                .put("mime", mime).put("size", Integer.toString(data.length)).put("sha256", CT.bytesToHex(CompanionProtocol.sha256(data))))
                .getJSONObject("result");
        byte[] id = CompanionProtocol.decode64(begin.getString("transferId"));
        int size = begin.getInt("chunkSize");
        for (int offset = 0; offset < data.length; offset += size) {
            int length = Math.min(size, data.length - offset);
            send(ByteBuffer.allocate(30 + length).put((byte) FILE).put(id).putLong(offset).putInt(length)
                    .put((byte) (offset + length == data.length ? 1 : 0)).put(data, offset, length).array());
            JSONObject reply = next(m -> "file.chunk".equals(m.optString("type")));
            if (!"committed".equals(reply.getString("status"))) throw new IOException("file.chunk: " + reply);
        }
        return command("file.finish", new JSONObject().put("transferId", begin.getString("transferId")))
                .getJSONObject("result");
    }

    /** Downloads a message's body with file.download, chunk by chunk, and checks its digest. */
    public byte[] download(String messageId) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JSONObject args = new JSONObject().put("messageId", messageId);
        while (true) {
            JSONObject part = command("file.download", args.put("offset", Integer.toString(body.size())))
                    .getJSONObject("result");
            body.write(Base64.getDecoder().decode(part.getString("bytesBase64")));
            args.put("expectedRevision", part.getString("revision")).put("dbEpoch", part.getString("dbEpoch"));
            if (!part.getBoolean("final")) continue;
            if (!CT.bytesToHex(CompanionProtocol.sha256(body.toByteArray())).equals(part.getString("sha256"))) {
                throw new IOException("Download differs");
            }
            return body.toByteArray();
        }
    }

    @Override
    public void close() {
        mTimer.shutdownNow();
        if (mPeer != null) mPeer.dispose();
        mFactory.dispose();
    }

    /** Sends a command; returns its request id. */
    private String send(String op, JSONObject args) throws Exception {
        String requestId = CompanionProtocol.encode64(random(16));
        send(new JSONObject().put("v", 1).put("type", "command").put("requestId", requestId)
                .put("sessionEpoch", mSessionEpoch).put("op", op).put("args", args));
        return requestId;
    }

    /** The next control message that test accepts; the others met on the way are printed. */
    private JSONObject next(Predicate<JSONObject> test) throws Exception {
        while (true) {
            JSONObject message = mControl.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            if (message == null) throw new IOException("Timed out");
            if (message == GONE) {
                mControl.add(GONE);
                throw new IOException("Channel closed");
            }
            if (test.test(message)) return message;
            mOut.println("event: " + message);
        }
    }

    /** Once paired: reads every frame, keeps the control messages for next() and runs the calls' media. */
    private void read() {
        try {
            while (true) {
                JSONObject message = control();
                synchronized (this) {
                    media(message);
                }
                mControl.add(message);
            }
        } catch (Exception e) {
            mControl.add(GONE);
        }
    }

    /** What a control message means for the media channels. */
    private void media(JSONObject message) throws Exception {
        String type = message.getString("type");
        String event = "event".equals(type) ? message.getString("event") : "";
        if (event.equals("call.state")) {
            mCall = message.getJSONObject("data");
            configureVideo();
        } else if (event.equals("call.media.config")) {
            JSONObject config = message.getJSONObject("data");
            JSONObject opened = mOpened.get(VIDEO);
            if (config.getInt("trackId") == 1) {
                open(AUDIO, config);
            } else if (opened == null || !opened.getString("callId").equals(config.getString("callId"))
                    || !opened.getString("ownerEpoch").equals(config.getString("ownerEpoch"))) {
                mVideoConfig = config;
                mConfigureId = null;
                mTriedRevision = null;
                configureVideo();
            }
        } else if (type.equals("result") && message.optString("requestId").equals(mConfigureId)) {
            mConfigureId = null;
            if (!"completed".equals(message.getString("status"))) {
                configureVideo();
            } else {
                open(VIDEO, mVideoConfig);
                mVideoConfig = null;
            }
        } else if (type.equals("media.opened")) {
            int channel = message.getInt("channel");
            stop(channel);
            mSenders.put(channel, mTimer.scheduleAtFixedRate(() -> speak(channel), 0, channel == AUDIO ? 20 : 100,
                    TimeUnit.MILLISECONDS));
        } else if (type.equals("media.closed") || type.equals("media.refused")) {
            stop(message.getInt("channel"));
            mOpened.remove(message.getInt("channel"));
        }
    }

    /** Configures the browser's video (640x360) for the call it owns, trying once per state revision. */
    private void configureVideo() throws Exception {
        if (mVideoConfig == null || mConfigureId != null || mCall == null || !mGrant.equals(mCall.getString("owner"))
                || !mVideoConfig.getString("callId").equals(mCall.getString("callId"))
                || mCall.getString("revision").equals(mTriedRevision)) return;
        mTriedRevision = mCall.getString("revision");
        mConfigureId = send("call.media.configure", new JSONObject().put("callId", mCall.getString("callId"))
                .put("expectedRevision", mTriedRevision).put("ownerEpoch", mCall.getString("ownerEpoch"))
                .put("trackId", 2).put("codecId", 2).put("configRevision", "1")
                .put("width", 640).put("height", 360));
    }

    /** Opens a media channel for a call's config, unless it is open for that call and owner epoch. */
    private void open(int channel, JSONObject config) throws Exception {
        JSONObject opened = mOpened.get(channel);
        if (opened != null && opened.getString("callId").equals(config.getString("callId"))
                && opened.getString("ownerEpoch").equals(config.getString("ownerEpoch"))) return;
        mOpened.put(channel, config);
        send(new JSONObject().put("v", 1).put("type", "media.open").put("channel", channel)
                .put("callId", config.getString("callId")).put("ownerEpoch", config.getString("ownerEpoch")));
    }

    private void stop(int channel) {
        ScheduledFuture<?> sender = mSenders.remove(channel);
        if (sender != null) sender.cancel(false);
    }

    /** Sends one frame on an open channel: 20 ms of a tone, or a VP9 key frame of the configured size. */
    private void speak(int channel) {
        try {
            JSONObject config;
            long sequence;
            synchronized (this) {
                config = mOpened.get(channel);
                sequence = ++mSequence[channel];
            }
            byte[] payload;
            if (channel == AUDIO) {
                ByteBuffer pcm = ByteBuffer.allocate(config.getInt("samplesPerFrame") * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; pcm.hasRemaining(); i++) pcm.putShort((short) (6000 * Math.sin(2 * Math.PI * 660 * i / 48000)));
                payload = pcm.array();
            } else {
                // frame marker, profile 0, key frame, shown; the sync code; colour space 0; the size less one
                long size = 639L << 20 | 359L << 4;
                payload = new byte[64];
                payload[0] = (byte) 0x82;
                payload[1] = 0x49;
                payload[2] = (byte) 0x83;
                payload[3] = 0x42;
                for (int i = 0; i < 5; i++) payload[4 + i] = (byte) (size >> (32 - 8 * i));
            }
            UUID call = UUID.fromString(config.getString("callId"));
            send(ByteBuffer.allocate(67 + payload.length).put((byte) channel)
                    .putLong(call.getMostSignificantBits()).putLong(call.getLeastSignificantBits())
                    .putLong(Long.parseLong(config.getString("ownerEpoch"))).putInt(channel - 2)
                    .putLong(1).putShort((short) 0).putLong(sequence).putLong(sequence * 20_000)
                    .putShort((short) 0).putShort((short) 1).putShort((short) (channel == VIDEO ? 1 : 0))
                    .putShort((short) (channel - 2)).putInt(payload.length).put(payload).array());
        } catch (Exception closed) {
            // the channel or session has ended
        }
    }

    /** The next control message; a control message may span frames (flag 0x80); media frames are counted. */
    private JSONObject control() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            byte[] plain = mTransport.decrypt(frame());
            if (plain[0] == AUDIO || plain[0] == VIDEO) {
                synchronized (this) {
                    mReceived[plain[0]]++;
                }
                continue;
            }
            if ((plain[0] & 0x7f) != CONTROL) throw new IOException("Unexpected channel " + plain[0]);
            body.write(plain, 1, plain.length - 1);
            if ((plain[0] & 0x80) == 0) break;
        }
        JSONObject message = CompanionJson.object(body.toByteArray());
        if ("revoked".equals(message.getString("type"))) mOut.println("revoked by the phone");
        return message;
    }

    private void send(JSONObject message) throws Exception {
        byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
        byte[] plain = new byte[json.length + 1];
        plain[0] = CONTROL;
        System.arraycopy(json, 0, plain, 1, json.length);
        send(plain);
    }

    /** Encrypts a message of [channel][body] and sends it; the phone reads them in the order encrypted. */
    private void send(byte[] plain) throws Exception {
        synchronized (mSendLock) {
            write(mTransport.encrypt(plain));
        }
    }

    private void write(byte[] frame) throws IOException {
        if (!mChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(frame), true))) throw new IOException("Channel closed");
    }

    private byte[] frame() throws Exception {
        byte[] frame = mInbound.poll(WAIT_MS, TimeUnit.MILLISECONDS);
        if (frame == null) throw new IOException("Timed out");
        if (frame == CLOSED) {
            mInbound.add(CLOSED);
            throw new IOException("Channel closed");
        }
        return frame;
    }


    private static void expectClaim(JSONObject claims, String name, String expected) throws Exception {
        if (!expected.equals(claims.getString(name))) throw new IOException("Proof names another " + name);
    }

    /** Wraps the PKCS#1 key in a SubjectPublicKeyInfo (rsaEncryption) for the key factory. */
    private static PublicKey rsa(byte[] pkcs1) throws Exception {
        byte[] algorithm = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 1, 5, 0};
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        bits.write(0);
        bits.write(pkcs1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(algorithm);
        body.write(der(0x03, bits.toByteArray()));
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der(0x30, body.toByteArray())));
    }

    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(0x82);
        out.write(content.length >> 8);
        out.write(content.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /** POSTs text to the relay, or with null GETs (waiting for) it. */
    private String relay(String kind, String text) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(mRelay + "/" + mSessionId + "/" + kind).openConnection();
        try {
            http.setReadTimeout((int) WAIT_MS + 5000);
            if (text != null) {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (http.getResponseCode() / 100 != 2) throw new IOException("Relay " + http.getResponseCode());
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            http.disconnect();
        }
    }

    private byte[] random(int count) {
        byte[] value = new byte[count];
        mRandom.nextBytes(value);
        return value;
    }

    private static final class Sdp implements SdpObserver {
        private final CompletableFuture<SessionDescription> mResult;

        Sdp(CompletableFuture<SessionDescription> result) { mResult = result; }

        @Override public void onCreateSuccess(SessionDescription description) { mResult.complete(description); }
        @Override public void onSetSuccess() { mResult.complete(null); }
        @Override public void onCreateFailure(String error) { mResult.completeExceptionally(new IOException(error)); }
        @Override public void onSetFailure(String error) { mResult.completeExceptionally(new IOException(error)); }
    }

    private final class PeerObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            if (state == PeerConnection.IceGatheringState.COMPLETE) mGathered.complete(null);
        }
        @Override public void onIceCandidate(IceCandidate candidate) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel channel) { }
        @Override public void onRenegotiationNeeded() { }
    }
}
