package com.velledex.cacheengine.manager;

/**
 * The VPN client's service manager: the receiver the manifest declares for boot, upgrade,
 * shutdown and the app's commands, and the one the VPN service registers for connectivity
 * changes while it runs.
 */
public class VpnServiceManager extends ServiceManager {
}
