package com.taltaren.companion;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Phone endpoint for QR/local approval and in-memory active grants. */
public final class CompanionPairing {
    private static final Set<String> V1_SCOPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "profile.read", "contacts.read", "history.read", "messages.send", "read.mark",
            "contacts.write", "profile.write", "files.read", "files.write",
            "calls.control", "calls.media")));
    private static final byte[] PROOF_DOMAIN =
            "taltaren-companion-phone-proof-v1\u0000".getBytes(StandardCharsets.US_ASCII);

    public enum State {
        WAIT_HANDSHAKE, WAIT_LOCAL_APPROVAL, WAIT_CHALLENGE,
        WAIT_PROOF_CONFIRMATION, WAIT_GRANT_ACK, ACTIVE, CLOSED
    }

    /** Supplies wall-clock and monotonic time for expiry and replay checks. */
    public interface Clock {
        long wallTimeMs();
        long monotonicMs();
    }

    public static final class PhoneIdentity {
        private final PrivateKey privateKey;
        private final RSAPublicKey publicKey;
        private final String nativeId;
        private final String timestamp;
        private final byte[] pkcs1;
        private final String fingerprint;

        public PhoneIdentity(PrivateKey key, RSAPublicKey publicKey, String nativeId, long timestampMs)
                throws CompanionProtocol.Failure {
            if (key == null || publicKey == null || !"RSA".equals(key.getAlgorithm())
                    || publicKey.getModulus().bitLength() < 2048
                    || publicKey.getModulus().bitLength() > 8192 || timestampMs < 0) {
                throw CompanionProtocol.invalid();
            }
            validateNativeId(nativeId);
            privateKey = key;
            this.publicKey = publicKey;
            this.nativeId = nativeId;
            timestamp = Long.toString(timestampMs);
            pkcs1 = der(0x30, join(
                    der(0x02, publicKey.getModulus().toByteArray()),
                    der(0x02, publicKey.getPublicExponent().toByteArray())));
            fingerprint = CompanionProtocol.encode64(CompanionProtocol.sha256(pkcs1));
        }

        /** Signs, then verifies with the public key to prove the private/public pair matches. */
        byte[] signApproval(byte[] input, SecureRandom random) throws GeneralSecurityException {
            Signature verifier;
            try {
                verifier = Signature.getInstance("RSASSA-PSS");
            } catch (NoSuchAlgorithmException ignored) {
                verifier = Signature.getInstance("SHA256withRSA/PSS");
            }
            verifier.setParameter(new PSSParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            verifier.initSign(privateKey, random);
            verifier.update(input);
            final byte[] signature = verifier.sign();
            verifier.initVerify(publicKey);
            verifier.update(input);
            if (!verifier.verify(signature)) {
                throw new GeneralSecurityException("Companion identity mismatch");
            }
            return signature;
        }
    }

    public static final class Grant {
        public final String grantId;
        public final String sessionEpoch;
        public final long expiresAt;
        private final byte[] resumePsk;
        private boolean destroyed;

        private Grant(String id, String epoch, long expires, byte[] psk) {
            grantId = id;
            sessionEpoch = epoch;
            expiresAt = expires;
            resumePsk = psk;
        }

        synchronized byte[] copyResumePskForNoise() throws CompanionProtocol.Failure {
            if (destroyed) {
                throw new CompanionProtocol.Failure(CompanionProtocol.Code.REVOKED);
            }
            return resumePsk.clone();
        }
        synchronized void destroy() { Arrays.fill(resumePsk, (byte) 0); destroyed = true; }
    }

    public static final class Proof {
        private final byte[] json;
        private final byte[] signature;
        private final byte[] publicKey;
        private final byte[] confirmation;

        Proof(byte[] json, byte[] signature, byte[] publicKey, byte[] confirmation) {
            this.json = json;
            this.signature = signature;
            this.publicKey = publicKey;
            this.confirmation = confirmation;
        }
        public byte[] canonicalJson() { return json.clone(); }
        public byte[] signature() { return signature.clone(); }
        public byte[] publicKeyPkcs1() { return publicKey.clone(); }
        public byte[] confirmationHash() { return confirmation.clone(); }
    }

    /** Anti-replay record of consumed QR sessions and limit on active pairings. */
    public static final class Registry {
        private final int maxSessions;
        private final Map<String, Long> consumed = new HashMap<>();
        private final Set<CompanionPairing> active = new HashSet<>();
        private long lastWall = -1;
        private long lastMono = -1;

        public Registry(int maxSessions) {
            if (maxSessions < 1 || maxSessions > 5) {
                throw new IllegalArgumentException("Invalid session limit");
            }
            this.maxSessions = maxSessions;
        }
        public Registry() { this(1); }

        synchronized long consume(CompanionProtocol.PairingQr qr, long wallNow, long monoNow)
                throws CompanionProtocol.Failure {
            if (wallNow < 0 || monoNow < 0 || (lastMono >= 0 && monoNow < lastMono)) {
                throw CompanionProtocol.invalid();
            }
            if (lastMono >= 0) {
                wallNow = Math.max(wallNow, checkedAdd(lastWall, monoNow - lastMono));
            }
            lastWall = wallNow;
            lastMono = monoNow;
            if (qr.expiresAt <= wallNow || qr.expiresAt - wallNow > 120_000) {
                throw new CompanionProtocol.Failure(CompanionProtocol.Code.EXPIRED);
            }
            final Iterator<Long> pruned = consumed.values().iterator();
            while (pruned.hasNext()) {
                if (pruned.next() <= monoNow) pruned.remove();
            }
            if (consumed.containsKey(qr.sessionId)) {
                throw new CompanionProtocol.Failure(CompanionProtocol.Code.REPLAY);
            }
            if (consumed.size() >= 128) {
                throw new CompanionProtocol.Failure(CompanionProtocol.Code.LIMIT_EXCEEDED);
            }
            consumed.put(qr.sessionId, checkedAdd(monoNow, 120_000));
            return qr.expiresAt - wallNow;
        }

        synchronized void reserve(CompanionPairing pairing) throws CompanionProtocol.Failure {
            final Iterator<CompanionPairing> it = active.iterator();
            while (it.hasNext()) {
                if (it.next().state == State.CLOSED) it.remove();
            }
            if (active.size() >= maxSessions) {
                throw new CompanionProtocol.Failure(CompanionProtocol.Code.LIMIT_EXCEEDED);
            }
            active.add(pairing);
        }

        synchronized void release(CompanionPairing pairing) { active.remove(pairing); }
    }

    private final Registry registry;
    private final Clock clock;
    private final SecureRandom random;
    private final Runnable closeChannels;
    private final CompanionProtocol.PairingQr qr;
    private final PhoneIdentity identity;
    private final long pairingDeadline;

    private volatile State state = State.WAIT_HANDSHAKE;
    private CompanionProtocol.Code closedReason = CompanionProtocol.Code.REVOKED;
    private byte[] connectionId;
    private byte[] phoneKey;
    private byte[] handshakeHash;
    private Set<String> grantedScopes = Collections.emptySet();
    private String grantId;
    private String epoch;
    private long hardExpiryWall;
    private long hardDeadline;
    private byte[] expectedConfirmation;
    private Grant grant;

    public CompanionPairing(CompanionProtocol.PairingQr qr, PhoneIdentity identity,
            Registry registry, Clock clock, SecureRandom random, Runnable closeChannels)
            throws CompanionProtocol.Failure {
        if (qr == null || identity == null || registry == null || clock == null
                || random == null || closeChannels == null) {
            throw CompanionProtocol.invalid();
        }
        this.qr = qr;
        this.identity = identity;
        this.registry = registry;
        this.clock = clock;
        this.random = random;
        this.closeChannels = closeChannels;
        final long wallNow = clock.wallTimeMs();
        final long monoNow = clock.monotonicMs();
        try {
            pairingDeadline = checkedAdd(monoNow, registry.consume(qr, wallNow, monoNow));
            registry.reserve(this);
        } catch (CompanionProtocol.Failure failed) {
            qr.destroy();
            throw failed;
        }
    }

    public synchronized State state() { return state; }

    /** Returns the comparison code derived from the handshake hash. */
    public synchronized String onNoiseHandshakeComplete(
            byte[] secureConnectionId, byte[] verifiedPhoneKey, byte[] handshake)
            throws CompanionProtocol.Failure {
        require(State.WAIT_HANDSHAKE);
        if (!length(secureConnectionId, 16) || !length(verifiedPhoneKey, 32)
                || !length(handshake, 32) || CompanionProtocol.allZero(verifiedPhoneKey)) {
            return fail(CompanionProtocol.Code.AUTHENTICATION_FAILED);
        }
        connectionId = secureConnectionId.clone();
        phoneKey = verifiedPhoneKey.clone();
        handshakeHash = handshake.clone();
        state = State.WAIT_LOCAL_APPROVAL;
        return CompanionProtocol.comparisonCode(handshake);
    }

    /** Grants a non-empty subset of the offered scopes for at most eight hours. */
    public synchronized void approveOnPhone(
            Set<String> offered, Set<String> approved,
            long requestedLifetimeMs, boolean localUserApproved)
            throws CompanionProtocol.Failure {
        require(State.WAIT_LOCAL_APPROVAL);
        if (!localUserApproved || offered == null || approved == null || approved.isEmpty()
                || !V1_SCOPES.containsAll(offered) || !offered.containsAll(approved)
                || requestedLifetimeMs <= 0
                || requestedLifetimeMs > 8 * 60 * 60 * 1_000) {
            fail(CompanionProtocol.Code.NOT_APPROVED);
            return;
        }
        grantedScopes = Collections.unmodifiableSet(new TreeSet<>(approved));
        grantId = CompanionProtocol.encode64(randomBytes(16));
        long value;
        do {
            value = random.nextLong() & Long.MAX_VALUE;
        } while (value == 0);
        epoch = Long.toString(value);
        hardExpiryWall = checkedAdd(clock.wallTimeMs(), requestedLifetimeMs);
        hardDeadline = checkedAdd(clock.monotonicMs(), requestedLifetimeMs);
        state = State.WAIT_CHALLENGE;
    }

    /** JSON has sorted keys and string-encoded numbers; signature is RSASSA-PSS-SHA-256. */
    public synchronized Proof answerBrowserChallenge(byte[] browserChallenge)
            throws CompanionProtocol.Failure {
        require(State.WAIT_CHALLENGE);
        if (!length(browserChallenge, 32) || CompanionProtocol.allZero(browserChallenge)) {
            return fail(CompanionProtocol.Code.AUTHENTICATION_FAILED);
        }
        final TreeMap<String, String> values = new TreeMap<>();
        values.put("v", "1");
        values.put("suite", quote("Noise_NKpsk0_25519_ChaChaPoly_SHA256"));
        values.put("sessionId", quote(qr.sessionId));
        values.put("connectionId", quote(CompanionProtocol.encode64(connectionId)));
        values.put("sessionEpoch", quote(epoch));
        values.put("grantId", quote(grantId));
        values.put("channelGeneration", quote("0"));
        values.put("origin", quote(qr.origin));
        values.put("relayOrigin", quote(qr.relayOrigin));
        values.put("browserKey", quote(CompanionProtocol.encode64(qr.browserPublicKey())));
        values.put("phoneKey", quote(CompanionProtocol.encode64(phoneKey)));
        values.put("handshakeHash", quote(CompanionProtocol.encode64(handshakeHash)));
        values.put("browserChallenge", quote(CompanionProtocol.encode64(browserChallenge)));
        values.put("phoneNonce", quote(CompanionProtocol.encode64(randomBytes(32))));
        values.put("phoneId", quote(identity.nativeId));
        values.put("rsaFingerprint", quote(identity.fingerprint));
        values.put("rsaKeyTimestamp", quote(identity.timestamp));
        values.put("expiresAt", quote(Long.toString(hardExpiryWall)));
        final StringBuilder array = new StringBuilder("[");
        for (String scope : grantedScopes) {
            if (array.length() > 1) array.append(',');
            array.append(quote(scope));
        }
        values.put("scopes", array.append(']').toString());
        final StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> item : values.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append(quote(item.getKey())).append(':').append(item.getValue());
        }
        final byte[] canonical = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        final byte[] input = join(PROOF_DOMAIN, canonical);
        final byte[] signature;
        try {
            signature = identity.signApproval(input, random);
            expectedConfirmation = CompanionProtocol.sha256(join(input, signature));
            state = State.WAIT_PROOF_CONFIRMATION;
            return new Proof(canonical, signature, identity.pkcs1.clone(),
                    expectedConfirmation.clone());
        } catch (GeneralSecurityException impossible) {
            return fail(CompanionProtocol.Code.AUTHENTICATION_FAILED);
        }
    }

    /** A wrong or missing browser confirmation never exposes a PSK. */
    public synchronized Grant confirmProof(byte[] confirmationHash)
            throws CompanionProtocol.Failure {
        require(State.WAIT_PROOF_CONFIRMATION);
        if (!length(confirmationHash, 32)
                || !MessageDigest.isEqual(expectedConfirmation, confirmationHash)) {
            return fail(CompanionProtocol.Code.AUTHENTICATION_FAILED);
        }
        Arrays.fill(expectedConfirmation, (byte) 0);
        expectedConfirmation = null;
        grant = new Grant(grantId, epoch, hardExpiryWall, randomBytes(32));
        state = State.WAIT_GRANT_ACK;
        return grant;
    }

    public synchronized void acknowledgeGrant(String acknowledgedId, String acknowledgedEpoch)
            throws CompanionProtocol.Failure {
        require(State.WAIT_GRANT_ACK);
        if (!grantId.equals(acknowledgedId) || !epoch.equals(acknowledgedEpoch)) {
            fail(CompanionProtocol.Code.AUTHENTICATION_FAILED);
            return;
        }
        qr.destroy();
        state = State.ACTIVE;
    }

    /** Throws unless the pairing is active and the scope was granted. */
    public synchronized void authorize(String scope) throws CompanionProtocol.Failure {
        require(State.ACTIVE);
        if (!grantedScopes.contains(scope)) {
            throw new CompanionProtocol.Failure(CompanionProtocol.Code.NOT_APPROVED);
        }
    }

    public synchronized void revoke() { close(CompanionProtocol.Code.REVOKED); }
    public synchronized void checkDeadline() throws CompanionProtocol.Failure { checkTime(); }

    private void require(State expected) throws CompanionProtocol.Failure {
        checkTime();
        if (state != expected) throw new CompanionProtocol.Failure(CompanionProtocol.Code.NOT_APPROVED);
    }
    private void checkTime() throws CompanionProtocol.Failure {
        if (state == State.CLOSED) throw new CompanionProtocol.Failure(closedReason);
        final long monoNow = clock.monotonicMs();
        final long wallNow = clock.wallTimeMs();
        if (monoNow < 0 || wallNow < 0 || (state != State.ACTIVE
                && (monoNow >= pairingDeadline || wallNow >= qr.expiresAt))
                || (hardDeadline != 0
                && (monoNow >= hardDeadline || wallNow >= hardExpiryWall))) {
            fail(CompanionProtocol.Code.EXPIRED);
        }
    }
    private <T> T fail(CompanionProtocol.Code code) throws CompanionProtocol.Failure {
        close(code);
        throw new CompanionProtocol.Failure(code);
    }
    private void close(CompanionProtocol.Code reason) {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        closedReason = reason;
        qr.destroy();
        grantedScopes = Collections.emptySet();
        registry.release(this);
        if (grant != null) grant.destroy();
        if (expectedConfirmation != null) Arrays.fill(expectedConfirmation, (byte) 0);
        expectedConfirmation = null;
        closeChannels.run();
    }
    private byte[] randomBytes(int count) {
        final byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }
    private static boolean length(byte[] value, int expected) {
        return value != null && value.length == expected;
    }
    private static void validateNativeId(String value) throws CompanionProtocol.Failure {
        final String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
        if (value == null || value.length() != 44) throw CompanionProtocol.invalid();
        int total = 0;
        for (int index = 0; index < value.length(); index++) {
            final int digit = alphabet.indexOf(value.charAt(index));
            if (digit < 0) throw CompanionProtocol.invalid();
            total ^= digit;
        }
        if (total != 0 || (alphabet.indexOf(value.charAt(42)) & 3) != 0) {
            throw CompanionProtocol.invalid();
        }
    }
    private static long checkedAdd(long base, long delta) throws CompanionProtocol.Failure {
        if (base < 0 || delta < 0 || base > Long.MAX_VALUE - delta) throw CompanionProtocol.invalid();
        return base + delta;
    }
    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Returns the domain-separated input that a proof signature covers. */
    public static byte[] proofSigningInput(byte[] json) throws CompanionProtocol.Failure {
        if (json == null || json.length > 8192) throw CompanionProtocol.invalid();
        return CompanionPairing.join(PROOF_DOMAIN, json);
    }

    private static byte[] join(byte[] first, byte[] second) {
        final byte[] value = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, value, first.length, second.length);
        return value;
    }
    private static byte[] der(int tag, byte[] body) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (body.length < 128) out.write(body.length);
        else if (body.length < 256) { out.write(0x81); out.write(body.length); }
        else { out.write(0x82); out.write(body.length >>> 8); out.write(body.length); }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
