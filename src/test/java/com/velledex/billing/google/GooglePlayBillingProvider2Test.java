package com.velledex.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.b_2;
import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.settings.PropertyBuilder;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProvider2Test {

    private SettingsStore settings;
    private final BlockingQueue<BillingResponse> results = new ArrayBlockingQueue<>(4);
    private GooglePlayBillingProvider2 provider;
    private License license;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Before
    public void setUp() {
        PropertyBuilder defaults = new PropertyBuilder();
        settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(new SharedPreferencesStore(
                RuntimeEnvironment.getApplication().getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)), defaults),
                defaults, new DefaultValidatingPreferenceStore(defaults));
        final LicenseDataSource licenses = new LicenseDataSource(new DatabaseFactory(RuntimeEnvironment.getApplication(), new DataUsageSchemaFactory(), null));
        DataUsageDataSourceFactory dataSources = proxy(DataUsageDataSourceFactory.class, (p, m, a) -> licenses);
        // The licence service refuses everything.
        BillingManagerFactory refusing = proxy(BillingManagerFactory.class, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        provider = new GooglePlayBillingProvider2(RuntimeEnvironment.getApplication(), null, dataSources, settings, refusing,
                ProductCategory.SECURE_WIFI, null);
        provider.dispatchEvent(null);

        license = new License();
        license.licenseId = "sw-monthly";
        license.productId = "sw";
        license.sku = "sw_monthly";
        license.type = 200;
        license.category = ProductCategory.SECURE_WIFI;
        license.status = 100;
        license.billingMethod = ProductBillingMethod.GOOGLE_PLAY_STORE;
        license.availableForPurchase = true;
        license.createdDate = new Date();
        license.modifiedDate = new Date();
        provider.updateLicenseInDb(license);
    }

    @After
    public void tearDown() {
        b_2.paid = false;
    }

    private void buy() {
        provider.purchase(null, null, license, BillingManagerFactory.LICENSE_TYPE_SUBSCRIPTION, 7, new PurchaseCallback() {
            @Override
            public void onPurchaseResult(BillingResponse response, List<License> purchased) {
                results.add(response);
            }
        });
    }

    @Test
    public void aPaidPlayPurchaseBecomesTheLicenceWithAMonthsExpiry() throws Exception {
        b_2.paid = true;
        long before = System.currentTimeMillis();
        buy();

        assertEquals(BillingResponse.BILLING_RESPONSE_RESULT_OK, results.poll(10, TimeUnit.SECONDS));
        License stored = provider.getLicensesFromDb("sw").get(0);
        Calendar monthLater = Calendar.getInstance();
        monthLater.setTimeInMillis(before);
        monthLater.add(Calendar.MONTH, 1);
        assertTrue(stored.expiration >= monthLater.getTimeInMillis() && stored.expiration < monthLater.getTimeInMillis() + 60000);
        assertFalse(stored.availableForPurchase);
        assertTrue(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
    }

    @Test
    public void anErrorCodeFromPlayReachesTheCallbackAndLeavesTheLicencesUnchanged() throws Exception {
        buy();
        // Play reports an error for the flow.
        provider.a(6, null);

        assertEquals(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, results.poll());
        assertTrue(results.isEmpty());
        License stored = provider.getLicensesFromDb("sw").get(0);
        assertEquals(0L, stored.expiration);
        assertTrue(stored.availableForPurchase);
        assertFalse(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
    }
}
