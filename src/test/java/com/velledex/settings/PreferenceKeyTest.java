package com.velledex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PreferenceKeyTest {

    @Test
    public void everyKeyStringIsUniqueAndMapsBackToItsConstant() {
        Set<String> seen = new HashSet<String>();
        for (PreferenceKey key : PreferenceKey.values()) {
            assertEquals(key.name(), true, seen.add(key.getKey()));
            assertEquals(key, PreferenceKey.fromKey(key.getKey()));
        }
        assertEquals(PreferenceKey.SAVE_TO_SDCARD, PreferenceKey.fromKey("savetosd"));
        assertNull(PreferenceKey.fromKey("no_such_key"));
    }
}
