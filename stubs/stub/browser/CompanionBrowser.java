// Stand-in for the browser companion, the web page that pairs with the phone: it makes a pairing code,
// posts its WebRTC offer to the signalling relay, opens the data channel (the org.webrtc stand-in, so it
// runs in the app's process), answers the phone's Noise handshake as responder, completes the pairing
// (challenge, proof check, grant acknowledgement), then sends commands and prints their results.
package stub.browser;

import com.taltaren.companion.CompanionJson;
import com.taltaren.companion.CompanionPairing;
import com.taltaren.companion.CompanionProtocol;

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
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class CompanionBrowser implements AutoCloseable {
    private static final long WAIT_MS = 30_000;
    private static final byte[] CLOSED = new byte[0];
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
        send(mHandshake.writeMessage(hello.toString().getBytes(StandardCharsets.UTF_8)));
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
        return ready.getJSONObject("data");
    }

    /** Sends one command and returns its result envelope; events met on the way are printed. */
    public JSONObject command(String op, JSONObject args) throws Exception {
        String requestId = CompanionProtocol.encode64(random(16));
        send(new JSONObject().put("v", 1).put("type", "command").put("requestId", requestId)
                .put("sessionEpoch", mSessionEpoch).put("op", op).put("args", args));
        while (true) {
            JSONObject message = control();
            if ("result".equals(message.getString("type")) && requestId.equals(message.optString("requestId"))) {
                mOut.println(op + " -> " + message);
                return message;
            }
            mOut.println("event: " + message);
        }
    }

    @Override
    public void close() {
        if (mPeer != null) mPeer.dispose();
        mFactory.dispose();
    }

    /** The next control message; a control message may span frames (flag 0x80). */
    private JSONObject control() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            byte[] plain = mTransport.decrypt(frame());
            if ((plain[0] & 0x7f) != 1) throw new IOException("Unexpected channel " + plain[0]);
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
        plain[0] = 1;
        System.arraycopy(json, 0, plain, 1, json.length);
        send(mTransport.encrypt(plain));
    }

    private void send(byte[] frame) throws IOException {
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
