package com.velledex.json;

/**
 * A JSON value. This class itself holds the literals (numbers, true, false and null) as their JSON
 * text; JsonString, JsonArray and JsonObject hold the rest. toString gives the value's JSON text.
 */
public class JsonValue {

    public static final JsonValue NULL = new JsonValue("null");
    public static final JsonValue TRUE = new JsonValue("true");
    public static final JsonValue FALSE = new JsonValue("false");

    private final String literal;

    protected JsonValue() {
        this.literal = null;
    }

    private JsonValue(String literal) {
        this.literal = literal;
    }

    /**
     * A number literal; text must already be a valid JSON number.
     */
    public static JsonValue number(String text) {
        return new JsonValue(text);
    }

    public boolean isObject() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    public boolean isString() {
        return false;
    }

    public boolean isNull() {
        return this == NULL;
    }

    public boolean isBoolean() {
        return this == TRUE || this == FALSE;
    }

    public boolean isNumber() {
        return literal != null && !isNull() && !isBoolean();
    }

    @Override
    public String toString() {
        return literal;
    }
}
