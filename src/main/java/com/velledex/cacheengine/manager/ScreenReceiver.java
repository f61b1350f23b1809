/*
 * Tracks whether the screen is on in a static flag. On each real transition it broadcasts command
 * 31 or 30 as a cache-engine command and stops or starts user-activity updates. Every broadcast it
 * receives also posts a ScreenStateEvent. Dependencies are injected from the application component
 * on construction and again in each onReceive. The nested receiver logs detected activities and
 * can show a FAST or SLOW toast.
 */
package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.cache.EventBus;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ScreenStateEvent;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.user.activity.UserActivityDetector;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Static so the state survives across receiver instances. Each constructor call overwrites it
     * with the caller's value.
     */
    private static boolean screenOn = true;

    @Inject
    protected EventBus eventBus;

    @Inject
    protected UserActivityDetector activityRecognition;

    /**
     * A single shared instance, so removeUpdates gets the same receiver object that requestUpdates
     * registered.
     */
    private static BroadcastReceiver activityReceiver = new ActivityRecognitionReceiver();

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(ScreenReceiver.class.getSimpleName());

    @SuppressWarnings("unused")
    private ScreenReceiver() {
    }

    /**
     * Stores the initial screen state and, if the screen is on, starts
     * user activity detection.
     *
     * @param context Context of caller
     * @param isScreenOn whether the screen is currently on
     */
    public ScreenReceiver(Context context, boolean isScreenOn) {
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(context.getApplicationContext()).getComponent()).inject(this);
        ScreenReceiver.screenOn = isScreenOn;
        if (ScreenReceiver.screenOn) {
            activityRecognition.requestUpdates(context, activityReceiver,
                    MoboConfigInstance.get().getGlobal().getActivityDetectionIntervalMillis());
        }
    }

    /**
     * Detects screen turned off or on
     */
    public void onReceive(Context context, Intent intent) {
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(context.getApplicationContext()).getComponent()).inject(this);
        // A repeated off or on broadcast changes nothing, but the event below is still posted.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Turn off what we need to when the screen turns off
            if (screenOn) {
                logger.warn("scr-off");
                screenOn = false;
                // Command 31 is the value ProxyManager.StateListener treats as screen off,
                // switching it to the screen-off heartbeat interval.
                BroadcastHelper.send(context,
                        new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command",
                                31));
                activityRecognition.removeUpdates(context, activityReceiver);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // Turn on what we need to when the screen turns on.
            if (!screenOn) {
                logger.warn("scr-on");
                screenOn = true;
                BroadcastHelper.send(context,
                        new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command",
                                30));
                activityRecognition.requestUpdates(context, activityReceiver,
                        MoboConfigInstance.get().getGlobal().getActivityDetectionIntervalMillis());
            }
        }
        // Posted for every broadcast this receiver gets, carrying the state after any transition.
        eventBus.post(new ScreenStateEvent(screenOn));
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    public static class ActivityRecognitionReceiver extends BroadcastReceiver {

        @Inject
        protected SettingsStore flags;

        @Inject
        protected CacheManager cacheManager;

        @Override
        public void onReceive(Context context, Intent intent) {
            ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(context.getApplicationContext()).getComponent()).inject(this);
            // Activities are described only when debug logging is on. An AgentNotFoundException
            // leaves the text as "NONE".
            if (logger.isDebugEnabled()) {
                String activities = "NONE";
                try {
                    activities = UserActivityDetector.describeActivities(intent);
                } catch (AgentNotFoundException e) {
                    logger.warn(e.getMessage());
                }
                logger.debug("User activities: {}", activities);
            }
            // The toast appears only when the DISPLAY_USER_ACTIVITY setting is enabled, labelling
            // the intent FAST or SLOW through UserActivityDetector.isFast.
            if (flags.isEnabled(PreferenceKey.DISPLAY_USER_ACTIVITY)) {
                cacheManager.showToast(UserActivityDetector.isFast(intent) ? "FAST" : "SLOW", 1);
            }
        }
    }

}
