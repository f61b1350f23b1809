package com.velledex.cacheengine.wifibonding;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Opened by a tap on the captive-portal notification: opens the configured captive-portal check
 * address in the browser, where the portal shows its sign-in page, and closes.
 */
public class CaptivePortalHandlerActivity extends Activity {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(CaptivePortalHandlerActivity.class.getSimpleName());

    @Inject
    CaptivePortalState captivePortalState;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        final GlobalConfig.CaptivePortalCheckConfig[] checks = MoboConfigInstance.get().getGlobal().getCaptivePortalChecks();
        logger.warn("CP: sign-in requested for {}", captivePortalState.getSsid());
        if (checks.length > 0) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(checks[0].getUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ex) {
                logger.warn("CP: no browser for the sign-in page", ex);
            }
        }
        finish();
    }
}
