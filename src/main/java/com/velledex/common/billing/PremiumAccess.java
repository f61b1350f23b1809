package com.velledex.common.billing;

import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.Feature;
import com.velledex.settings.SettingsStore;

import java.util.List;

/**
 * Which features are open: all of them with an active licence, else those the billing config
 * names free.
 */
public final class PremiumAccess {

    private PremiumAccess() {
    }

    public static boolean hasPremium(SettingsStore settings) {
        return BillingUtils.isPremium(settings);
    }

    public static boolean isFeatureUnlocked(SettingsStore settings, Feature feature) {
        if (hasPremium(settings)) {
            return true;
        }
        BillingConfig billingConfig = MoboConfigInstance.get().getGlobal().getBillingConfig();
        List<String> freeFeatures = billingConfig != null ? billingConfig.getFreeFeatures() : null;
        if (freeFeatures != null) {
            for (String free : freeFeatures) {
                if (feature.toString().equalsIgnoreCase(free)) {
                    return true;
                }
            }
        }
        return false;
    }
}
