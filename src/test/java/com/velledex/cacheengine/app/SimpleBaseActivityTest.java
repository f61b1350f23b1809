package com.velledex.cacheengine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.vpn.VpnSettingsActivity;
import com.velledex.cacheengine.vpn.VpnSimpleDataSaverActivity;
import com.velledex.cacheengine.vpn.VpnSimpleSafeWebActivity;
import com.velledex.cacheengine.vpn.VpnSimpleSecureWifiActivity;
import com.velledex.cacheengine.vpn.VpnSimpleWifiBoostActivity;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.Feature;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SimpleBaseActivityTest {

    private static final List<Class<? extends SimpleBaseActivity>> SCREENS = Arrays.asList(
            VpnSimpleDataSaverActivity.class, VpnSimpleSecureWifiActivity.class,
            VpnSimpleSafeWebActivity.class, VpnSimpleWifiBoostActivity.class);

    @Test
    public void eachScreensMenuOpensSettingsHelpAndWithTheDebugFlagDebug() {
        SettingsStore settings = ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore();
        settings.putString(PreferenceKey.WIFI_BONDING_POLICY, "Balanced");
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        SimpleBaseActivity underTheList = Robolectric.buildActivity(VpnSimpleSafeWebActivity.class).setup().get();
        assertFalse(underTheList.onCreateOptionsMenu(new RoboMenu(underTheList)));

        global.getFeatureUI().setDisplayOrder(Collections.singletonMap(Feature.SAFEWEB.toString(), 0));
        global.getMenuConfig().setMenuAction(MenuConfig.MENU_ACTION_HELP_ONLY);
        for (Class<? extends SimpleBaseActivity> type : SCREENS) {
            settings.putInt(PreferenceKey.DEVELOPER_MODE, 0);
            SimpleBaseActivity screen = Robolectric.buildActivity(type).setup().get();
            RoboMenu menu = new RoboMenu(screen);
            assertTrue(screen.onCreateOptionsMenu(menu));
            assertNull(menu.findItem(R.id.action_settings));
            assertNotNull(menu.findItem(R.id.action_help));

            settings.putInt(PreferenceKey.DEVELOPER_MODE, 9);
            menu = new RoboMenu(screen);
            assertTrue(screen.onCreateOptionsMenu(menu));
            assertNotNull(menu.findItem(R.id.action_debug));
            assertEquals(VpnSettingsActivity.class.getName(), open(screen, R.id.action_settings));
            assertEquals(HelpActivity.class.getName(), open(screen, R.id.action_help));
            assertEquals(DebugActivity.class.getName(), open(screen, R.id.action_debug));
        }
    }

    private static String open(SimpleBaseActivity screen, int item) {
        screen.onOptionsItemSelected(new RoboMenuItem(item));
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }
}
