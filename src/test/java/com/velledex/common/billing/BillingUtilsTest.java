package com.velledex.common.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BillingUtilsTest {

    @Test
    public void premiumAndSubscriptionFollowTheLicenceState() {
        Map<PreferenceKey, Object> values = new HashMap<>();
        SettingsStore settings = MapSettings.over(values);
        assertFalse(BillingUtils.isPremium(settings));
        assertFalse(BillingUtils.isSubscribed(settings));

        values.put(PreferenceKey.LICENSE_ACTIVE, true);
        assertTrue(BillingUtils.isPremium(settings));
        assertTrue(BillingUtils.isSubscribed(settings));
    }
}
