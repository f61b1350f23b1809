package com.velledex.cacheengine.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SurveyFragmentTest {

    private final SettingsStore settings = ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore();

    /**
     * Three phases: "first" and "second" started (their survey reminders start an hour and three
     * hours from now, hourly, twice), "later" not yet. Returns the time the config was written.
     */
    public static long loadTrial(long endAtMillis) throws Exception {
        MoboConfigInstance.get();
        new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        long now = System.currentTimeMillis();
        String yaml = "global:\n  trial:\n    enabled: true\n    endAtMillis: " + endAtMillis + "\n    phases:\n"
                + "    - name: first\n      startAtMillis: " + (now - 2 * 86400000L) + "\n"
                + "      survey:\n        url: 'http://127.0.0.1/survey?aoid='\n        completionUrl: '/thanks'\n"
                + "        reminder: {identifier: first, enabled: true, maxReminders: 2, intervalMillis: 3600000, startAtMillis: "
                + (now + 3600000L) + "}\n"
                + "    - name: second\n      startAtMillis: " + (now - 86400000L) + "\n"
                + "      survey:\n        url: 'http://127.0.0.1/survey2?aoid='\n        completionUrl: '/thanks'\n"
                + "        reminder: {identifier: second, enabled: true, maxReminders: 2, intervalMillis: 3600000, startAtMillis: "
                + (now + 3 * 3600000L) + "}\n"
                + "    - name: later\n      startAtMillis: " + (now + 86400000L) + "\n"
                + "      survey:\n        url: ''\n        reminder: {identifier: later}\n";
        assertTrue(MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8)));
        return now;
    }

    /** The survey page of the phase, as the home screen adds it. */
    public static SurveyFragment show(String phase) {
        SurveyFragment fragment = new SurveyFragment();
        Bundle arguments = new Bundle();
        arguments.putString("phase_name", phase);
        fragment.setArguments(arguments);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void theCurrentPhaseIsTheLatestStartedAndTheTrialExpiresAfterItsEnd() throws Exception {
        loadTrial(System.currentTimeMillis() + 60000);
        TrialSurveyManager trial = show("first").trialSurveyManager;
        assertEquals("second", trial.getCurrentPhase().getName());
        assertEquals("first", trial.getSurveyToShow(true).getName());
        assertFalse(TrialSurveyManager.isTrialExpired());

        loadTrial(System.currentTimeMillis() - 1);
        assertTrue(TrialSurveyManager.isTrialExpired());
    }

    @Test
    public void theSurveyCarriesTheAoidAndItsCompletionUrlRecordsTheSurveyCompleted() throws Exception {
        loadTrial(0);
        settings.putLong(PreferenceKey.AOID, 42L);
        SurveyFragment fragment = show("first");
        TrialSurveyManager trial = fragment.trialSurveyManager;
        final List<Boolean> exits = new ArrayList<Boolean>();
        fragment.surveyExitListener = exits::add;

        WebView web = (WebView) fragment.getView();
        assertEquals("http://127.0.0.1/survey?aoid=42", shadowOf(web).getLastLoadedUrl());
        assertFalse(trial.isSurveyCompleted(trial.findPhaseByName("first")));

        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/thanks?x=1", null);
        assertTrue(settings.getStringSet(PreferenceKey.SURVEY_COMPLETED).contains("first"));
        assertEquals(List.of(true), exits);
    }
}
