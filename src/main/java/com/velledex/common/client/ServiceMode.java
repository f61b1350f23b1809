package com.velledex.common.client;

/** How the client's service runs: as the device's VPN service. */
public enum ServiceMode {
    VPN
}
