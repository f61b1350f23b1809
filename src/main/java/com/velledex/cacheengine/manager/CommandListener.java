package com.velledex.cacheengine.manager;

import android.content.Context;

/** Hears the app's ACTION_COMMAND commands and the network state changes. */
public interface CommandListener {

    void onStateChanged(Context context, int state);

    void onCommand(Context context, int command, int value, String data);
}
