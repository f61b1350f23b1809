package com.velledex.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The header fields of an HTTP message, in their order. Names compare ignoring case; a name may
 * occur several times.
 */
public final class HttpHeaders {

    public enum HeaderName {
        HOST("Host"),
        CONTENT_LENGTH("Content-Length"),
        CONTENT_TYPE("Content-Type"),
        TRANSFER_ENCODING("Transfer-Encoding"),
        IF_NONE_MATCH("If-None-Match"),
        IF_MODIFIED_SINCE("If-Modified-Since"),
        COOKIE("Cookie"),
        USER_AGENT("User-Agent"),
        CHROME_PROXY("Chrome-Proxy"),
        MOBO_PROXY_AUTHORIZATION("Mobo-Proxy-Authorization");

        private final String fieldName;

        HeaderName(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public String toString() {
            return fieldName;
        }
    }

    private final List<String[]> fields = new ArrayList<String[]>();

    /** The first value of the header, or null. */
    public String getHeader(HeaderName name) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name.toString())) {
                return field[1];
            }
        }
        return null;
    }

    /** Replaces every value of the header with this one. */
    public void setHeader(HeaderName name, String value) {
        removeHeader(name);
        fields.add(new String[] {name.toString(), value});
    }

    public void removeHeader(HeaderName name) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i)[0].equalsIgnoreCase(name.toString())) {
                fields.remove(i);
            }
        }
    }

    public void addHeader(String name, String value) {
        fields.add(new String[] {name, value});
    }

    /** One entry a name (in the case first seen); several values are joined with ", ". */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (String[] field : fields) {
            String key = names.get(field[0].toLowerCase(Locale.ROOT));
            if (key == null) {
                names.put(field[0].toLowerCase(Locale.ROOT), field[0]);
                map.put(field[0], field[1]);
            } else {
                map.put(key, map.get(key) + ", " + field[1]);
            }
        }
        return map;
    }

    /** The fields as they are written, each "Name: value" and CRLF. */
    @Override
    public String toString() {
        StringBuilder block = new StringBuilder();
        for (String[] field : fields) {
            block.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        return block.toString();
    }
}
