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

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.storage.model.UserStatistic;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VpnSimpleSafeWebActivityTest {

    private static MultiSelectListPreference blockingLevel(VpnSimpleSafeWebActivity screen) {
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.simple_safe_web_preference_fragment_id)).findPreference("safe_web_protection_level_ui");
    }

    /** As the list's dialog does when the choice is confirmed. */
    private static void pick(MultiSelectListPreference preference, Set<String> categories) {
        if (preference.callChangeListener(categories)) {
            preference.setValues(categories);
        }
    }

    @Test
    public void showsRequestsScannedSwitchesAndStoresTheBlockingLevel() throws Exception {
        UserStatistic stat = new UserStatistic();
        stat.setClientId("com.example.browser");
        stat.setSource("com.example.browser");
        stat.setConnectionType(ConnectionType.WIFI);
        stat.setTimestamp(System.currentTimeMillis());
        stat.addRequestCount(1234);
        FeatureScreens.usageStore().getUserStatisticDataSource().insert(stat);
        SettingsStore settings = component().getSettingsStore();
        FeatureManager features = component().getFeatureManager();

        VpnSimpleSafeWebActivity screen = open(VpnSimpleSafeWebActivity.class).get();

        assertEquals("1,234", text(screen, R.id.simple_parent_activity_textview_big));
        assertEquals("requests scanned", text(screen, R.id.simple_parent_activity_textview_small));
        assertEquals(" items blocked", text(screen, R.id.items_blocked_text));

        pick(blockingLevel(screen), new HashSet<>(Arrays.asList("1", "2")));
        assertEquals(3, settings.getInt(PreferenceKey.BLACKLIST_LEVEL));
        assertEquals("Malware, Phishing", blockingLevel(screen).getSummary().toString());

        assertFalse(features.isSafeWebEnabled());
        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        assertTrue(settings.getBoolean(PreferenceKey.BLACKLIST_ENABLED));
        assertTrue(settings.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS));
        // The settings screen opens with safe DNS on: the config names its level.
        open(VpnSettingsActivity.class).pause();
        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(features.isSafeWebEnabled());
    }

    @Test
    public void noCategoryChosenIsStoredAsNone() {
        SettingsStore settings = component().getSettingsStore();
        settings.putInt(PreferenceKey.BLACKLIST_LEVEL, 7);
        VpnSimpleSafeWebActivity screen = open(VpnSimpleSafeWebActivity.class).get();

        pick(blockingLevel(screen), Collections.<String>emptySet());

        assertEquals(0, settings.getInt(PreferenceKey.BLACKLIST_LEVEL));
        assertEquals("None", blockingLevel(screen).getSummary().toString());
    }
}
