package com.velledex.settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest and hex encoding for request hashes.
 */
public final class Codec {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Codec() {
    }

    /** MD5 digest of the bytes. */
    public static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex, two digits a byte. */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
