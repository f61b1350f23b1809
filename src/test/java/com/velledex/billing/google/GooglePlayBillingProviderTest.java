package com.velledex.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineModule;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.billing.setup.RefusingLicenseService;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<BillingResponse> results = new ArrayBlockingQueue<>(4);
    private SettingsStore settings;
    private IInAppBillingService.Stub play;
    private GooglePlayBillingProvider provider;
    private License license;

    @Before
    public void setUp() {
        CacheEngineComponent component = ((CacheEngineApplication) app).getComponent();
        settings = component.getSettingsStore();
        // The test binds Play's billing service, which the device would have.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        play = new IInAppBillingService.Stub(app);
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);

        provider = new GooglePlayBillingProvider(app, component.getClientContext(),
                CacheEngineModule.provideDataUsageDataSourceFactory(app, CacheEngineModule.provideClock(), settings, component.getClientContext()),
                settings, new RefusingLicenseService(settings, false), ProductCategory.SECURE_WIFI, component.getPlatformRestrictions());
        provider.dispatchEvent(null);
        shadowOf(Looper.getMainLooper()).idle();

        license = new License();
        license.licenseId = "sw_monthly";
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

    private Activity buy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider.purchase(activity, null, license, BillingManagerFactory.LICENSE_TYPE_SUBSCRIPTION, 7, new PurchaseCallback() {
            @Override
            public void onPurchaseResult(BillingResponse response, List<License> purchased) {
                results.add(response);
            }
        });
        return activity;
    }

    @Test
    public void unpaidThePlayServiceCancelsTheBuyAndNoLicenceIsLeft() throws Exception {
        buy();

        assertEquals(BillingResponse.BILLING_RESPONSE_RESULT_USER_CANCELED, results.poll(10, TimeUnit.SECONDS));
        License stored = provider.getLicensesFromDb("sw").get(0);
        assertEquals(0L, stored.expiration);
        assertTrue(stored.availableForPurchase);
        assertFalse(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
    }

    @Test
    public void aPaidBuyBecomesTheLicenceAndItsRefusedReportIsRetriedLater() throws Exception {
        play.paid = true;
        settings.putBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, true);
        long before = System.currentTimeMillis();
        ShadowActivity buying = shadowOf(buy());
        // Play's buy screen answers with the purchase.
        ShadowActivity.IntentSenderRequest request = buying.getLastIntentSenderRequest();
        request.send();
        Intent answer = shadowOf((android.app.Application) app).getNextStartedActivity();
        provider.handleResult(request.requestCode, Activity.RESULT_OK, answer);

        assertEquals(BillingResponse.BILLING_RESPONSE_RESULT_OK, results.poll(10, TimeUnit.SECONDS));
        License stored = provider.getLicensesFromDb("sw").get(0);
        Calendar monthLater = Calendar.getInstance();
        monthLater.setTimeInMillis(before);
        monthLater.add(Calendar.MONTH, 1);
        assertTrue(stored.expiration >= monthLater.getTimeInMillis() && stored.expiration < monthLater.getTimeInMillis() + 60000);
        assertFalse(stored.availableForPurchase);
        assertTrue(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
        // The licence service refused the report: the state is unknown until the retry runs.
        assertFalse(settings.getBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN));
        Intent retry = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RetryServerIntentService.class.getName(), retry.getComponent().getClassName());

        Robolectric.buildService(RetryServerIntentService.class, retry).create().get().onHandleIntent(retry);
        assertTrue(settings.getBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN));
    }
}
