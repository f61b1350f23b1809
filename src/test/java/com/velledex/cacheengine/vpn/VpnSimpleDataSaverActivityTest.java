package com.velledex.cacheengine.vpn;

import static com.velledex.cacheengine.vpn.FeatureScreens.component;
import static com.velledex.cacheengine.vpn.FeatureScreens.idle;
import static com.velledex.cacheengine.vpn.FeatureScreens.open;
import static com.velledex.cacheengine.vpn.FeatureScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VpnSimpleDataSaverActivityTest {

    private static ListPreference preference(VpnSimpleDataSaverActivity screen, String key) {
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.simple_data_saver_preference_fragment_id)).findPreference(key);
    }

    /** As the list's dialog does when an entry is chosen. */
    private static void pick(ListPreference preference, String value) {
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        idle();
    }

    @Test
    public void showsTheMonthsSavingsSwitchesAndStoresThePickedSettings() throws Exception {
        DomainStatisticRow row = new DomainStatisticRow();
        row.domain = "news.example";
        row.source = "com.example.browser";
        row.connectionType = ConnectionType.CELLULAR;
        row.createdTime = System.currentTimeMillis();
        row.inboundBytes = 4000000;
        row.requestCount = 40;
        row.cachedCount = 20;
        row.cachedBytes = 2500000;
        FeatureScreens.usageStore().getDomainStatisticDataSource().insert(row);
        SettingsStore settings = component().getSettingsStore();
        FeatureManager features = component().getFeatureManager();

        VpnSimpleDataSaverActivity screen = open(VpnSimpleDataSaverActivity.class).get();

        assertEquals("2.50", text(screen, R.id.simple_parent_activity_textview_big));
        assertEquals("MB saved", text(screen, R.id.simple_parent_activity_textview_small));
        assertEquals("These savings are about:\n50 more e-mails\n3 more web pages",
                text(screen, R.id.simple_data_saver_activity_savings_textview));
        assertFalse(text(screen, R.id.description).contains("%%"));

        // Fresh install: ON takes the shipped config's level, OFF stores "0".
        assertFalse(features.isOptimizationEnabled());
        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        assertEquals(String.valueOf(MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel()),
                settings.getString(PreferenceKey.OPTIMIZATION_LEVEL));
        assertTrue(features.isOptimizationEnabled());
        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0", settings.getString(PreferenceKey.OPTIMIZATION_LEVEL));

        pick(preference(screen, PreferenceKey.DATA_SAVINGS_LEVEL_UI.getKey()), "7");
        assertEquals("7", settings.getString(PreferenceKey.DATA_SAVINGS_LEVEL_UI));
        assertEquals("0", settings.getString(PreferenceKey.OPTIMIZATION_LEVEL));
        assertEquals("High", preference(screen, PreferenceKey.DATA_SAVINGS_LEVEL_UI.getKey()).getSummary().toString());
        pick(preference(screen, PreferenceKey.CACHE_PERCENTAGE_NEW.getKey()), "75");
        assertEquals("75", settings.getString(PreferenceKey.CACHE_PERCENTAGE_NEW));
        assertEquals(75, settings.getInt(PreferenceKey.CACHE_PERCENT));

        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        assertEquals("7", features.getOptimizationLevel());
    }

    @Test
    public void aLevelPickedWhileOnTakesEffectAndStaysWhenThePageReopens() {
        SettingsStore settings = component().getSettingsStore();
        VpnSimpleDataSaverActivity screen = open(VpnSimpleDataSaverActivity.class).get();
        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        assertEquals("3", settings.getString(PreferenceKey.OPTIMIZATION_LEVEL));

        pick(preference(screen, PreferenceKey.DATA_SAVINGS_LEVEL_UI.getKey()), "7");
        assertEquals("7", settings.getString(PreferenceKey.OPTIMIZATION_LEVEL));
        pick(preference(screen, PreferenceKey.DATA_SAVINGS_LEVEL_UI.getKey()), "1");
        assertEquals("1", settings.getString(PreferenceKey.OPTIMIZATION_LEVEL));

        screen = open(VpnSimpleDataSaverActivity.class).get();
        assertEquals("1", settings.getString(PreferenceKey.DATA_SAVINGS_LEVEL_UI));
        assertEquals("1", preference(screen, PreferenceKey.DATA_SAVINGS_LEVEL_UI.getKey()).getValue());

        // The page shows the level in force without storing it over the picked one.
        settings.putString(PreferenceKey.OPTIMIZATION_LEVEL, "7");
        screen = open(VpnSimpleDataSaverActivity.class).get();
        assertEquals("7", preference(screen, PreferenceKey.DATA_SAVINGS_LEVEL_UI.getKey()).getValue());
        assertEquals("1", settings.getString(PreferenceKey.DATA_SAVINGS_LEVEL_UI));
    }

    @Test
    public void anUnreadableCachePercentageCountsAsHalf() {
        SettingsStore settings = component().getSettingsStore();
        settings.putString(PreferenceKey.CACHE_PERCENTAGE_NEW, "lots");

        VpnSimpleDataSaverActivity screen = open(VpnSimpleDataSaverActivity.class).get();

        assertEquals(50, settings.getInt(PreferenceKey.CACHE_PERCENT));
        assertEquals("50%", preference(screen, PreferenceKey.CACHE_PERCENTAGE_NEW.getKey()).getSummary().toString());
    }
}
