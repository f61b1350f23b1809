package com.velledex.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasePromptCheckerTest {

    @Test
    public void thePurchasePromptShowsOnceACalendarDayOrOnceAMinuteInTestMode() {
        PropertyBuilder defaults = new PropertyBuilder();
        SettingsStore settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(new SharedPreferencesStore(
                RuntimeEnvironment.getApplication().getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)), defaults),
                defaults, new DefaultValidatingPreferenceStore(defaults));
        PreferenceKey key = PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS;
        long startOfToday = CookieDomainUtil.startOfDay(System.currentTimeMillis());

        settings.putLong(key, startOfToday - 1);
        assertTrue(PurchasePromptChecker.shouldShowPurchasePrompt(settings, key));

        settings.putLong(key, System.currentTimeMillis());
        assertFalse(PurchasePromptChecker.shouldShowPurchasePrompt(settings, key));

        // test mode: once a minute (a minute ago may also be yesterday, which prompts as well)
        settings.putBoolean(PreferenceKey.UNLICENSED_PROMPT_TEST, true);
        assertFalse(PurchasePromptChecker.shouldShowPurchasePrompt(settings, key));
        settings.putLong(key, System.currentTimeMillis() - 61000);
        assertTrue(PurchasePromptChecker.shouldShowPurchasePrompt(settings, key));
    }
}
