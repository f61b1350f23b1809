/*
 * Wi-Fi security kinds with display labels. These labels are what ConnectionTypeInfo stores as its
 * security string.
 */
package com.velledex.settings;

public enum WifiSecurityType {
    NOT_APPLICABLE("Not applicable"),
    UNKNOWN("Unknown"),
    OPEN("Open (none)"),
    WPA("WPA"),
    WPA2("WPA2"),
    WEP("WEP");

    private final String label;

    WifiSecurityType(String s) {
        label = s;
    }

    public final String toString() {
        return label;
    }
}
