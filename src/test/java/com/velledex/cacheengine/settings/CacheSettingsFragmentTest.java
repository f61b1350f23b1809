package com.velledex.cacheengine.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.vpn.VpnSettingsActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.data.source.NetworkAccessPointDataSource;
import com.velledex.common.store.rows.NetworkAccessPointRow;
import com.velledex.settings.PreferenceChangeEvent;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheSettingsFragmentTest {

    private CacheEngineComponent component;
    private SettingsStore settings;
    private final List<String> changedKeys = new ArrayList<>();

    @Before
    public void setUp() {
        component = (CacheEngineComponent) CacheEngineHolder.INSTANCE.get(RuntimeEnvironment.getApplication()).getComponent();
        settings = component.getSettingsStore();
    }

    @After
    public void tearDown() {
        // A stored unlock makes the screen switch the config's hidden settings on for the process.
        MoboConfigInstance.get().getGlobal().setShowHiddenSettings(false);
    }

    @Subscribe
    public void onPreferenceChange(PreferenceChangeEvent event) {
        changedKeys.add(event.getKey());
    }

    private CacheSettingsFragment open() {
        VpnSettingsActivity activity = Robolectric.buildActivity(VpnSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (CacheSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void theScreenShowsStoredSettingsAndStoresChangesForTheEngine() throws Exception {
        settings.putInt(PreferenceKey.DEVELOPER_MODE, 9);
        settings.putBoolean(PreferenceKey.ALLOW_WIFI_COMPRESSION, true);
        settings.putString(PreferenceKey.MMC_ADDRESS, "http://127.0.0.1:8080");
        CacheSettingsFragment fragment = open();
        component.getServiceDispatcher().register(this);

        assertTrue(((CheckBoxPreference) fragment.findPreference("allow_wifi_compression")).isChecked());
        assertEquals("http://127.0.0.1:8080", fragment.findPreference("mmc_address").getSummary());

        ((CheckBoxPreference) fragment.findPreference("notify_open_wifi")).setChecked(true);
        assertTrue(settings.getBoolean(PreferenceKey.NOTIFY_OPEN_WIFI));
        assertTrue(changedKeys.toString(), changedKeys.contains("notify_open_wifi"));

        // The yes/no actions run without storing anything.
        assertTrue(change(fragment.findPreference("clear_blocked_sites"), true));
        assertTrue(change(fragment.findPreference("cache_clear_flag"), true));
        assertTrue(change(fragment.findPreference("trace_dump"), true));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Saved: "));

        // A new management-server address makes the agent register again.
        fragment.objectStoreManager.open(RuntimeEnvironment.getApplication());
        AgentPreferences agent = fragment.objectStoreManager.getPreferencesManager().getActualPreferences();
        agent.setAgentGuid("agent-1");
        ((ListPreference) fragment.findPreference("mmc_address")).setValue("localhost");
        assertEquals("", agent.getAgentGuid());
        assertEquals("localhost", fragment.findPreference("mmc_address").getSummary());
        assertEquals("http://localhost/admin/", settings.getString(PreferenceKey.ADMIN_URL));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // Resending the access points marks the posted ones to post again.
        NetworkAccessPointDataSource accessPoints = fragment.dataUsageDataSourceFactory.getNetworkAccessPointDataSource();
        NetworkAccessPointRow accessPoint = new NetworkAccessPointRow();
        accessPoint.networkAccessPointId = "ap-1";
        accessPoints.insert(accessPoint);
        accessPoints.markPosted(accessPoints.getRowsToPost(), 1000);
        assertTrue(accessPoints.getRowsToPost().isEmpty());
        assertTrue(change(fragment.findPreference("resend_network_access_point_mmc"), true));
        assertEquals("ap-1", accessPoints.getRowsToPost().get(0).networkAccessPointId);
    }

    @Test
    public void anRssiOutOfRangeOrAnMtuNotAPowerOfTwoIsRefused() {
        settings.putInt(PreferenceKey.DEVELOPER_MODE, 9);
        settings.putString(PreferenceKey.DOUBLE_TAP_MINRSSI, "-70");
        CacheSettingsFragment fragment = open();
        EditTextPreference rssi = (EditTextPreference) fragment.findPreference("double_tap_minrssi");

        assertFalse(change(rssi, "-30"));
        assertEquals("-70", settings.getString(PreferenceKey.DOUBLE_TAP_MINRSSI));
        assertEquals("-70", rssi.getText());
        assertFalse(change(rssi, "strong"));
        assertTrue(change(rssi, "-90"));
        assertEquals("-90", settings.getString(PreferenceKey.DOUBLE_TAP_MINRSSI));

        EditTextPreference mtu = (EditTextPreference) fragment.findPreference("vpn_mtu");
        String stored = settings.getString(PreferenceKey.VPN_MTU);
        assertFalse(change(mtu, "1600"));
        assertFalse(change(mtu, "1024"));
        assertEquals(stored, settings.getString(PreferenceKey.VPN_MTU));
    }

    @Test
    public void eightTapsUnlockTheDeveloperCategory() {
        CacheSettingsFragment fragment = open();
        assertNull(fragment.findPreference("pref_cat_dev"));
        Preference developerMode = fragment.findPreference("developer_mode");

        for (int i = 0; i < 7; i++) {
            developerMode.getOnPreferenceClickListener().onPreferenceClick(developerMode);
        }
        assertNull(fragment.findPreference("pref_cat_dev"));
        assertEquals("You are now 1 away from unlocking dev options.", ShadowToast.getTextOfLatestToast());

        developerMode.getOnPreferenceClickListener().onPreferenceClick(developerMode);
        assertNotNull(fragment.findPreference("pref_cat_dev"));
        assertNull(fragment.findPreference("developer_mode"));
        assertEquals(9, settings.getInt(PreferenceKey.DEVELOPER_MODE));

        // In developer mode, switching on the double-tap overlay asks for the overlay permission.
        assertTrue(change(fragment.findPreference("double_tap"), true));
        assertEquals("Enable window overlays?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
