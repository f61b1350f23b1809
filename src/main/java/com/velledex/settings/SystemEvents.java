/*
 * Catalogue of system event kinds, with a lookup from a numeric index that never fails.
 */
package com.velledex.settings;

public final class SystemEvents {

    public enum SystemEventType {
        CONNECTION_CHANGE,
        SETTINGS_CHANGE,
        CAPTIVE_PORTAL_CAPTIVE,
        CAPTIVE_PORTAL_LOGGED_IN,
        MMC_REGISTERED,
        LICENSES_CHANGE,
        SERVICE_CHANGE,
        APPS_CHANGED,
        DCP_CHANGE,
        APP_PERMISSIONS_CHANGE,
        UI_OPENED,
        POWER_SAVE_MODE_CHANGE,
        DOZE_MODE_CHANGE,
        INITIALIZATION,
        BACKGROUND_RESTRICTIONS_CHANGE,
        UNKNOWN;

        /**
         * Maps by ordinal, e.g. 0 gives CONNECTION_CHANGE. Any out-of-range index, such as -1 or
         * 16, gives UNKNOWN. Reordering or inserting constants changes what every stored index
         * means.
         */
        public static SystemEventType fromIndex(int idx) {
            SystemEventType result;
            try {
                result = SystemEventType.values()[idx];
            } catch (ArrayIndexOutOfBoundsException e) {
                result = SystemEventType.UNKNOWN;
            }
            return result;
        }
    }
}
