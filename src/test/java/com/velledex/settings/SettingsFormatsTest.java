package com.velledex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SettingsFormatsTest {

    @Test
    public void byteCountsUseBinaryUnitsAndKeepTheSign() {
        assertEquals("1023 B", ByteFormat.formatBytes(1023));
        assertEquals("1.5 KB", ByteFormat.formatBytes(1536));
        assertEquals("1.0 MB", ByteFormat.formatBytes(1024 * 1024));
        assertEquals("-2.0 GB", ByteFormat.formatBytes(-2L * 1024 * 1024 * 1024));
        assertEquals(25, new ByteFormat.BoostInfo(250, 1000).getPerformanceIncrease());
        assertEquals(0, new ByteFormat.BoostInfo(250, 0).getPerformanceIncrease());
    }

    @Test
    public void durationsShowHoursMinutesSecondsAndMillis() {
        assertEquals("1:02:03.456", DurationFormat.format(3723456));
        assertEquals("0:00:00.000", DurationFormat.format(0));
    }

    @Test
    public void versionsParseDottedNumbersAndRefuseOthers() throws ParseException {
        assertEquals("1.2.30.4", new Version("1.2.30.4").toString());
        for (String bad : new String[] {null, "", "1..2", "1.2b", "1.2."}) {
            try {
                new Version(bad);
                fail("accepted " + bad);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void changeEventReadsTheStoredValueElseTheDefault() {
        final Map<String, Object> stored = new HashMap<String, Object>();
        PreferenceBinder store = new PreferenceBinder() {
            public boolean contains(String key) {
                return stored.containsKey(key);
            }

            public Object get(String key) {
                return stored.get(key);
            }
        };
        PropertyBuilder defaults = new PropertyBuilder();
        String key = PreferenceKey.LICENSE_ACTIVE.getKey();
        assertEquals(false, new PreferenceChangeEvent(store, key, defaults).value);
        stored.put(key, true);
        PreferenceChangeEvent event = new PreferenceChangeEvent(store, key, defaults);
        assertEquals(true, event.value);
        assertEquals(key, event.getKey());
        assertEquals(-1L, defaults.getDefault(PreferenceKey.AOID).asLong());
    }

    @Test
    public void spinIsAnEmptyPassThatDidNotBlock() throws InterruptedException {
        SpinDetector detector = new SpinDetector("test");
        Thread.sleep(5);
        assertFalse(detector.check(false, null));
        assertTrue(detector.check(false, "again"));
        assertFalse(detector.check(true, null));
    }
}
