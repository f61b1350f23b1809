package com.velledex.settings;

import java.text.ParseException;

/**
 * A dotted version string such as "1.2.3.4": one or more non-negative whole numbers.
 */
public class Version {
    private final int[] parts;

    public Version(String version) throws ParseException {
        if (version == null || version.isEmpty()) {
            throw new ParseException("Empty version", 0);
        }
        String[] tokens = version.split("\\.", -1);
        parts = new int[tokens.length];
        int offset = 0;
        for (int i = 0; i < tokens.length; i++) {
            if (!tokens[i].matches("\\d+")) {
                throw new ParseException("Invalid version: " + version, offset);
            }
            parts[i] = Integer.parseInt(tokens[i]);
            offset += tokens[i].length() + 1;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
