package com.velledex.settings;

/**
 * Whether the app's VPN is established.
 */
public enum VpnState {
    STOPPED,
    STARTED
}
