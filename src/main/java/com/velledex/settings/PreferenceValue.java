package com.velledex.settings;

import java.util.Set;

/**
 * A setting's value, as stored or as its default. value is null when there is none.
 */
public class PreferenceValue {
    private final String name;
    private final String key;
    public final Object value;

    public PreferenceValue(Object value) {
        this(null, null, value);
    }

    public PreferenceValue(String name, String key, Object value) {
        this.name = name;
        this.key = key;
        this.value = value;
    }

    public long asLong() {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    public boolean asBoolean() {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public Set<String> asStringSet() {
        return (Set<String>) value;
    }

    @Override
    public String toString() {
        return (name != null ? name : key) + "=" + value;
    }
}
