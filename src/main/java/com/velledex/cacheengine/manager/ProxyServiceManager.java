package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import javax.inject.Inject;

/**
 * Runs the heartbeat alarm: a repeating "com.velledex.cacheengine.HEARTBEAT" broadcast to the
 * ServiceManager, with the request code (3) under which ServiceManager cancels it on upgrade.
 */
public class ProxyServiceManager implements ProxyServiceManagerAPI {

    private final Context context;

    @Inject
    public ProxyServiceManager(Context context) {
        this.context = context;
    }

    public void startHeartbeat() {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, heartbeatIntent());
    }

    public void stopHeartbeat() {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(heartbeatIntent());
    }

    private PendingIntent heartbeatIntent() {
        Intent intent = new Intent("com.velledex.cacheengine.HEARTBEAT");
        intent.setComponent(new ComponentName(context, "com.velledex.cacheengine.manager.ServiceManager"));
        return PendingIntent.getBroadcast(context, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
