package com.taltaren.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;

public class CompanionProtocolTest {
    private static final String PSK = "54686973206973206d7920417573747269616e20706572737065637469766521";
    private static final String PROLOGUE = "4a6f686e2047616c74";
    private static final String RESPONDER_STATIC = "4a3acbfdb163dec651dfa3194dece676d437029c62a408b4c5ea9114246e4893";
    private static final String RESPONDER_PUBLIC = "31e0303fd6418d2f8c0e78b91f22e8caed0fbe48656dcf4767e4834f701b8f62";

    /** The Noise_NKpsk0_25519_ChaChaPoly_SHA256 vector of the Cacophony test suite. */
    @Test
    public void handshakeAndTransportMatchNoiseTestVector() throws Exception {
        String first = "ca35def5ae56cec33dc2036731ab14896bc4c75dbb07a61f879f8e3afa4c7944190fec41487219f2069c3ba7b7f9521437045935231f0ed399dfd4baf6bd825b";
        String second = "95ebc60d2b1fa672c1f46a8aa265ef51bfe38e7ccb39ec5be34069f14480884385010e0c56e886e6da0c69aee7388bcf4000cc357af5ebd11a46a169a3712c";
        CompanionProtocol.Handshake phone = CompanionProtocol.Handshake.initiator(hex(RESPONDER_PUBLIC), hex(PSK), hex(PROLOGUE))
                .ephemeral(pair("893e28b9dc6ca8d611ab664754b8ceb7bac5117349a4439a6b0569da977c464a", first.substring(0, 64)));
        CompanionProtocol.Handshake browser = CompanionProtocol.Handshake.responder(
                pair(RESPONDER_STATIC, RESPONDER_PUBLIC), hex(PSK), hex(PROLOGUE))
                .ephemeral(pair("bbdb4cdbd309f1a1f2e1456967fe288cadd6f712d65dc7b7793d5e63da6b375b", second.substring(0, 64)));

        byte[] message = phone.writeMessage(text("Ludwig von Mises"));
        assertArrayEquals(hex(first), message);
        assertArrayEquals(text("Ludwig von Mises"), browser.readMessage(message));
        message = browser.writeMessage(text("Murray Rothbard"));
        assertArrayEquals(hex(second), message);
        assertArrayEquals(text("Murray Rothbard"), phone.readMessage(message));
        assertArrayEquals(hex("1609ef057bdd62c752b5960546a255a78aebff08c5f07ef2adaa1db8350e7077"), phone.hash());

        CompanionProtocol.Transport out = phone.split(), in = browser.split();
        message = out.encrypt(text("F. A. Hayek"));
        assertArrayEquals(hex("4beed26535f1a387c950fab9a162dc613cc5bf84e8a62653130b83"), message);
        assertArrayEquals(text("F. A. Hayek"), in.decrypt(message));
        message = in.encrypt(text("Carl Menger"));
        assertArrayEquals(hex("ceaffe71ce7f1bf7b080736d62e0579ce5dc1530a36e7df795a4cc"), message);
        assertArrayEquals(text("Carl Menger"), out.decrypt(message));
    }

    /** A code with another browser key or pre-shared key fails the browser's first read. */
    @Test
    public void handshakeRefusesWrongKeyOrPsk() throws Exception {
        KeyPair browserKey = CompanionProtocol.newKeyPair();
        byte[] psk = new byte[32];
        byte[] otherPsk = psk.clone();
        otherPsk[0] = 1;
        byte[] otherKey = CompanionProtocol.rawPublicKey(CompanionProtocol.newKeyPair());
        for (byte[][] attempt : new byte[][][]{{otherKey, psk}, {CompanionProtocol.rawPublicKey(browserKey), otherPsk}}) {
            byte[] message = CompanionProtocol.Handshake.initiator(attempt[0], attempt[1], new byte[0])
                    .writeMessage(new byte[16]);
            try {
                CompanionProtocol.Handshake.responder(browserKey, psk, new byte[0]).readMessage(message);
                fail("Handshake accepted a wrong key");
            } catch (CompanionProtocol.Failure refused) {
                assertEquals(CompanionProtocol.Code.AUTHENTICATION_FAILED, refused.code);
            }
        }
    }

    @Test
    public void jsonIsStrict() throws Exception {
        JSONObject value = CompanionJson.object(text(" {\"a\":[1,-2.5e1,true,null],\"b\":{\"c\":\"\\u00e9\"}} "));
        assertEquals("é", value.getJSONObject("b").getString("c"));
        assertEquals(1, value.getJSONArray("a").get(0));
        for (String bad : new String[]{"{\"a\":1,\"a\":2}", "{\"a\":1} x", "{\"a\":1}{}", "[1]", "{\"a\":01}",
                "{\"a\":\"\u0001\"}", "{\"a\":1,}", "{'a':1}"}) {
            try {
                CompanionJson.object(text(bad));
                fail("Accepted " + bad);
            } catch (JSONException refused) {
                // Expected.
            }
        }
        try {
            CompanionJson.object(new byte[]{'{', '"', (byte) 0xc0, (byte) 0xaf, '"', ':', '1', '}'});
            fail("Accepted malformed UTF-8");
        } catch (JSONException refused) {
            // Expected.
        }
        assertEquals("abc", CompanionJson.string(new JSONObject().put("s", "abc"), "s", 3));
        for (Object item : new Object[]{"abcd", 5}) {
            try {
                CompanionJson.string(new JSONObject().put("s", item), "s", 3);
                fail("Accepted " + item);
            } catch (JSONException refused) {
                // Expected.
            }
        }
    }

    private static KeyPair pair(String privateHex, String publicHex) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("XDH");
        byte[] u = hex(publicHex);
        for (int i = 0; i < 16; i++) {
            byte swap = u[i];
            u[i] = u[31 - i];
            u[31 - i] = swap;
        }
        return new KeyPair(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, u))),
                factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, hex(privateHex))));
    }

    private static byte[] hex(String value) {
        byte[] bytes = new BigInteger("1" + value, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
