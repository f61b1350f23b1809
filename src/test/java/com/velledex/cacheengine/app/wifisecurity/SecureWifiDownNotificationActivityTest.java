package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SecureWifiDownNotificationActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private <T extends Activity> T show(final Class<T> type, final Intent intent) {
        notifications.notify(3, new Notification());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void disconnectDisablesTheNetworkCancelsTheNoticeAndCloses() {
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        final int network = wifi.addNetwork(new WifiConfiguration());
        wifi.enableNetwork(network, true);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(network);
        shadowOf(wifi).setConnectionInfo(info);

        final SecureWifiDownNotificationActivity activity = show(SecureWifiDownNotificationActivity.class, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();

        assertFalse(shadowOf(wifi).isNetworkEnabled(network));
        assertNull(shadowOf(notifications).getNotification(3));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNonSecureWebsiteNoticeNamesTheSiteAndEitherButtonJustCloses() {
        final SecureWifiNonSecureWebsiteActivity activity = show(SecureWifiNonSecureWebsiteActivity.class,
                new Intent(app, SecureWifiNonSecureWebsiteActivity.class).putExtra("website", "http://example.test/"));
        final TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_description);
        assertTrue(message.getText().toString().contains("http://example.test/"));
        assertEquals(app.getString(R.string.go_back),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.button1)).getText().toString());

        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();

        assertNull(shadowOf(notifications).getNotification(3));
        assertTrue(activity.isFinishing());
    }
}
