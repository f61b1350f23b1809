package com.velledex.cacheengine.wifibonding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.app.wifisecurity.OpenWifi;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptivePortalNotifierTest {

    private final CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final CaptivePortalState cafe = (CaptivePortalState) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {CaptivePortalState.class}, (proxy, method, args) -> "getSsid".equals(method.getName()) ? "Cafe" : null);

    @Test
    public void aCaptiveWifiPostsTheSignInNoticeWhoseActionsSendTheCommandsAndWhoseTapOpensTheSignInPage() throws Exception {
        new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(MoboConfigInstance.applyYaml("global:\n  captivePortalChecks:\n    - url: http://portal-check.test/generate_204\n"
                .getBytes(StandardCharsets.UTF_8)));
        OpenWifi.join(app, "Cafe", "[ESS]");
        final CaptivePortalNotifier notifier = new CaptivePortalNotifier(app, ServiceManager.class);

        notifier.onConnectivityChanged(true, cafe);

        final Notification notification = shadowOf(manager).getNotification(1989);
        assertEquals("Sign in to Cafe Wi-Fi to use it.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        final Intent signIn = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        final Intent ignore = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(512, signIn.getIntExtra("command", 0));
        assertEquals(513, ignore.getIntExtra("command", 0));
        assertEquals(ServiceManager.class.getName(), ignore.getComponent().getClassName());

        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        final CaptivePortalHandlerActivity handler = Robolectric.buildActivity(CaptivePortalHandlerActivity.class, tap).create().get();
        final Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://portal-check.test/generate_204", page.getDataString());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void theNoticeIsPostedOnceAndClearedWhenTheNetworkIsNoLongerCaptive() {
        OpenWifi.join(app, "Cafe", "[ESS]");
        final CaptivePortalNotifier notifier = new CaptivePortalNotifier(app, ServiceManager.class);
        notifier.onConnectivityChanged(true, cafe);
        manager.cancel(1989);

        notifier.onConnectivityChanged(true, cafe);
        assertNull(shadowOf(manager).getNotification(1989));

        notifier.onConnectivityChanged(false, cafe);
        notifier.onConnectivityChanged(true, cafe);
        assertTrue(shadowOf(manager).getNotification(1989) != null);
    }
}
