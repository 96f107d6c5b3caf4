package com.taltaren.companion;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/** The account's RSA identity as the companion proof signs with it. */
public final class CompanionIdentity {
    private CompanionIdentity() {
    }

    /**
     * The serialized pair is {@code [int32 LE timestamp][int32 LE length][public key][int32 LE
     * length][private key]}: a PKCS#1 RSAPublicKey and a PKCS#8 private key, both DER. The buffer is
     * wiped.
     */
    public static CompanionPairing.PhoneIdentity fromAccount(String phoneId, byte[] serializedKeyPair)
            throws Exception {
        if (serializedKeyPair == null) throw new IOException("IDENTITY_UNAVAILABLE");
        byte[] privateBytes = null;
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(serializedKeyPair).order(ByteOrder.LITTLE_ENDIAN);
            final long timestamp = buffer.getInt() & 0xffffffffL;
            final byte[] publicBytes = field(buffer);
            privateBytes = field(buffer);
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            final PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(privateBytes));
            final RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(pkcs1(publicBytes));
            return new CompanionPairing.PhoneIdentity(key, publicKey, phoneId, timestamp * 1000L);
        } finally {
            Arrays.fill(serializedKeyPair, (byte) 0);
            if (privateBytes != null) Arrays.fill(privateBytes, (byte) 0);
        }
    }

    private static byte[] field(ByteBuffer buffer) throws IOException {
        final int length = buffer.getInt();
        if (length < 1 || length > buffer.remaining()) throw new IOException("IDENTITY_UNAVAILABLE");
        final byte[] value = new byte[length];
        buffer.get(value);
        return value;
    }

    /** RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER } */
    private static RSAPublicKeySpec pkcs1(byte[] der) throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(der);
        final byte[] sequence = tlv(buffer, 0x30);
        if (buffer.hasRemaining()) throw new IOException("IDENTITY_UNAVAILABLE");
        final ByteBuffer body = ByteBuffer.wrap(sequence);
        final BigInteger modulus = new BigInteger(tlv(body, 0x02));
        final BigInteger exponent = new BigInteger(tlv(body, 0x02));
        if (body.hasRemaining() || modulus.signum() <= 0 || exponent.signum() <= 0) {
            throw new IOException("IDENTITY_UNAVAILABLE");
        }
        return new RSAPublicKeySpec(modulus, exponent);
    }

    private static byte[] tlv(ByteBuffer buffer, int tag) throws IOException {
        try {
            if ((buffer.get() & 0xff) != tag) throw new IOException("IDENTITY_UNAVAILABLE");
            int length = buffer.get() & 0xff;
            if (length > 0x80) {
                final int count = length & 0x7f;
                if (count > 3) throw new IOException("IDENTITY_UNAVAILABLE");
                length = 0;
                for (int i = 0; i < count; i++) length = (length << 8) | (buffer.get() & 0xff);
            } else if (length == 0x80) {
                throw new IOException("IDENTITY_UNAVAILABLE");
            }
            final byte[] value = new byte[length];
            buffer.get(value);
            return value;
        } catch (java.nio.BufferUnderflowException truncated) {
            throw new IOException("IDENTITY_UNAVAILABLE");
        }
    }
}
