package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hands the app's ACTION_COMMAND broadcasts (extras "command", "int", "string") and the network
 * state changes to a CommandListener. The state is the ordinal of the active network's
 * NetworkInfo.State, DISCONNECTED when there is none.
 */
public class CacheStateReceiver extends BroadcastReceiver {
    public static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";

    final CommandListener listener;
    public final IntentFilter intentFilter = new IntentFilter();
    /** The same filter, under the name the service uses. */
    public final IntentFilter filter = intentFilter;

    public CacheStateReceiver(CommandListener listener) {
        this.listener = listener;
        intentFilter.addAction(ACTION_COMMAND);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_COMMAND.equals(intent.getAction())) {
            listener.onCommand(context, intent.getIntExtra("command", -1), intent.getIntExtra("int", 0),
                    intent.getStringExtra("string"));
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            NetworkInfo.State state = info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
            listener.onStateChanged(context, state.ordinal());
        }
    }
}
