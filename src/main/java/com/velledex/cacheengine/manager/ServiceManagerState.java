package com.velledex.cacheengine.manager;

import android.content.Intent;

import com.velledex.core.PreferenceChange;
import com.velledex.settings.Callback;
import com.velledex.settings.ConnectionState;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.SystemEvents.SystemEventType;
import com.velledex.settings.VpnState;

/**
 * The state of the client's service as the rest of the app drives and reads it: the service
 * state code (-1 error, 0 none, 1 stopped, 2 stopping, 3 starting, 4 started), the system
 * events that pause and resume it, and the device conditions (power save, doze, hotspot,
 * captive portal, foreground) it weighs.
 */
public interface ServiceManagerState {

    /** The service state code. */
    int getState();

    /** Sets the service state code; returns the state now in force. */
    int setState(int state);

    VpnState getVpnState();

    void setVpnState(VpnState vpnState);

    void setConnectionState(ConnectionState connectionState);

    void startService();

    void stopService();

    /** Whether the service is paused because of an event of this type. */
    boolean isPausedFor(SystemEventType event);

    /** Handles the event on the state's own thread; returns whether it was taken. */
    boolean onSystemEventAsync(SystemEventType event);

    /** Handles the event on the caller's thread before returning; returns whether it was taken. */
    boolean onSystemEventSync(SystemEventType event);

    void onPreferenceChanged(PreferenceChange pref);

    void onConnectivityChanged(Intent intent);

    void onRestrictBackgroundChanged();

    void onScanResults();

    void refreshConnectionInfo(Callback<Void> done);

    void cancelHeadsUpNotification(Intent intent);

    void testNetwork(Callback<Boolean> blocked);

    boolean isSafeDnsEnabled();

    /** Sets the one listener told of pauses and resumes; a new one replaces the old. */
    void setListener(PauseListener listener);

    void setForwardingPaused(boolean paused);

    void setPowerSaveMode(boolean power);

    void setDozeMode(boolean doze);

    void setPauseAndResume(boolean dozeResume);

    int updateNetworkType(int currentNetworkType);

    int getNetworkType();

    void setCaptivePortal(boolean captivePortal);

    boolean isCaptivePortal();

    void setHotspotEnabled(boolean enabled);

    void onNetworkChanged(Object handle);

    void onServiceEvent(Object service);

    void onPause();

    boolean isAutoResumeEnabled();

    void setForegroundService(boolean enabled);

    ConnectionState getRedirectState();

    ConnectionState updateRedirectState(ConnectionState newState);

    HandlerFilter<Void, ConnectionState> createStateFilter();
}
