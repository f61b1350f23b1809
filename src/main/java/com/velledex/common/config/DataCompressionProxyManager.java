/*
 * Caches one DCP forwarding config, built by the global config from connection info, network info
 * and values read from the settings store. The argument-taking getters build it under a lock on
 * first use, or rebuild it when asked. The no-argument getter only reads the cached value and
 * throws if none has been built yet, so one of the building calls must run first.
 */
package com.velledex.common.config;

import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ServerRegion;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.exceptions.AgentNotFoundException;

public class DataCompressionProxyManager
{
	/**
	 * Volatile so that the lock-free getter sees an instance assigned inside the lock.
	 */
	private volatile DataCompressionProxyForwardingConfig dcpConfig;
    private final Object dcpConfigLock = new Object();

    /**
     * Preference values are read from the store at each call, so a rebuild picks up changed
     * settings.
     */
    private DataCompressionProxyForwardingConfig makeDcpConfig(ConnectionTypeInfo info, SettingsStore store, NetworkInfo2 netInfo) {
		return MoboConfigInstance.get()
				.getGlobal()
				.getDataCompressionProxyForwardingConfig(info.connectionType, info.isSecure(),
						info.securityType, netInfo.getSubType(), netInfo.isWifi(),
						store.getBoolean(PreferenceKey.WIFI_PRIVACY),
						ServerRegion.fromString(store.getString(PreferenceKey.DCP_SERVER_REGION)),
						store.getBoolean(PreferenceKey.LICENSE_ACTIVE),
						store.getBoolean(PreferenceKey.ALLOW_WIFI_COMPRESSION),
						store.getString(PreferenceKey.WIFI_NETWORKS_TO_SECURE),
						netInfo.getNetworkId(),
						store.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS),
						store.getBoolean(PreferenceKey.PLACE_SHIFTING));
	}

	public DataCompressionProxyForwardingConfig getDcpConfig() throws AgentNotFoundException {
        if (dcpConfig == null) {
            throw new AgentNotFoundException("no DCP config");
        }
        return dcpConfig;
    }

	public DataCompressionProxyForwardingConfig getDcpConfig(boolean update, ConnectionTypeInfo info, SettingsStore store, NetworkInfo2 netInfo) {
        synchronized (dcpConfigLock) {
            // Checking and assigning under one lock means concurrent first callers build only
            // once.
            if (dcpConfig == null  || update) {
                dcpConfig = makeDcpConfig(info, store, netInfo);
            }
            return dcpConfig;
        }
    }

	public DataCompressionProxyForwardingConfig getDcpConfig(ConnectionTypeInfo info, SettingsStore store, NetworkInfo2 netInfo) {
        return getDcpConfig(false, info, store, netInfo);
    }

	/**
	 * Always rebuilds and replaces the cached config that later getters return.
	 */
	public DataCompressionProxyForwardingConfig updateDcpConfig(ConnectionTypeInfo info, SettingsStore store, NetworkInfo2 netInfo) {
        return getDcpConfig(true, info, store, netInfo);
    }
}
