package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;

/**
 * The platform restrictions as the config and the device set them. A product the config lists a
 * billing method for (such as GOOGLE_PLAY_STORE) is sold, so its full run needs a licence.
 */
@Singleton
public class PlatformRestrictionsPolicy implements PlatformRestrictions {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(PlatformRestrictionsPolicy.class.getSimpleName());

    private volatile boolean limitsApplied;

    @Inject
    public PlatformRestrictionsPolicy() {
    }

    @Override
    public boolean requiresLicense() {
        Map<String, String> billingMethods = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods();
        return billingMethods != null && !billingMethods.isEmpty();
    }

    @Override
    public void applyLimits() {
        if (!limitsApplied) {
            log.warn("Background execution limits applied: services start in the foreground");
        }
        limitsApplied = true;
    }

    @Override
    public boolean areLimitsApplied() {
        return limitsApplied;
    }
}
