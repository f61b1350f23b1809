package com.velledex.cache.odb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

/** The override entries by name; "OVERRIDE_ODB" gives the one OdbSettings. */
public final class OdbRegistry {

    private static final OdbSettings OVERRIDE_ODB = new OdbSettings();

    public static final Map<String, Provider<?>> ENTRIES;

    static {
        Map<String, Provider<?>> entries = new HashMap<String, Provider<?>>();
        entries.put("OVERRIDE_ODB", new Provider<OdbSettings>() {
            @Override
            public OdbSettings get() {
                return OVERRIDE_ODB;
            }
        });
        ENTRIES = Collections.unmodifiableMap(entries);
    }

    private OdbRegistry() {
    }
}
