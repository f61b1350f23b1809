package com.velledex.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.common.util.CookieDomainUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasePromptCheckerTest {

    @Test
    public void thePurchasePromptShowsOnceACalendarDayOrOnceAMinuteInTestMode() {
        SettingsStore settings = ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore();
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
