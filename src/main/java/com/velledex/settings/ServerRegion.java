/*
 * Server regions keyed by their string labels, with a lenient parser that falls back to automatic
 * selection.
 */
package com.velledex.settings;

public enum ServerRegion {
    AUTO("AUTOSELECT"),
    US_WEST("US_WEST"),
    US_EAST("US_EAST"),
    EU("EU"),
    ASIA_PACIFIC("ASIA_PACIFIC"),
    QA("QA"),
    DEV("DEV"),
    US("US");

    private String value;

    private ServerRegion(String value) {
        this.value = value;
    }

    public final String toString()
    {
        return value;
    }

    /**
     * Matching ignores case. For example, "us_east" gives US_EAST, while "mars" or "AUTO" give
     * AUTO, because AUTO's label is "AUTOSELECT". A null text throws NullPointerException.
     */
    public static ServerRegion fromString(String text) {
        if (text.equalsIgnoreCase(AUTO.toString())) {
            return AUTO;
        }
        for (ServerRegion region : ServerRegion.values()) {
            if (text.equalsIgnoreCase(region.toString())) {
                return region;
            }
        }
        return AUTO;
    }
}
