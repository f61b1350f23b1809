package com.velledex.json;

/**
 * A JSON string.
 */
public class JsonString extends JsonValue {

    private final String value;

    public JsonString(String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
    }

    @Override
    public boolean isString() {
        return true;
    }

    public String asString() {
        return value;
    }

    /**
     * The string read as a decimal int; NumberFormatException when it is not one.
     */
    public int asInt() {
        return Integer.parseInt(value.trim());
    }

    /**
     * True only for "true" in any letter case.
     */
    public boolean asBoolean() {
        return Boolean.parseBoolean(value.trim());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        quote(value, sb);
        return sb.toString();
    }

    static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
