package com.velledex.settings;

import java.util.HashSet;
import java.util.Set;

/**
 * The one settings interface. A getter gives the stored value, or the key's default when nothing
 * is stored. The default methods are the other names callers use for the same operations.
 */
public interface SettingsStore {

    boolean getBoolean(PreferenceKey key);

    String getString(PreferenceKey key);

    int getInt(PreferenceKey key);

    long getLong(PreferenceKey key);

    Set<String> getStringSet(PreferenceKey key);

    boolean contains(PreferenceKey key);

    void putBoolean(PreferenceKey key, boolean value);

    void putString(PreferenceKey key, String value);

    void putInt(PreferenceKey key, int value);

    void putLong(PreferenceKey key, long value);

    void putStringSet(PreferenceKey key, Set<String> value);

    void remove(PreferenceKey key);

    /** Whether the store has been set up (defaults applied on first run). */
    boolean isInitialized();

    /** Applies the stored THROTTLING_MAX_KBPS_OVERRIDE. */
    void applyThrottlingOverride();

    /** The forced service state; null clears it. */
    void setForcedState(Boolean state);

    /** Whether the management console approved detailed stats; null while unknown. */
    Boolean getApprovedDetailedStats();

    void setApprovedDetailedStats(Boolean approved);

    default boolean getBoolean(PreferenceKey key, boolean defaultValue) {
        return contains(key) ? getBoolean(key) : defaultValue;
    }

    /**
     * With developer options unlocked (DEVELOPER_MODE above 8, as the settings screens read it), a
     * screen stays open after its dialogs and restarts, for inspection.
     */
    default boolean stayOnScreen() {
        return getInt(PreferenceKey.DEVELOPER_MODE) > 8;
    }

    default boolean isEnabled(PreferenceKey key) {
        return getBoolean(key);
    }

    default boolean getFlag(PreferenceKey key) {
        return getBoolean(key);
    }

    default Integer getInteger(PreferenceKey key) {
        return getInt(key);
    }

    default String getValue(PreferenceKey key) {
        return getString(key);
    }

    default boolean isSet(PreferenceKey key) {
        return contains(key);
    }

    default void setBoolean(PreferenceKey key, boolean value) {
        putBoolean(key, value);
    }

    default void set(PreferenceKey key, String value) {
        putString(key, value);
    }

    default void setString(PreferenceKey key, String value) {
        putString(key, value);
    }

    default void put(PreferenceKey key, String value) {
        putString(key, value);
    }

    default void set(PreferenceKey key, int value) {
        putInt(key, value);
    }

    default void setInt(PreferenceKey key, int value) {
        putInt(key, value);
    }

    default void put(PreferenceKey key, int value) {
        putInt(key, value);
    }

    default void setLong(PreferenceKey key, long value) {
        putLong(key, value);
    }

    default void put(PreferenceKey key, long value) {
        putLong(key, value);
    }

    default void put(PreferenceKey key, Set<String> value) {
        putStringSet(key, value);
    }

    /** Removes the key; true if it was stored. */
    default boolean removeIfExists(PreferenceKey key) {
        boolean existed = contains(key);
        remove(key);
        return existed;
    }

    default void reset(PreferenceKey key) {
        remove(key);
    }

    default void addStringToSet(PreferenceKey key, String value) {
        Set<String> set = new HashSet<String>(getStringSet(key));
        set.add(value);
        putStringSet(key, set);
    }

    default void addToStringSet(PreferenceKey key, String value) {
        addStringToSet(key, value);
    }

    /** Developer options unlock once the help screen's tap count reaches 9. */
    default boolean isDeveloperMode() {
        return getInt(PreferenceKey.DEVELOPER_MODE) > 8;
    }

    default boolean isDevModeEnabled() {
        return isDeveloperMode();
    }

    default boolean isDebugEnabled() {
        return isDeveloperMode();
    }

    default boolean isDebugMenuEnabled() {
        return isDeveloperMode();
    }

    default boolean isThreadDumpEnabled() {
        return isDeveloperMode();
    }

    default boolean isProxyEnabled() {
        return getBoolean(PreferenceKey.ENABLED);
    }

    default boolean isSubscribed() {
        return getBoolean(PreferenceKey.LICENSE_ACTIVE);
    }
}
