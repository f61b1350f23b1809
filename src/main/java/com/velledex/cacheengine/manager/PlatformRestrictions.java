package com.velledex.cacheengine.manager;

/** What the platform and the way the product is sold ask of the app. */
public interface PlatformRestrictions {

    /** Whether the engine's full run waits for an active licence. */
    boolean requiresLicense();

    /** Records that the platform limits background execution: services start in the foreground. */
    void applyLimits();

    boolean areLimitsApplied();
}
