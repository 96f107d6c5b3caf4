package com.taltaren.companion;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Pairing code, encodings and the Noise_NKpsk0_25519_ChaChaPoly_SHA256 channel of the companion. */
public final class CompanionProtocol {
    public static final String SUITE = "Noise_NKpsk0_25519_ChaChaPoly_SHA256";

    public enum Code {
        INVALID, REVOKED, EXPIRED, REPLAY, LIMIT_EXCEEDED, NOT_APPROVED, AUTHENTICATION_FAILED
    }

    public static final class Failure extends Exception {
        public final Code code;

        public Failure(Code code) {
            super(code.name());
            this.code = code;
        }
    }

    public static Failure invalid() { return new Failure(Code.INVALID); }

    /** The browser's pairing code, shown as a QR code or typed: a JSON object of exactly these keys. */
    public static final class PairingQr {
        public final String sessionId;
        public final long expiresAt;
        public final String origin;
        public final String relayOrigin;
        private final byte[] browserKey;
        private final byte[] psk;

        private PairingQr(String sessionId, long expiresAt, String origin, String relayOrigin,
                          byte[] browserKey, byte[] psk) {
            this.sessionId = sessionId;
            this.expiresAt = expiresAt;
            this.origin = origin;
            this.relayOrigin = relayOrigin;
            this.browserKey = browserKey;
            this.psk = psk;
        }

        public static PairingQr parse(String text) throws Failure {
            try {
                final JSONObject value = CompanionJson.object(text.getBytes(StandardCharsets.UTF_8));
                final Iterator<String> keys = value.keys();
                while (keys.hasNext()) {
                    if (!Arrays.asList("v", "sessionId", "expiresAt", "origin", "relayOrigin",
                            "browserKey", "psk").contains(keys.next())) throw invalid();
                }
                final String sessionId = CompanionJson.string(value, "sessionId", 22);
                final String expires = CompanionJson.string(value, "expiresAt", 19);
                final String origin = CompanionJson.string(value, "origin", 512);
                final String relay = CompanionJson.string(value, "relayOrigin", 512);
                final byte[] key = decode64(CompanionJson.string(value, "browserKey", 43));
                final byte[] psk = decode64(CompanionJson.string(value, "psk", 43));
                if (value.length() != 7 || !Integer.valueOf(1).equals(value.get("v"))
                        || decode64(sessionId).length != 16 || !expires.matches("[1-9][0-9]{0,18}")
                        || !origin.matches(ORIGIN) || !relay.matches(ORIGIN)
                        || key.length != 32 || allZero(key) || psk.length != 32) {
                    throw invalid();
                }
                return new PairingQr(sessionId, Long.parseLong(expires), origin, relay, key, psk);
            } catch (Failure failure) {
                throw failure;
            } catch (Exception malformed) {
                throw invalid();
            }
        }

        public byte[] browserPublicKey() { return browserKey.clone(); }
        public byte[] psk() { return psk.clone(); }

        public void destroy() {
            Arrays.fill(browserKey, (byte) 0);
            Arrays.fill(psk, (byte) 0);
        }
    }

    private static final String ORIGIN = "https?://[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?";

    /** Binds the handshake to the pairing session. */
    public static byte[] prologue(String sessionId) {
        return ("taltaren-noise-v1\u0000" + sessionId).getBytes(StandardCharsets.US_ASCII);
    }

    /** Base64url without padding or line breaks. */
    public static String encode64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** Accepts only the form that encode64 gives. */
    public static byte[] decode64(String value) throws Failure {
        try {
            final byte[] bytes = Base64.getUrlDecoder().decode(value);
            if (!encode64(bytes).equals(value)) throw invalid();
            return bytes;
        } catch (IllegalArgumentException malformed) {
            throw invalid();
        }
    }

    public static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static boolean allZero(byte[] value) {
        int bits = 0;
        for (byte item : value) bits |= item;
        return bits == 0;
    }

    /** Six digits that the user compares between the phone and the browser. */
    public static String comparisonCode(byte[] handshakeHash) {
        final long value = new BigInteger(1, sha256(handshakeHash)).mod(BigInteger.valueOf(1_000_000)).longValue();
        return String.format(Locale.ROOT, "%03d %03d", value / 1000, value % 1000);
    }

