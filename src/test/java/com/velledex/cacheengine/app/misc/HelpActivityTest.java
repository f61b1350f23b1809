package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.managementconsole.MmcStandIn;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

    /** Taps Report a problem and waits, up to 10 s, for the toast that tells the outcome. */
    private static void reportAndAwait(HelpActivity help, String told) throws InterruptedException {
        Preference report = help.findPreference("pref_problem_report");
        report.getOnPreferenceClickListener().onPreferenceClick(report);
        for (int i = 0; i < 1000 && !told.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(told, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportAProblemSendsOneReportWithTheServiceStoppedAndTellsTheOutcome() throws Exception {
        MmcStandIn mmc = new MmcStandIn();
        SettingsStore settings = ((CacheEngineComponent) CacheEngineHolder.INSTANCE
                .get(RuntimeEnvironment.getApplication()).getComponent()).getSettingsStore();
        settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
        settings.putString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        reportAndAwait(help, "Problem report sent.");
        assertEquals(1, mmc.calls.size());
        assertEquals("postProblemReport", mmc.calls.get(0).method);
        // No command goes out, so the captive portal's Wi-Fi/cellular choice is left as it was.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals("com.velledex.cacheengine.ACTION_COMMAND", sent.getAction());
        }

        mmc.stop();
        reportAndAwait(help, "Problem report could not be sent. Please try again later.");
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
