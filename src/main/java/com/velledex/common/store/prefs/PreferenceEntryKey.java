package com.velledex.common.store.prefs;

import java.io.Serializable;

/** The key of a stored property: its name and a label for people. Keys are equal by name. */
public class PreferenceEntryKey implements Serializable {

    public final String name;
    public final String label;

    public PreferenceEntryKey(String name, String label) {
        this.name = name;
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PreferenceEntryKey && name.equals(((PreferenceEntryKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
