package com.velledex.common.feature;

import com.velledex.common.billing.PremiumAccess;
import com.velledex.settings.Feature;
import com.velledex.settings.SettingsStore;

/**
 * Whether a feature may be used: open with an active licence, or when the billing config names
 * it free.
 */
public final class FeatureChecker {

    private FeatureChecker() {
    }

    public static boolean isFeatureEnabled(SettingsStore settings, Feature feature) {
        return PremiumAccess.isFeatureUnlocked(settings, feature);
    }
}
