package com.velledex.common.billing;

import com.velledex.settings.SettingsStore;

/**
 * Answers from the licence state that licence checks store in the settings (LICENSE_ACTIVE).
 */
public final class BillingUtils {

    private BillingUtils() {
    }

    /** True while a licence is active. */
    public static boolean isPremium(SettingsStore settings) {
        return settings.isSubscribed();
    }

    /** True while a licence, sold as a subscription, is active. */
    public static boolean isSubscribed(SettingsStore settings) {
        return settings.isSubscribed();
    }
}
