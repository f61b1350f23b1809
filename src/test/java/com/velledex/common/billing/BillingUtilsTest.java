package com.velledex.common.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

    /** The app's settings store. */
    static SettingsStore settings() {
        return ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore();
    }

    @Test
    public void premiumAndSubscriptionFollowTheLicenceState() {
        SettingsStore settings = settings();
        assertFalse(BillingUtils.isPremium(settings));
        assertFalse(BillingUtils.isSubscribed(settings));

        settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        assertTrue(BillingUtils.isPremium(settings));
        assertTrue(BillingUtils.isSubscribed(settings));
    }
}
