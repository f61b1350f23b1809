package com.velledex.util.text;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String orDefault(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Splits on each occurrence of the literal separator; empty parts are kept. */
    public static String[] split(String s, String separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int i;
        while ((i = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, i));
            start = i + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    /** Hides all but the last four characters, for logging paths and names. */
    public static String mask(String s) {
        if (s == null || s.length() <= 4) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(s.substring(s.length() - 4)).toString();
    }
}
