package com.velledex.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A JSON array.
 */
public class JsonArray extends JsonValue {

    private final List<JsonValue> values;

    public JsonArray(List<JsonValue> values) {
        this.values = Collections.unmodifiableList(new ArrayList<JsonValue>(values));
    }

    @Override
    public boolean isArray() {
        return true;
    }

    public int size() {
        return values.size();
    }

    /**
     * IndexOutOfBoundsException outside 0..size()-1.
     */
    public JsonValue get(int index) {
        return values.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values.get(i).toString());
        }
        return sb.append(']').toString();
    }
}
