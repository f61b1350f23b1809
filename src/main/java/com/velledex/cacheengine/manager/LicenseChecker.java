package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;

import com.velledex.settings.SettingsStore;

/**
 * Answers whether the licence is active, as the licence manager last stored it, and hands the
 * VPN service the two receivers it registers while it runs: the service manager's (connectivity,
 * hotspot, location, scan and background-restriction broadcasts) and the connectivity one.
 */
public class LicenseChecker {
    private final SettingsStore settings;
    private final BroadcastReceiver serviceManagerReceiver;
    private final BroadcastReceiver connectivityReceiver;

    public LicenseChecker(SettingsStore settings, BroadcastReceiver serviceManagerReceiver,
                          BroadcastReceiver connectivityReceiver) {
        this.settings = settings;
        this.serviceManagerReceiver = serviceManagerReceiver;
        this.connectivityReceiver = connectivityReceiver;
    }

    public boolean getLicenseState() {
        return settings.isSubscribed();
    }

    public BroadcastReceiver getServiceManagerReceiver() {
        return serviceManagerReceiver;
    }

    public BroadcastReceiver getConnectivityReceiver() {
        return connectivityReceiver;
    }
}
