package com.velledex.json;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object; its members keep their order.
 */
public class JsonObject extends JsonValue {

    private final Map<String, JsonValue> members;

    public JsonObject(Map<String, JsonValue> members) {
        this.members = Collections.unmodifiableMap(new LinkedHashMap<String, JsonValue>(members));
    }

    @Override
    public boolean isObject() {
        return true;
    }

    public boolean has(String name) {
        return members.containsKey(name);
    }

    /**
     * The member's value, or JsonValue.NULL when there is no such member.
     */
    public JsonValue get(String name) {
        JsonValue value = members.get(name);
        return value == null ? NULL : value;
    }

    public Map<String, JsonValue> members() {
        return members;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, JsonValue> e : members.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            JsonString.quote(e.getKey(), sb);
            sb.append(':').append(e.getValue().toString());
        }
        return sb.append('}').toString();
    }
}
