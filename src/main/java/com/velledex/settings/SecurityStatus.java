/*
 * Security verdict of a connection. The label of NON_SECURED is hyphenated ("NON-SECURED"), and
 * ConnectionTypeInfo compares sub-types against that exact text.
 */
package com.velledex.settings;

public enum SecurityStatus {
    SECURED("SECURED"),
    NON_SECURED("NON-SECURED");

    private final String label;

    private SecurityStatus(String s) {
        label = s;
    }

    public final String toString() {
        return label;
    }
}
