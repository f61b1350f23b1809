package com.velledex.mmc;

import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/** Ends the app's process, so that Android starts it afresh (its service is sticky). */
public final class AppRestarter {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(AppRestarter.class.getSimpleName());

    private AppRestarter() {
    }

    public static void restart() {
        log.error("Restarting the app");
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
