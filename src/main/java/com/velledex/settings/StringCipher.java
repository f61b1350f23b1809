package com.velledex.settings;

/**
 * Would decrypt the credential strings that the configuration hides. No working decoder is
 * written for them, by the project's rule.
 */
public final class StringCipher {
    private StringCipher() {
    }

    public static String decrypt(String encrypted, String key) {
        throw new UnsupportedOperationException("No working decoder is written for hidden credential strings");
    }
}
