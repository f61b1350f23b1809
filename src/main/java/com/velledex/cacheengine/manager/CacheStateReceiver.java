package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the app's ACTION_COMMAND broadcasts (extras "command", "int", "string") and its
 * ACTION_STATE broadcasts (extra "state", the service state code of ServiceManagerState) to a
 * CommandListener.
 */
public class CacheStateReceiver extends BroadcastReceiver {
    public static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";
    public static final String ACTION_STATE = "com.velledex.cacheengine.ACTION_STATE";

    final CommandListener listener;
    public final IntentFilter intentFilter = new IntentFilter();
    /** The same filter, under the name the service uses. */
    public final IntentFilter filter = intentFilter;

    public CacheStateReceiver(CommandListener listener) {
        this.listener = listener;
        intentFilter.addAction(ACTION_COMMAND);
        intentFilter.addAction(ACTION_STATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_COMMAND.equals(intent.getAction())) {
            listener.onCommand(context, intent.getIntExtra("command", -1), intent.getIntExtra("int", 0),
                    intent.getStringExtra("string"));
        } else if (ACTION_STATE.equals(intent.getAction())) {
            listener.onStateChanged(context, intent.getIntExtra("state", 0));
        }
    }
}
