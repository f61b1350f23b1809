/*
 * Decides whether a purchase prompt is due, based on a last-prompt timestamp kept in settings
 * under the given key. Callers must store a new timestamp themselves after showing a prompt,
 * because this class only reads it.
 */
package com.velledex.settings;

import com.velledex.settings.logging.LoggerProvider;
import com.velledex.common.util.CookieDomainUtil;

import org.slf4j.Logger;

public class PurchasePromptChecker {
    private static final Logger LOG = LoggerProvider.INSTANCE.getLogger(PurchasePromptChecker.class.getSimpleName());

    public static boolean shouldShowPurchasePrompt(SettingsStore appSettings, PreferenceKey setting) {
        boolean showPurchasePrompt = true;

        // The raw timestamp is used by the one-minute test rule below. The day-level comparison
        // uses the startOfDay values.
        long lastPrompt = appSettings.getLong(setting);
        long lastPromptDay = CookieDomainUtil.startOfDay(appSettings.getLong(setting));
        long currentDay = CookieDomainUtil.startOfDay(System.currentTimeMillis());

        long pastTime = currentDay - lastPromptDay;
        // 86,400,000 ms. A gap of at least one day between the two startOfDay values triggers a
        // prompt.
        long dayMillis = 24 * 60 * 60 * 1000;
        if (pastTime >= dayMillis) {
            LOG.warn("Need to prompt for: {}", setting.keyName);
        } else if (appSettings.getBoolean(PreferenceKey.UNLICENSED_PROMPT_TEST) &&
                (System.currentTimeMillis() - lastPrompt) >= 60000) {
            LOG.warn("Need to prompt for purchase testing");
        } else {
            LOG.debug("No need to prompt for: {}", setting.keyName);
            showPurchasePrompt = false;
        }

        return showPurchasePrompt;
    }
}
