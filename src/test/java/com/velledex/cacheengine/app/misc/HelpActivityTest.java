package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static MenuConfig menu() {
        return MoboConfigInstance.get().getGlobal().getMenuConfig();
    }

    @After
    public void tearDown() {
        menu().setHideWebsite(false);
        menu().setHideReportProblem(false);
    }

    @Test
    public void theHelpScreenLinksToTheConfiguredPagesAndUnlocksDeveloperOptions() {
        menu().setHideReportProblem(true);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ExternalLinks links = MoboConfigInstance.get().getGlobal().getExternalLinks();

        Intent privacy = help.findPreference("pref_privacy_policy").getIntent();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(links.getPrivacyPolicy(), privacy.getDataString());
        assertEquals(links.getFaqs(), help.findPreference("pref_frequently_asked_questions").getIntent().getDataString());
        assertEquals(links.getWebsite(), help.findPreference("pref_main_website").getIntent().getDataString());
        assertNull(help.findPreference("pref_problem_report"));

        // Not subscribed: the unsubscribe entry stays and opens the subscriptions screen.
        Preference unsubscribe = help.findPreference("pref_unsubscribe_premium");
        assertEquals("Unsubscribe", String.valueOf(unsubscribe.getTitle()));
        unsubscribe.getOnPreferenceClickListener().onPreferenceClick(unsubscribe);
        Intent started = shadowOf(help).getNextStartedActivity();
        assertEquals(SubscriptionsActivity.class.getName(), started.getComponent().getClassName());

        Preference developerMode = help.findPreference("developer_mode");
        for (int i = 0; i < 8; i++) {
            developerMode.getOnPreferenceClickListener().onPreferenceClick(developerMode);
        }
        SettingsStore settings = ((CacheEngineComponent) CacheEngineHolder.INSTANCE
                .get(RuntimeEnvironment.getApplication()).getComponent()).getSettingsStore();
        assertEquals(9, settings.getInt(PreferenceKey.DEVELOPER_MODE));
    }

    @Test
    public void aSubscriberHasNoUnsubscribeEntryAndAHiddenWebsiteIsGone() {
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(RuntimeEnvironment.getApplication()).getComponent())
                .getSettingsStore().putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        menu().setHideWebsite(true);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        assertNull(help.findPreference("pref_unsubscribe_premium"));
        assertNull(help.findPreference("pref_main_website"));
        assertNotNull(help.findPreference("pref_privacy_policy"));
    }
}
