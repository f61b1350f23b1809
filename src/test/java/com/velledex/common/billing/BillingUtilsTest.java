package com.velledex.common.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.settings.PropertyBuilder;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

    /** The settings store as CacheEngineModule builds it. */
    static SettingsStore settings() {
        PropertyBuilder defaults = new PropertyBuilder();
        return new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(new SharedPreferencesStore(
                RuntimeEnvironment.getApplication().getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)), defaults),
                defaults, new DefaultValidatingPreferenceStore(defaults));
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
