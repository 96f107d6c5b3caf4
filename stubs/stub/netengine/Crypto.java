// Part of the stand-in for the native library netengine: the account identity (a P-256 key whose
// 32-byte private scalar is the auth key, and whose public X coordinate is the number), ECDSA
// signatures, the RSA-4096 account keys and the message encryption. Plain Java: the relay uses it.
package stub.netengine;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";

    // NIST P-256
    private static final BigInteger P = new BigInteger(
            "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
    private static final BigInteger A = P.subtract(BigInteger.valueOf(3));
    private static final BigInteger B = new BigInteger(
            "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16);
    private static final BigInteger N = new BigInteger(
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
    private static final BigInteger GX = new BigInteger(
            "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16);
    private static final BigInteger GY = new BigInteger(
            "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16);
    private static final ECParameterSpec CURVE = new ECParameterSpec(
            new EllipticCurve(new ECFieldFp(P), A, B), new ECPoint(GX, GY), N, 1);

    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    private static final SecureRandom sRandom = new SecureRandom();

    private Crypto() {}

    public static byte[] random(int size) {
        byte[] data = new byte[size];
        sRandom.nextBytes(data);
        return data;
    }

    private static BigInteger scalar(byte[] authKey) {
        if (authKey == null || authKey.length != 32) return null;
        BigInteger d = new BigInteger(1, authKey).mod(N);
        return d.signum() == 0 ? null : d;
    }

    // Affine point arithmetic; null is the point at infinity.
    private static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
        if (p == null) return q;
        if (q == null) return p;
        BigInteger l;
        if (p[0].equals(q[0])) {
            if (!p[1].equals(q[1]) || p[1].signum() == 0) return null;
            l = p[0].pow(2).multiply(BigInteger.valueOf(3)).add(A)
                    .multiply(p[1].shiftLeft(1).modInverse(P)).mod(P);
        } else {
            l = q[1].subtract(p[1]).multiply(q[0].subtract(p[0]).modInverse(P)).mod(P);
        }
        BigInteger x = l.pow(2).subtract(p[0]).subtract(q[0]).mod(P);
        return new BigInteger[] {x, l.multiply(p[0].subtract(x)).subtract(p[1]).mod(P)};
    }

    private static BigInteger[] multiply(BigInteger k) {
        BigInteger[] result = null;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result);
            if (k.testBit(i)) result = add(result, new BigInteger[] {GX, GY});
        }
        return result;
    }

    private static byte[] fixed32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    /** The 44-character number of an auth key, or null for an unusable key. */
    public static String numberOf(byte[] authKey) {
        BigInteger d = scalar(authKey);
        if (d == null) return null;
        String text = Base64.getEncoder().encodeToString(fixed32(multiply(d)[0]))
                .substring(0, 43).replace('/', '-');
        int parity = 0;
        for (int i = 0; i < 43; i++) parity ^= ALPHABET.indexOf(text.charAt(i));
        return text + ALPHABET.charAt(parity);
    }

    /** The public X coordinate a number names, or null when it is no valid number. */
    public static BigInteger xOf(String number) {
        if (number == null || number.length() != 44) return null;
        int parity = 0;
        for (int i = 0; i < 44; i++) {
            int digit = ALPHABET.indexOf(number.charAt(i));
            if (digit < 0) return null;
            parity ^= digit;
        }
        try {
            byte[] x = Base64.getDecoder().decode(number.substring(0, 43).replace('-', '/') + "=");
            return parity == 0 && x.length == 32 && numberText(x).equals(number.substring(0, 43))
                    ? new BigInteger(1, x) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String numberText(byte[] x) {
        return Base64.getEncoder().encodeToString(x).substring(0, 43).replace('/', '-');
    }

    /** DER ECDSA (SHA-256) signature of data with the auth key, or null. */
    public static byte[] sign(byte[] data, int offset, int size, byte[] authKey) {
        BigInteger d = scalar(authKey);
        if (d == null || data == null) return null;
        try {
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(d, CURVE));
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key);
            signer.update(data, offset, size);
            return signer.sign();
        } catch (Exception e) {
            return null;
        }
    }

    /** Checks a signature against the number alone: the key is either point with that X. */
    public static boolean verify(String number, byte[] data, int offset, int size,
                                 byte[] sig, int sigOffset, int sigSize) {
        BigInteger x = xOf(number);
        if (x == null || data == null || sig == null || x.compareTo(P) >= 0) return false;
        BigInteger rhs = x.pow(3).add(A.multiply(x)).add(B).mod(P);
        BigInteger y = rhs.modPow(P.add(BigInteger.ONE).shiftRight(2), P);
        if (!y.pow(2).mod(P).equals(rhs)) return false;
        for (BigInteger candidate : new BigInteger[] {y, P.subtract(y).mod(P)}) {
            try {
                PublicKey key = KeyFactory.getInstance("EC")
                        .generatePublic(new ECPublicKeySpec(new ECPoint(x, candidate), CURVE));
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(key);
                verifier.update(data, offset, size);
                if (verifier.verify(Arrays.copyOfRange(sig, sigOffset, sigOffset + sigSize))) return true;
            } catch (Exception e) {
                // a malformed signature fails as a wrong one
            }
        }
        return false;
    }

    /** A new RSA-4096 pair: [0] the public key as PKCS#1 DER, [1] the private key as PKCS#8. */
    public static byte[][] generateRsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(4096, RSAKeyGenParameterSpec.F4));
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        der(body, 2, pub.getModulus().toByteArray());
        der(body, 2, pub.getPublicExponent().toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        der(out, 0x30, body.toByteArray());
        return new byte[][] {out.toByteArray(), pair.getPrivate().getEncoded()};
    }

    private static void der(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        int n = value.length;
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x100) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        }
        out.write(value, 0, n);
    }

    private static PublicKey rsaPublic(byte[] pkcs1) throws Exception {
        int[] pos = {0};
        derHeader(pkcs1, pos, 0x30);
        BigInteger modulus = new BigInteger(1, derValue(pkcs1, pos));
        BigInteger exponent = new BigInteger(1, derValue(pkcs1, pos));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    private static int derHeader(byte[] data, int[] pos, int tag) {
        if ((data[pos[0]++] & 0xff) != tag) throw new IllegalArgumentException("DER tag");
        int length = data[pos[0]++] & 0xff;
        if (length >= 0x80) {
            int count = length & 0x7f;
            length = 0;
            while (count-- > 0) length = (length << 8) | (data[pos[0]++] & 0xff);
        }
        return length;
    }

    private static byte[] derValue(byte[] data, int[] pos) {
        int length = derHeader(data, pos, 2);
        pos[0] += length;
        return Arrays.copyOfRange(data, pos[0] - length, pos[0]);
    }

    /** Encrypts to a PKCS#1 RSA public key: [RSA-OAEP wrapped AES key][12-byte IV][AES-GCM]. */
    public static byte[] seal(byte[] pkcs1, byte[] plain) throws Exception {
        byte[] aes = random(32), iv = random(12);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, rsaPublic(pkcs1), OAEP);
        byte[] wrapped = rsa.doFinal(aes);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new GCMParameterSpec(128, iv));
        byte[] body = gcm.doFinal(plain);
        byte[] out = new byte[2 + wrapped.length + iv.length + body.length];
        out[0] = (byte) (wrapped.length >> 8);
        out[1] = (byte) wrapped.length;
        System.arraycopy(wrapped, 0, out, 2, wrapped.length);
        System.arraycopy(iv, 0, out, 2 + wrapped.length, iv.length);
        System.arraycopy(body, 0, out, 2 + wrapped.length + iv.length, body.length);
        return out;
    }

    /** Decrypts what seal made with the PKCS#8 private key; throws when it can't. */
    public static byte[] open(byte[] pkcs8, byte[] sealed) throws Exception {
        int n = ((sealed[0] & 0xff) << 8) | (sealed[1] & 0xff);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE,
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)), OAEP);
        byte[] aes = rsa.doFinal(sealed, 2, n);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"),
                new GCMParameterSpec(128, sealed, 2 + n, 12));
        return gcm.doFinal(sealed, 2 + n + 12, sealed.length - 2 - n - 12);
    }
}
