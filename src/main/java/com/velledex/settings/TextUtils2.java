/*
 * Small string helpers: truncation with an ellipsis, null handling, human-readable durations,
 * strict splitting, and literal IP address checks.
 */
package com.velledex.settings;

import com.google.common.net.InetAddresses;

import java.text.DecimalFormat;
import java.util.regex.PatternSyntaxException;

public final class TextUtils2 {
    /**
     * The result never exceeds limit characters. For example, ("abcdefgh", 6) gives "abc...". A
     * limit below 3 on a longer string throws StringIndexOutOfBoundsException, and a negative
     * limit fails at the builder's capacity.
     */
    public static String truncate(String s, int limit) {
        StringBuilder s2 = new StringBuilder(Math.min(s.length(), limit));
        if (s.length() > limit) {
            s2.append(s.substring(0, limit - 3));
            s2.append("...");
        } else {
            s2.append(s);
        }
        return s2.toString();
    }

    public static boolean hasText(String s) {
        return !nullToEmpty(s).isEmpty();
    }

    /**
     * Boundaries are strict. 90,000 ms gives "1.50 Minutes", exactly 60,000 gives "60.00 Seconds",
     * and 3,600,000 gives "60.00 Minutes". The decimal separator follows the default locale.
     */
    public static String formatDuration(long time) {
        double finalTime;
        String dateSuffixString;
        DecimalFormat df = new DecimalFormat("0.00");

        if (time > 3600000) {
            finalTime = time;
            finalTime = finalTime / (3600.0 * 1000.0);
            dateSuffixString = " Hours";
        } else if (time > 60000) {
            finalTime = time;
            finalTime = finalTime / (60.0 * 1000.0);
            dateSuffixString = " Minutes";
        } else {
            finalTime = time;
            finalTime = finalTime / 1000.0;
            dateSuffixString = " Seconds";
        }
        return df.format(finalTime) + dateSuffixString;
    }

    /**
     * The separator is checked as literal text but split as a regex, and trailing empty parts are
     * dropped. So ("a,b", ",") gives {"a","b"}, ("a,", ",") throws because only one part is left,
     * and ("a.b", ".") throws because "." matches every character.
     */
    public static String[] split(String toSplit, String toSplitOn) throws IllegalStateException {
        if (!toSplit.contains(toSplitOn)) {
            throw new IllegalStateException("Separator not in string");
        }
        try {
            if (toSplit.split(toSplitOn).length > 1) {
                return toSplit.split(toSplitOn);
            } else {
                throw new IllegalStateException("Split returns 1 or 0 members");
            }
        } catch (PatternSyntaxException e) {
            throw new IllegalStateException("PatternSyntaxException");
        }
    }

    /**
     * @return Input string or empty string if input string is null.
     */
    public static String nullToEmpty(String s) {
        String val = s;
        if (s == null) {
            val = "";
        }
        return val;
    }

    /** Whether s is a literal IPv4 or IPv6 address (no name lookup). */
    public static boolean isIpAddress(String s) {
        return s != null && InetAddresses.isInetAddress(s);
    }
}
