package com.velledex.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseRefreshManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private SettingsStore settings;
    private LicenseRefreshManager refresh;

    @Before
    public void setUp() {
        settings = ((CacheEngineApplication) app).getComponent().getSettingsStore();
        ProductManager manager = Robolectric.buildService(SecureWifiRetryServerIntentService.class).create().get().getProductManager();
        refresh = new LicenseRefreshManager(manager, settings, null);
    }

    /** The monthly Secure Wi-Fi subscription that the licence service granted before, as stored. */
    private LicenseDataSource storeMonthlyLicence(long now, long expiration) throws Exception {
        settings.put(PreferenceKey.USERS_EMAIL, "user@example.com");
        settings.put(PreferenceKey.AGENT_NAI, "user@example.com");
        DatabaseFactory database = new DatabaseFactory(app, new DataUsageSchemaFactory(), null);
        new ProductDataSource(database).create("sw", "Secure Wi-Fi", 1L, "", "", "", ProductCategory.SECURE_WIFI.toString(),
                now, now, ProductBillingMethod.GOOGLE_PLAY_STORE.name());
        LicenseDataSource licences = new LicenseDataSource(database);
        licences.create("sw", "sw_monthly", ProductCategory.SECURE_WIFI.toString(), "monthly", "sw_monthly",
                "", "Monthly", "4.99", "USD", "200", 200, false, expiration, 0L, now, now, "Monthly",
                ProductBillingMethod.GOOGLE_PLAY_STORE.toString(), null, null, null);
        return licences;
    }

    @Test
    public void pastTheVerifyIntervalTheStoredLicenceIsCheckedWithThePlayProvider() throws Exception {
        long now = System.currentTimeMillis();
        LicenseDataSource licences = storeMonthlyLicence(now, now + TimeUnit.DAYS.toMillis(1));

        settings.putLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE, now);
        assertFalse(refresh.refreshLicenses(false).expired);
        assertTrue(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));

        int days = MoboConfigInstance.get().getGlobal().getServicePlanCheckIntervalDays();
        settings.putLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE, now - TimeUnit.DAYS.toMillis(days) - 1000);
        // Play is asked and owns nothing: the licence is reset and can be bought again.
        assertTrue(refresh.refreshLicenses(false).expired);
        assertFalse(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
        assertTrue(settings.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE) >= now);
        License stored = licences.getLicenses("sw").get(0);
        assertTrue(stored.availableForPurchase);
        assertTrue(stored.isExpired());
    }

    @Test
    public void aLapsedPendingSubscriptionIsResubscribedByARetryRunPastItsIntervalAndNotAgainAtOnce() throws Exception {
        long now = System.currentTimeMillis();
        storeMonthlyLicence(now, now - 1000);
        License lapsed = new License();
        lapsed.productId = "sw";
        lapsed.licenseId = "sw_monthly";
        new ResubscribeTracker(settings).addResubscribe(lapsed);
        long interval = MoboConfigInstance.get().getGlobal().getLicenseResubscribeAttemptIntervalInMillis();
        settings.putLong(PreferenceKey.RESUBSCRIBE_TIME, now - interval - 1000);
        RetryServerIntentService retry = Robolectric.buildService(RetryServerIntentService.class).create().get();

        retry.onHandleIntent(new Intent());
        long attempt = settings.getLong(PreferenceKey.RESUBSCRIBE_TIME);
        assertTrue(attempt >= now);

        retry.onHandleIntent(new Intent());
        assertEquals(attempt, settings.getLong(PreferenceKey.RESUBSCRIBE_TIME));
    }

    @Test
    public void anExpiredPendingSubscriptionIsRetriedAtOnceThenAfterTheAttemptOrErrorInterval() {
        License lapsed = new License();
        lapsed.productId = "sw";
        lapsed.licenseId = "sw_monthly";
        lapsed.status = 200;
        lapsed.expiration = System.currentTimeMillis() - 1000;
        lapsed.billingMethod = ProductBillingMethod.GOOGLE_PLAY_STORE;
        LicenseHolder holder = new LicenseHolder();
        holder.products = new HashSet<>();
        holder.licenses = Collections.singletonList(lapsed);

        refresh.onLicenseRefresh(holder);
        assertEquals(0L, settings.getLong(PreferenceKey.RESUBSCRIBE_TIME)); // not pending

        new ResubscribeTracker(settings).addResubscribe(lapsed);
        refresh.onLicenseRefresh(holder);
        long attempt = settings.getLong(PreferenceKey.RESUBSCRIBE_TIME);
        assertTrue(attempt > 0);

        long errorRetry = MoboConfigInstance.get().getGlobal().getCommunicationErrorRetryIntervalInMillis();
        settings.putLong(PreferenceKey.RESUBSCRIBE_TIME, attempt - errorRetry);
        refresh.onLicenseRefresh(holder);
        assertEquals(attempt - errorRetry, settings.getLong(PreferenceKey.RESUBSCRIBE_TIME));

        settings.putBoolean(PreferenceKey.RESUBSCRIBE_COMM_ERROR, true);
        refresh.onLicenseRefresh(holder);
        assertTrue(settings.getLong(PreferenceKey.RESUBSCRIBE_TIME) >= attempt);
    }
}
