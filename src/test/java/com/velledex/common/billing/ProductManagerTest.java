package com.velledex.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.billing.google.GooglePlayBillingProviderFactory;
import com.velledex.cache.TelephonyManager2;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductManagerTest {

    @Test
    public void withTheLicenceServiceRefusingTheCheckAtStartLeavesNoLicenceActive() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsStore settings = BillingUtilsTest.settings();
        settings.putBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, true);
        settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        DatabaseFactory database = new DatabaseFactory(app, new DataUsageSchemaFactory(), null);
        final ProductDataSource products = new ProductDataSource(database);
        final LicenseDataSource licenses = new LicenseDataSource(database);
        DataUsageDataSourceFactory dataSources = (DataUsageDataSourceFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DataUsageDataSourceFactory.class}, (p, m, a) -> m.getReturnType() == ProductDataSource.class ? products : licenses);
        // The licence service refuses everything.
        final BillingManagerFactory refusing = (BillingManagerFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BillingManagerFactory.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);

        ProductManager manager = new ProductManager(
                new GooglePlayBillingProviderFactory(app, null, dataSources, settings, dryRun -> refusing, null), null, dataSources,
                refusing, ProductCategory.SECURE_WIFI, new ProductBillingMethod[] {ProductBillingMethod.GOOGLE_PLAY_STORE}, settings,
                new TelephonyManager2(app), new PropertyBuilder());
        LicenseHolder holder = manager.getProductHolder(true);

        assertTrue(holder.licenses.isEmpty());
        assertTrue(holder.expired);
        assertFalse(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
        assertEquals(0L, settings.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE));
    }
}
