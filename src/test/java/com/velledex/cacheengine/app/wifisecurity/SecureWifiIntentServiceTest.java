package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.billing.constants.IntentKeys;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.SystemEvents.SystemEventType;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureWifiIntentServiceTest {

    private final CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();

    private static SecureWifiIntentService startService() {
        return Robolectric.buildService(SecureWifiIntentService.class).create().get();
    }

    @Test
    public void joiningAnOpenWifiUnlicensedShowsTheWarningThroughTheHeadsUpNotification() {
        final CacheEngineComponent component = OpenWifi.join(app, "Cafe", "[ESS]");
        final SettingsStore settings = component.getSettingsStore();
        settings.putBoolean(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING, true);
        settings.putBoolean(PreferenceKey.WIFI_PRIVACY, true);
        settings.putBoolean(PreferenceKey.NOTIFY_OPEN_WIFI, true);

        final SecureWifiIntentService service = startService();
        service.onHandleIntent(new Intent().putExtra("extraInfo", SystemEventType.CONNECTION_CHANGE.ordinal()));

        assertTrue(settings.getBoolean(PreferenceKey.SECURITY_DIALOG_SHOWN));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getNotification(BaseSecureWifiHeadsUpNotificationBroadcastReceiver.NOTIFICATION_ID);
        assertNotNull(notification);
        // each button reaches the app's receiver: the warning screen, then "don't warn" for this network
        app.sendBroadcast(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnsecuredWifiNetworkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Cafe", started.getStringExtra(IntentKeys.SSID));

        assertTrue(service.wifiHelper.shouldWarnSsid("Cafe"));
        app.sendBroadcast(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.wifiHelper.shouldWarnSsid("Cafe"));
    }

    @Test
    public void withoutDoNotWarnTheUnlicensedPurchasePromptIsPostedAtMostOnceADay() throws Exception {
        new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        final String partner = new String(Files.readAllBytes(Paths.get("src/main/assets/mobo_config.yml")), StandardCharsets.UTF_8);
        assertTrue(MoboConfigInstance.applyYaml(partner.replace("global:\n",
                "global:\n  notifications:\n    addSecurityInsecureNetworkProceedWithoutTimes: 0\n").getBytes(StandardCharsets.UTF_8)));
        final CacheEngineComponent component = OpenWifi.join(app, "Cafe", "[ESS]");
        final SettingsStore settings = component.getSettingsStore();
        settings.putBoolean(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING, true);
        settings.putBoolean(PreferenceKey.WIFI_PRIVACY, true);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent connected = new Intent().putExtra("extraInfo", SystemEventType.CONNECTION_CHANGE.ordinal());

        startService().onHandleIntent(connected);
        final Notification prompt = shadowOf(manager).getNotification(BaseSecureWifiHeadsUpNotificationBroadcastReceiver.NOTIFICATION_ID);
        assertEquals(1, prompt.actions.length);
        assertTrue(settings.getLong(PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS) > 0);

        manager.cancelAll();
        startService().onHandleIntent(connected);
        assertNull(shadowOf(manager).getNotification(BaseSecureWifiHeadsUpNotificationBroadcastReceiver.NOTIFICATION_ID));
    }
}
