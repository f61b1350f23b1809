package com.velledex.cacheengine.app.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleIconTextActivityTest {

    @Test
    public void theEndOfTrialScreenShowsItsIconAndText() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleIconTextActivity.start(home, R.drawable.ic_launcher, "Your <b>trial</b> has ended.");
        Intent started = shadowOf(home).getNextStartedActivity();

        SimpleIconTextActivity screen = Robolectric.buildActivity(SimpleIconTextActivity.class, started).setup().get();

        ImageView icon = screen.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Your trial has ended.", ((TextView) screen.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void theHomeScreenOpensItOnceTheTrialHasEndedAndItsSurveyIsDone() throws Exception {
        MoboConfigInstance.get();
        new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        long now = System.currentTimeMillis();
        assertTrue(MoboConfigInstance.applyYaml(("global:\n  trial:\n    enabled: true\n    endAtMillis: " + (now - 1)
                + "\n    endDisplayText: 'Your trial has ended.'\n    phases:\n    - name: only\n      startAtMillis: "
                + (now - 86400000L) + "\n      survey:\n        url: 'http://127.0.0.1/survey?aoid='\n")
                .getBytes(StandardCharsets.UTF_8)));
        ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore()
                .putStringSet(PreferenceKey.SURVEY_COMPLETED, Collections.singleton("only"));

        Home home = Robolectric.buildActivity(Home.class).setup().get();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SimpleIconTextActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(home.isFinishing());
        SimpleIconTextActivity screen = Robolectric.buildActivity(SimpleIconTextActivity.class, started).setup().get();
        assertEquals("Your trial has ended.", ((TextView) screen.findViewById(R.id.text)).getText().toString());
    }

    /** The home screen with its feature screens left out. */
    public static class Home extends SimpleCacheFrontActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Its toolbar is its action bar.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected Class<?> getSimpleSecureWifiClass() {
            return null;
        }

        @Override
        protected Class<?> getSimpleSafeWebClass() {
            return null;
        }

        @Override
        protected Class<?> getSimpleDataSaverClass() {
            return null;
        }

        @Override
        protected Class<?> getSimpleWifiBoostClass() {
            return null;
        }

        @Override
        protected void startCacheService() {
        }

        @Override
        public void startSettingsActivity() {
        }
    }
}
