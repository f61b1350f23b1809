package com.velledex.cacheengine.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver.SecureWifiAction;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseSecureWifiHeadsUpNotificationBroadcastReceiverTest {

    @Test
    public void eachButtonOfTheHeadsUpNotificationReachesTheReceiverWithItsAction() {
        final Application context = RuntimeEnvironment.getApplication();
        final CaptivePortalState state = (CaptivePortalState) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CaptivePortalState.class}, (proxy, method, args) -> "getSsid".equals(method.getName()) ? "Cafe" : null);

        BaseSecureWifiHeadsUpNotificationBroadcastReceiver.showNotification(context,
                Arrays.asList(SecureWifiAction.ADD_TO_AUTO_SECURE, SecureWifiAction.LAUNCH_VPN),
                Arrays.asList(SecureWifiAction.ADD_DO_NOT_WARN, SecureWifiAction.LAUNCH_VPN),
                state, "00:11:22:33:44:55", true, true, null);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getNotification(BaseSecureWifiHeadsUpNotificationBroadcastReceiver.NOTIFICATION_ID);
        assertEquals(3, notification.actions.length);
        assertEquals("Don't warn", notification.actions[2].title.toString());

        final List<String> handled = new ArrayList<String>();
        final BaseSecureWifiHeadsUpNotificationBroadcastReceiver receiver = new BaseSecureWifiHeadsUpNotificationBroadcastReceiver() {
            @Override
            protected void handleAction(final Context c, final SecureWifiAction action, final String ssid, final String bssid,
                    final boolean isNetworkSecured, final Intent launchIntent) {
                handled.add(action + " " + ssid + " " + bssid + " " + isNetworkSecured);
            }
        };
        final Intent sent = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
        assertEquals(context.getPackageName(), sent.getPackage());
        receiver.onReceive(context, sent);

        assertEquals(Arrays.asList("ADD_DO_NOT_WARN Cafe 00:11:22:33:44:55 true"), handled);
        assertNull(shadowOf(manager).getNotification(BaseSecureWifiHeadsUpNotificationBroadcastReceiver.NOTIFICATION_ID));
    }
}
