package com.velledex.common.client;

/** The kind of client the app is: it runs as a VPN client. */
public enum ClientType {
    VPN
}
