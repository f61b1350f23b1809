package com.velledex.common.app;

import javax.inject.Inject;

/**
 * The app-wide configuration handle injected into the Wi-Fi security screens, service and
 * receiver; none of them calls a member on it.
 */
public class AppConfig2 {

    @Inject
    public AppConfig2() {
    }
}
