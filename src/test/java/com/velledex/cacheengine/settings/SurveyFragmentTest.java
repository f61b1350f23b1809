package com.velledex.cacheengine.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;
import com.velledex.support.NotificationScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SurveyFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SettingsStore settings;
    private TrialSurveyManager trial;

    private void loadTrial(long endAtMillis) throws Exception {
        File bin = tmp.newFolder();
        AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
        AppDirectories.USER_DIR.setPathWithSeparator(tmp.newFolder().getPath() + File.separator);
        for (String name : new String[] {"mobo_config_base.yml", "mobo_config.yml"}) {
            Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath());
        }
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.get();
        new File(bin, "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        long now = System.currentTimeMillis();
        String yaml = "global:\n  trial:\n    enabled: true\n    endAtMillis: " + endAtMillis + "\n    phases:\n"
                + "    - name: first\n      startAtMillis: " + (now - 2 * 86400000L) + "\n"
                + "      survey:\n        url: 'http://127.0.0.1/survey?aoid='\n        completionUrl: '/thanks'\n"
                + "        reminder: {identifier: first}\n"
                + "    - name: second\n      startAtMillis: " + (now - 86400000L) + "\n"
                + "      survey:\n        url: 'http://127.0.0.1/survey2?aoid='\n        completionUrl: '/thanks'\n"
                + "        reminder: {identifier: second}\n"
                + "    - name: later\n      startAtMillis: " + (now + 86400000L) + "\n"
                + "      survey:\n        url: ''\n        reminder: {identifier: later}\n";
        assertTrue(MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8)));
        Context app = RuntimeEnvironment.getApplication();
        PropertyBuilder defaults = new PropertyBuilder();
        settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(new SharedPreferencesStore(
                app.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)), defaults),
                defaults, new DefaultValidatingPreferenceStore(defaults));
        trial = new TrialSurveyManager(settings, new NotificationScheduler(app, settings), null, null);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void theCurrentPhaseIsTheLatestStartedAndTheTrialExpiresAfterItsEnd() throws Exception {
        loadTrial(System.currentTimeMillis() + 60000);
        assertEquals("second", trial.getCurrentPhase().getName());
        assertFalse(TrialSurveyManager.isTrialExpired());

        loadTrial(System.currentTimeMillis() - 1);
        assertTrue(TrialSurveyManager.isTrialExpired());
    }

    @Test
    public void theSurveyCarriesTheAoidAndItsCompletionUrlRecordsTheSurveyCompleted() throws Exception {
        loadTrial(0);
        settings.putLong(PreferenceKey.AOID, 42L);
        SurveyFragment fragment = new SurveyFragment();
        fragment.trialSurveyManager = trial;
        final List<Boolean> exits = new ArrayList<Boolean>();
        fragment.surveyExitListener = exits::add;
        Bundle arguments = new Bundle();
        arguments.putString("phase_name", "first");
        fragment.setArguments(arguments);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView web = (WebView) fragment.getView();
        assertEquals("http://127.0.0.1/survey?aoid=42", shadowOf(web).getLastLoadedUrl());
        assertFalse(trial.isSurveyCompleted(trial.findPhaseByName("first")));

        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/thanks?x=1", null);
        assertTrue(settings.getStringSet(PreferenceKey.SURVEY_COMPLETED).contains("first"));
        assertEquals(List.of(true), exits);
    }
}
