package com.velledex.settings;

/**
 * Told each time the VPN's state changes.
 */
public interface VpnStateListener {
    void onStateChanged(VpnState state);
}
