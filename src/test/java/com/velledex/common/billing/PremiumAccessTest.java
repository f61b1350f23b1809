package com.velledex.common.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.RestrictNetworkFilterTest;
import com.velledex.settings.Feature;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PremiumAccessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void withoutALicenceOnlyTheConfiguredFreeFeaturesAreUnlocked() throws Exception {
        RestrictNetworkFilterTest.config(tmp, "global:\n  billingConfig:\n    freeFeatures: [safeweb]\n");
        SettingsStore settings = BillingUtilsTest.settings();

        assertTrue(PremiumAccess.isFeatureUnlocked(settings, Feature.SAFEWEB));
        assertFalse(PremiumAccess.isFeatureUnlocked(settings, Feature.SECUREWIFI));

        settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        assertTrue(PremiumAccess.hasPremium(settings));
        assertTrue(PremiumAccess.isFeatureUnlocked(settings, Feature.SECUREWIFI));
    }
}
