package com.velledex.settings;

/**
 * Run state of the Wi-Fi privacy proxy.
 */
public enum ProxyState {
    STOPPED,
    STARTING,
    STARTED
}
