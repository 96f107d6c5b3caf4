package com.taltaren.utils;

import java.util.Base64;

/**
 * Base64 with the standard alphabet and padding.
 */
public class Base64Coder {

    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /**
     * Returns null for text that isn't Base64.
     */
    public static byte[] decode(String text) {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
