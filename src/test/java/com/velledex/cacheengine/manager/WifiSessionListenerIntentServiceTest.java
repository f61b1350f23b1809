package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineModule;
import com.velledex.cacheengine.app.wifisecurity.OpenWifi;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.cacheengine.vpn.VpnSimpleWifiBoostActivity;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.VpnState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;

/** Wi-Fi connections, as the pause controller learns of them, recorded as sessions and counted. */
@RunWith(RobolectricTestRunner.class)
public class WifiSessionListenerIntentServiceTest {

    private final CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();
    private final CacheEngineComponent component = app.getComponent();
    private final SettingsStore settings = component.getSettingsStore();

    /** A connectivity change as the service manager hands it on; the session service it starts runs. */
    private void connectivityChanged() {
        shadowOf(app).clearStartedServices();
        component.getServiceManagerState().onConnectivityChanged(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            if (start.getComponent().getClassName().equals(WifiSessionListenerIntentService.class.getName())) {
                Robolectric.buildService(WifiSessionListenerIntentService.class, start).create().get().onHandleIntent(start);
            }
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private <T extends Activity> T open(Class<T> screen) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachWifiConnectionIsASessionCountedOnTheCards() throws Exception {
        // The engine runs (its VPN is up) with Secure Wi-Fi on the first network, Wi-Fi Boost on the second.
        component.getServiceManagerState().setVpnState(VpnState.STARTED);
        settings.putBoolean(PreferenceKey.WIFI_PRIVACY, true);
        // The device's traffic: 1 MB before, 2 MB on the first network, 1 MB on the second.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        OpenWifi.join(app, "Home", "[WPA2-PSK-CCMP][ESS]");
        connectivityChanged();
        settings.putBoolean(PreferenceKey.WIFI_PRIVACY, false);
        settings.putBoolean(PreferenceKey.WIFI_LOADBAL_ENABLED, true);
        ShadowTrafficStats.setTotalRxBytes(3000000);
        OpenWifi.join(app, "Cafe", "[ESS]");
        connectivityChanged();
        ShadowTrafficStats.setTotalRxBytes(4000000);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        connectivityChanged();

        List<WifiSessionRow> sessions = CacheEngineModule.provideDataUsageDataSourceFactory(app,
                CacheEngineModule.provideClock(), settings, component.getClientContext())
                .getWifiSessionSource().getSessionsSince(0);
        assertEquals(2, sessions.size());
        WifiSessionRow home = sessions.get(0);
        WifiSessionRow cafe = sessions.get(1);
        assertEquals("Home", home.ssid);
        assertEquals("00:11:22:33:44:55", home.bssid);
        assertTrue(home.secure && home.protectedSession && !home.boosted);
        assertEquals(2000000, home.bytes);
        assertEquals(cafe.startTime, home.endTime, 1000);
        assertEquals("Cafe", cafe.ssid);
        assertTrue(!cafe.secure && !cafe.protectedSession && cafe.boosted);
        assertEquals(1000000, cafe.bytes);
        assertTrue(cafe.endTime >= cafe.startTime);

        VpnSimpleCacheFrontActivity homeScreen = open(VpnSimpleCacheFrontActivity.class);
        assertEquals("1 Wi-Fi sessions secured", text(homeScreen.findViewById(R.id.secure_wifi_button), R.id.description));
        assertEquals("1 Wi-Fi sessions boosted", text(homeScreen.findViewById(R.id.wifi_boost_button), R.id.description));
        // The Wi-Fi Boost screen: one boosted session, its share of the sessions' bytes, its bytes.
        settings.putString(PreferenceKey.WIFI_BONDING_POLICY, "Balanced");
        View boost = open(VpnSimpleWifiBoostActivity.class).getWindow().getDecorView();
        assertEquals("1", text(boost, R.id.simple_parent_activity_textview_big));
        assertEquals("33%", text(boost, R.id.simple_wifiboost_activity_performance_percentage));
        assertEquals("1.00 MB", text(boost, R.id.simple_wifiboost_activity_mb));
    }
}
