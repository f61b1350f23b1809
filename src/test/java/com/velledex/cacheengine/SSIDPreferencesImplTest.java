package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.cacheengine.manager.SsidStore;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.datasource.DataUsageDataSourceFactoryTest;
import com.velledex.network.UdpReaderTest;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSIDPreferencesImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void anSsidIsOnTheDoNotWarnListOnceItsCountReachesTheThresholdUntilDeleted() throws Exception {
        UdpReaderTest.loadConfig(tmp);
        Context context = RuntimeEnvironment.getApplication();
        PropertyBuilder defaults = new PropertyBuilder();
        SettingsStore settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(
                new SharedPreferencesStore(context.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)),
                defaults), defaults, new DefaultValidatingPreferenceStore(defaults));
        settings.putBoolean(PreferenceKey.NOTIFY_OPEN_WIFI, true);
        // built as CacheEngineModule builds it
        SSIDPreferencesImpl ssids = new SSIDPreferencesImpl(context,
                new SsidStore(DataUsageDataSourceFactoryTest.newFactory().getSsidDataSource()), settings);

        // the insecure threshold is 3; the connection tallies kept beside the counts are no SSIDs
        assertEquals(2, ssids.recordSsidCount("Cafe", false, 2));
        assertTrue(ssids.shouldWarnSsid("Cafe"));
        assertTrue(ssids.getSsidsOverThreshold().isEmpty());
        assertEquals(3, ssids.recordSsidCount("Cafe", false, 1));
        assertFalse(ssids.shouldWarnSsid("Cafe"));
        assertEquals(Collections.singletonList("Cafe"), ssids.getSsidsOverThreshold());

        assertTrue(ssids.deleteSSID("Cafe"));
        assertTrue(ssids.getSsidsOverThreshold().isEmpty());
        assertTrue(ssids.shouldWarnSsid("Cafe"));
    }
}
