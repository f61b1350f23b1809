package com.velledex.util;

import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.common.client.ClientContext;

/** Fills the fields StartServiceJob declares @Inject. */
public final class StartServiceJob_MembersInjector {

    private StartServiceJob_MembersInjector() {
    }

    public static void injectClientContext(StartServiceJob instance, ClientContext clientContext) {
        instance.clientContext = clientContext;
    }

    public static void injectPlatformRestrictions(StartServiceJob instance, PlatformRestrictions platformRestrictions) {
        instance.platformRestrictions = platformRestrictions;
    }
}
