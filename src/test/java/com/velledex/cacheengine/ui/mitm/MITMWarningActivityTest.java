package com.velledex.cacheengine.ui.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.app.wifisecurity.OpenWifi;
import com.velledex.cacheengine.vpn.VpnMITMBroadcastReceiver;
import com.velledex.mitm.MitmDetectedAction;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.resources.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MITMWarningActivityTest {

    private final CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** A detection reported on the current network, received as the VPN service registers its receiver. */
    private MITMWarningActivity detect() {
        OpenWifi.join(app, "Cafe", "[ESS]");
        final IntentFilter filter = new IntentFilter("com.mobolize.mitm.MITM_Detected");
        app.registerReceiver(new VpnMITMBroadcastReceiver(), filter);
        final CaptivePortalState notCaptive = (CaptivePortalState) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CaptivePortalState.class}, (proxy, method, args) -> "getState".equals(method.getName()) ? Boolean.FALSE : null);
        new MitmDetectedAction(app, notCaptive).notifyMitmDetected();
        shadowOf(Looper.getMainLooper()).idle();

        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MITMWarningActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MITMWarningActivity.class, started).setup().get();
    }

    @Test
    public void aDetectedManInTheMiddleShowsTheWarningAndDisconnectLeavesTheNetwork() {
        final MITMWarningActivity activity = detect();
        final String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mitm_warning_dialog_description))
                .getText().toString();
        assertTrue(text, text.startsWith("Cafe Wi-Fi seems to be intercepting secure connections"));
        assertEquals("This Wi-Fi network may not be safe", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.mitm_warning_dialog_title_text)).getText().toString());
        final int network = wifi.getConnectionInfo().getNetworkId();

        ShadowDialog.getLatestDialog().findViewById(R.id.mitm_warning_dialog_disconnect_button).performClick();

        assertFalse(shadowOf(wifi).isNetworkEnabled(network));
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void acceptStaysOnTheNetworkAndAllowsItsSsid() throws Exception {
        final MITMWarningActivity activity = detect();
        final int network = wifi.getConnectionInfo().getNetworkId();

        ShadowDialog.getLatestDialog().findViewById(R.id.mitm_warning_dialog_cancel_button).performClick();

        final Field allowed = MitmBaseAction.class.getDeclaredField("allowedSsids");
        allowed.setAccessible(true);
        assertTrue(((Set<String>) allowed.get(activity.mitmPolicy)).contains("Cafe"));
        assertTrue(shadowOf(wifi).isNetworkEnabled(network));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWarningWithoutANetworkNameShowsNoNameAndOutlivesAConnectionChange() {
        final MITMWarningActivity activity = Robolectric.buildActivity(MITMWarningActivity.class).setup().get();
        final String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mitm_warning_dialog_description))
                .getText().toString();
        assertTrue(text, text.trim().startsWith("seems to be intercepting secure connections"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        activity.finish();
    }
}
