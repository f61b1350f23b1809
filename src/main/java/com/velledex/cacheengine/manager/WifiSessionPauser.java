package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;

/**
 * Pauses the Wi-Fi session's traffic through the VPN (command 113) and, once neither the request
 * nor a known captive portal holds it, asks for the pausing state to be decided again (command
 * 510), which resumes the VPN when nothing else keeps it paused. Only a change is acted on.
 */
@Singleton
public class WifiSessionPauser implements WifiPauser {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(WifiSessionPauser.class.getSimpleName());

    private final Context context;
    private boolean paused;

    @Inject
    public WifiSessionPauser(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void setPauseState(boolean paused, Boolean captivePortalState) {
        boolean pause = paused || Boolean.TRUE.equals(captivePortalState);
        if (pause == this.paused) {
            return;
        }
        this.paused = pause;
        log.warn("Wi-Fi session paused={} captivePortal={}", pause, captivePortalState);
        BroadcastHelper.send(context, new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", pause ? 113 : 510));
    }
}
