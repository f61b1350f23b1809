package com.velledex.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.velledex.settings.exceptions.AgentNotFoundException;

/**
 * The user's activity (still, walking, in a vehicle ...) as activity updates report it. Updates
 * arrive as ACTION_ACTIVITY_UPDATE broadcasts naming the most probable activity. This build has
 * no Google activity recognition to send them, so receivers stay registered without updates.
 */
public class UserActivityDetector {

    public static final String ACTION_ACTIVITY_UPDATE = "com.velledex.user.activity.ACTIVITY_UPDATE";
    public static final String EXTRA_ACTIVITY = "activity";

    private final Context context;

    public UserActivityDetector(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Registers the receiver for activity updates. The application context registers it, as a
     * receiver's own context may not.
     */
    public void requestUpdates(Context caller, BroadcastReceiver receiver, long intervalMillis) {
        IntentFilter filter = new IntentFilter(ACTION_ACTIVITY_UPDATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void removeUpdates(Context caller, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            // nothing was registered
        }
    }

    /** The activity the update names; an intent without one is no activity update. */
    public static String describeActivities(Intent intent) throws AgentNotFoundException {
        String activity = intent.getStringExtra(EXTRA_ACTIVITY);
        if (activity == null) {
            throw new AgentNotFoundException("No activity in " + intent);
        }
        return activity;
    }

    /** Whether the user moves fast: in a vehicle or on a bicycle. */
    public static boolean isFast(Intent intent) {
        String activity = intent.getStringExtra(EXTRA_ACTIVITY);
        return "IN_VEHICLE".equals(activity) || "ON_BICYCLE".equals(activity);
    }
}