    /** X25519 key pair for a Noise static or ephemeral key. */
    public static KeyPair newKeyPair() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("X25519").generateKeyPair();
    }

    /** The 32-byte little-endian u-coordinate of an X25519 public key. */
    public static byte[] rawPublicKey(KeyPair pair) {
        final byte[] big = ((XECPublicKey) pair.getPublic()).getU().toByteArray();
        final byte[] raw = new byte[32];
        for (int i = 0; i < 32 && i < big.length; i++) raw[i] = big[big.length - 1 - i];
        return raw;
    }

    private static byte[] dh(PrivateKey key, byte[] publicKey) throws Failure {
        try {
            final byte[] big = new byte[32];
            for (int i = 0; i < 32; i++) big[i] = publicKey[31 - i];
            big[0] &= 0x7f;
            final KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(key);
            agreement.doPhase(KeyFactory.getInstance("XDH").generatePublic(new XECPublicKeySpec(
                    NamedParameterSpec.X25519, new BigInteger(1, big))), true);
            final byte[] shared = agreement.generateSecret();
            if (allZero(shared)) throw new Failure(Code.AUTHENTICATION_FAILED);
            return shared;
        } catch (GeneralSecurityException refused) {
            throw new Failure(Code.AUTHENTICATION_FAILED);
        }
    }

    /** One direction of a Noise cipher: ChaCha20-Poly1305 with a counter nonce. */
    private static final class CipherState {
        private byte[] key;
        private long nonce;

        CipherState(byte[] key) { this.key = key; }

        byte[] run(int mode, byte[] ad, byte[] input) throws Failure {
            if (key == null) return input;
            final byte[] iv = new byte[12];
            for (int i = 0; i < 8; i++) iv[4 + i] = (byte) (nonce >>> (8 * i));
            try {
                final Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
                cipher.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(iv));
                cipher.updateAAD(ad);
                final byte[] output = cipher.doFinal(input);
                nonce++;
                return output;
            } catch (GeneralSecurityException refused) {
                throw new Failure(Code.AUTHENTICATION_FAILED);
            }
        }

        void destroy() {
            if (key != null) Arrays.fill(key, (byte) 0);
            key = null;
        }
    }

    /** Transport after the handshake; each message is one frame of the connection. */
    public static final class Transport {
        private final CipherState send;
        private final CipherState receive;

        Transport(CipherState send, CipherState receive) {
            this.send = send;
            this.receive = receive;
        }

        public synchronized byte[] encrypt(byte[] plaintext) throws Failure {
            return send.run(Cipher.ENCRYPT_MODE, new byte[0], plaintext);
        }

        public byte[] decrypt(byte[] frame) throws Failure {
            synchronized (receive) {
                return receive.run(Cipher.DECRYPT_MODE, new byte[0], frame);
            }
        }

        public void destroy() {
            synchronized (this) { send.destroy(); }
            synchronized (receive) { receive.destroy(); }
        }
    }

    /**
     * NKpsk0 (Noise specification, revision 34): {@code <- s ... -> psk, e, es  <- e, ee}. The phone
     * knows the browser's static key from the pairing code, so it is the initiator.
     */
    public static final class Handshake {
        private final boolean initiator;
        private final PrivateKey localStatic;
        private final byte[] remoteStatic;
        private final byte[] psk;
        private KeyPair ephemeral;
        private byte[] localEphemeral;
        private byte[] remoteEphemeral;
        private byte[] ck;
        private byte[] h;
        private CipherState cipher = new CipherState(null);
        private int message;

        private Handshake(boolean initiator, PrivateKey localStatic, byte[] responderStatic,
                          byte[] psk, byte[] prologue) {
            this.initiator = initiator;
            this.localStatic = localStatic;
            this.remoteStatic = responderStatic;
            this.psk = psk.clone();
            h = sha256(SUITE.getBytes(StandardCharsets.US_ASCII));
            ck = h.clone();
            mixHash(prologue);
            mixHash(responderStatic);
        }

        public static Handshake initiator(byte[] responderStatic, byte[] psk, byte[] prologue) {
            return new Handshake(true, null, responderStatic.clone(), psk, prologue);
        }

        public static Handshake responder(KeyPair localStatic, byte[] psk, byte[] prologue) {
            return new Handshake(false, localStatic.getPrivate(), rawPublicKey(localStatic), psk, prologue);
        }

        /** The first message is the initiator's, the second the responder's. */
        public byte[] writeMessage(byte[] payload) throws Failure {
            if (message != (initiator ? 0 : 1)) throw invalid();
            try {
                if (ephemeral == null) ephemeral = newKeyPair();
            } catch (GeneralSecurityException unavailable) {
                throw new Failure(Code.AUTHENTICATION_FAILED);
            }
            localEphemeral = rawPublicKey(ephemeral);
            if (initiator) mixKeyAndHash(psk);
            mixHash(localEphemeral);
            mixKey(localEphemeral);
            mixKey(initiator ? dh(ephemeral.getPrivate(), remoteStatic)
                    : dh(ephemeral.getPrivate(), remoteEphemeral));
            final byte[] body = encryptAndHash(payload);
            message++;
            final byte[] out = Arrays.copyOf(localEphemeral, 32 + body.length);
            System.arraycopy(body, 0, out, 32, body.length);
            return out;
        }

        public byte[] readMessage(byte[] frame) throws Failure {
            if (message != (initiator ? 1 : 0) || frame == null || frame.length < 48) {
                throw new Failure(Code.AUTHENTICATION_FAILED);
            }
            remoteEphemeral = Arrays.copyOf(frame, 32);
            if (!initiator) mixKeyAndHash(psk);
            mixHash(remoteEphemeral);
            mixKey(remoteEphemeral);
            mixKey(initiator ? dh(ephemeral.getPrivate(), remoteEphemeral)
                    : dh(localStatic, remoteEphemeral));
            final byte[] payload = decryptAndHash(Arrays.copyOfRange(frame, 32, frame.length));
            message++;
            return payload;
        }

        /** Fixes the ephemeral key, for the specification's test vectors. */
        Handshake ephemeral(KeyPair pair) {
            ephemeral = pair;
            return this;
        }

        public byte[] hash() { return h.clone(); }

        /** The phone's ephemeral key, which is the phone's key for this connection. */
        public byte[] initiatorKey() { return (initiator ? localEphemeral : remoteEphemeral).clone(); }

        public Transport split() throws Failure {
            if (message != 2) throw invalid();
            final byte[][] keys = hkdf(ck, new byte[0], 2);
            Arrays.fill(psk, (byte) 0);
            cipher.destroy();
            final CipherState first = new CipherState(keys[0]);
            final CipherState second = new CipherState(keys[1]);
            return initiator ? new Transport(first, second) : new Transport(second, first);
        }

        private void mixHash(byte[] data) {
            final byte[] joined = Arrays.copyOf(h, h.length + data.length);
            System.arraycopy(data, 0, joined, h.length, data.length);
            h = sha256(joined);
        }

        private void mixKey(byte[] input) {
            final byte[][] keys = hkdf(ck, input, 2);
            ck = keys[0];
            cipher.destroy();
            cipher = new CipherState(keys[1]);
        }

        private void mixKeyAndHash(byte[] input) {
            final byte[][] keys = hkdf(ck, input, 3);
            ck = keys[0];
            mixHash(keys[1]);
            cipher.destroy();
            cipher = new CipherState(keys[2]);
        }

        private byte[] encryptAndHash(byte[] plaintext) throws Failure {
            final byte[] ciphertext = cipher.run(Cipher.ENCRYPT_MODE, h, plaintext);
            mixHash(ciphertext);
            return ciphertext;
        }

        private byte[] decryptAndHash(byte[] ciphertext) throws Failure {
            final byte[] plaintext = cipher.run(Cipher.DECRYPT_MODE, h, ciphertext);
            mixHash(ciphertext);
            return plaintext;
        }
    }

    private static byte[][] hkdf(byte[] chainingKey, byte[] input, int outputs) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(chainingKey, "HmacSHA256"));
            final byte[] temp = mac.doFinal(input);
            mac.init(new SecretKeySpec(temp, "HmacSHA256"));
            final byte[][] out = new byte[outputs][];
            byte[] previous = new byte[0];
            for (int i = 0; i < outputs; i++) {
                mac.update(previous);
                mac.update((byte) (i + 1));
                previous = mac.doFinal();
                out[i] = previous;
            }
            Arrays.fill(temp, (byte) 0);
            return out;
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private CompanionProtocol() {
    }
}
