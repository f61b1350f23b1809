package com.velledex.cacheengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheSettingsServiceTest {

    @Test
    public void turningTheServiceOnIsApplied() {
        Application context = RuntimeEnvironment.getApplication();
        SettingsStore settings = ((CacheEngineApplication) context).getComponent().getSettingsStore();
        settings.putBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, true);
        int sentBefore = shadowOf(context).getBroadcastIntents().size();

        // Stored through the app's settings, the change reaches CacheSettingsService on the bus.
        settings.putBoolean(PreferenceKey.ENABLED, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(settings.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        List<String> seen = new ArrayList<String>();
        for (Intent intent : sent.subList(sentBefore, sent.size())) {
            seen.add(intent.getAction() + ":" + intent.getIntExtra("command", 0) + ":"
                    + intent.getStringExtra("preference_key"));
        }
        assertTrue(seen.toString(), seen.contains("com.velledex.cacheengine.ACTION_COMMAND:500:null"));
        assertTrue(seen.toString(), seen.contains("com.velledex.cacheengine.ACTION_COMMAND:517:null"));
        assertTrue(seen.toString(), seen.contains("com.velledex.cacheengine.SETTINGS_CHANGE:0:enabled"));
    }
}
