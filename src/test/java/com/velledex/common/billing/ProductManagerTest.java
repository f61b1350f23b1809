package com.velledex.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductManagerTest {

    @Test
    public void withTheLicenceServiceRefusingTheCheckAtStartLeavesNoLicenceActive() throws Exception {
        SettingsStore settings = ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore();
        settings.putBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, true);
        settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        // The Secure Wi-Fi product manager as the app's services build it.
        ProductManager manager = Robolectric.buildService(SecureWifiRetryServerIntentService.class).create().get().getProductManager();

        // Never verified, so the check at start refreshes from the licence service.
        LicenseHolder holder = new LicenseRefreshManager(manager, settings, null).refreshLicenses(false);

        assertTrue(holder.licenses.isEmpty());
        assertTrue(holder.expired);
        assertFalse(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
        assertEquals(0L, settings.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE));
    }
}
