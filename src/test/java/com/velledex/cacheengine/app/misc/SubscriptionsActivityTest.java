package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.android.billingclient.api.b_2;
import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing2.BillingProviderFactory;
import com.velledex.common.billing2.LicenseManager;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private SettingsStore settings;
    private LicenseDataSource licenses;
    private ActivityController<SubscriptionsActivity> screen;

    @Before
    public void theLicenceServiceOfferedAMonthlySubscriptionBefore() throws Exception {
        settings = ((CacheEngineApplication) app).getComponent().getSettingsStore();
        settings.put(PreferenceKey.USERS_EMAIL, "user@example.com");
        settings.put(PreferenceKey.AGENT_NAI, "user@example.com");
        DatabaseFactory database = new DatabaseFactory(app, new DataUsageSchemaFactory(), null);
        ProductDataSource products = new ProductDataSource(database);
        products.open();
        long now = System.currentTimeMillis();
        products.create("sw", "Secure Wi-Fi", 1L, "", "", "", ProductCategory.SECURE_WIFI.toString(), now, now,
                ProductBillingMethod.GOOGLE_PLAY_STORE.name());
        licenses = new LicenseDataSource(database);
        licenses.open();
        licenses.create("sw", "sw_monthly", ProductCategory.SECURE_WIFI.toString(), "monthly", "sw_monthly", "",
                "Secure Wi-Fi, monthly", "4.99", "USD", "100", 200, true, 0L, 0L, now, now, "Monthly",
                ProductBillingMethod.GOOGLE_PLAY_STORE.toString(), null, null, null);
    }

    @After
    public void unpaid() {
        b_2.paid = false;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SubscriptionsActivity open(String action) throws InterruptedException {
        screen = Robolectric.buildActivity(SubscriptionsActivity.class, SubscriptionsActivity.createIntent(app, action)).setup();
        SubscriptionsActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.subscriptions_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Secure Wi-Fi, monthly  4.99", list.getAdapter().getItem(0));
        return activity;
    }

    private static void tapTheOffer(SubscriptionsActivity activity) {
        ((ListView) activity.findViewById(R.id.subscriptions_list)).performItemClick(null, 0, 0);
    }

    /** Whether a provider holds a connected Play client (it drops the client when it ends). */
    public static boolean connected(LicenseManager provider) throws Exception {
        Field client = provider.getClass().getDeclaredField("billingClient");
        client.setAccessible(true);
        return client.get(provider) != null && ((b_2) client.get(provider)).a();
    }

    private License stored() throws Exception {
        return licenses.getLicenses("sw").get(0);
    }

    @Test
    public void theScreenListsTheOfferAndUnpaidNeitherSubscribingNorUnsubscribingChangesTheLicence() throws Exception {
        tapTheOffer(open("subscribe"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored().availableForPurchase);
        assertFalse(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));

        // Nothing is owned on Play, so the provider has nothing to unsubscribe from.
        tapTheOffer(open("unsubscribe"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.subscriptions_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0L, stored().cancelTime);
    }

    @Test
    public void aPaidPlayPurchaseBecomesTheLicenceWithAMonthsExpiryThatTheRefusedReportAndAForcedCheckKeep() throws Exception {
        SubscriptionsActivity activity = open("subscribe");
        b_2.paid = true;
        long before = System.currentTimeMillis();
        tapTheOffer(activity);
        waitFor(activity::isFinishing);

        assertEquals(app.getString(R.string.subscriptions_done), ShadowToast.getTextOfLatestToast());
        License license = stored();
        Calendar monthLater = Calendar.getInstance();
        monthLater.setTimeInMillis(before);
        monthLater.add(Calendar.MONTH, 1);
        assertTrue(license.expiration >= monthLater.getTimeInMillis() && license.expiration < monthLater.getTimeInMillis() + 60000);
        assertFalse(license.availableForPurchase);
        assertTrue(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));

        // A forced check through another Play client finds the purchase the account owns.
        settings.putLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE, 0L);
        Robolectric.buildService(RetryServerIntentService.class).create().get().onHandleIntent(new Intent());
        assertTrue(settings.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE) >= before);
        assertTrue(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
        assertTrue(stored().isActive());
        assertFalse(stored().availableForPurchase);
    }

    @Test
    public void anErrorCodeFromPlayLeavesTheLicencesUnchanged() throws Exception {
        SubscriptionsActivity activity = open("subscribe");
        tapTheOffer(activity);
        LicenseManager play = activity.productManager.getBillingProviders().iterator().next();
        // Play reports an error for the flow.
        ((com.android.billingclient.api.i) play).a(6, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.subscriptions_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0L, stored().expiration);
        assertTrue(stored().availableForPurchase);
        assertFalse(settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));
    }

    @Test
    public void theProviderMadeForAForcedCheckAndTheServicesAndScreensProvidersOnceDestroyedAreDisconnectedFromPlay() throws Exception {
        ServiceController<RetryServerIntentService> service = Robolectric.buildService(RetryServerIntentService.class).create();
        RetryServerIntentService retry = service.get();
        Field factory = ProductManager.class.getDeclaredField("billingProviderFactory");
        factory.setAccessible(true);
        BillingProviderFactory play = (BillingProviderFactory) factory.get(retry.getProductManager());
        List<LicenseManager> made = new ArrayList<>();
        // The test notes each provider that the app's factory makes.
        factory.set(retry.getProductManager(), (BillingProviderFactory) (method, dryRun) -> {
            made.add(play.create(method, dryRun));
            return made.get(made.size() - 1);
        });
        retry.onHandleIntent(new Intent());
        // The first is the check's; a second stays with the service's product manager until the service ends.
        assertFalse(connected(made.get(0)));
        assertTrue(connected(made.get(1)));
        service.destroy();
        assertFalse(connected(made.get(1)));

        LicenseManager screens = open("subscribe").productManager.getBillingProviders().iterator().next();
        assertTrue(connected(screens));
        screen.destroy();
        assertFalse(connected(screens));
    }
}
