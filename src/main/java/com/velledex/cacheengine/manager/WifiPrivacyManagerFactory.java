/*
 * Factory that builds a WifiPrivacyManager from seven providers. Six supply the constructor
 * arguments, and the seventh supplies the CaptivePortalState that is set on the sessionTracker
 * field afterwards. Instances are obtained only through the static create method.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.cache.CaptivePortalState;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.ProxyServerController;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WifiPrivacyManagerFactory implements Factory<WifiPrivacyManager>
{
	private final Provider<Context> contextProvider;
	private final Provider<ProxyServerController> proxyServerProvider;
	private final Provider<SettingsStore> settingsProvider;
	private final Provider<NetworkInfoProvider> connectionProvider;
	private final Provider<DataCompressionProxyManager> dcpManagerProvider;
	private final Provider<NetworkInfo2> dcpSettingsProvider;
	private final Provider<CaptivePortalState> sessionTrackerProvider;

	/**
	 * Private, so callers go through create(); it only stores the providers.
	 */
	private WifiPrivacyManagerFactory(Provider<Context> contextProvider, 
			Provider<ProxyServerController> proxyServerProvider, 
			Provider<SettingsStore> settingsProvider, 
			Provider<NetworkInfoProvider> connectionProvider,
			Provider<DataCompressionProxyManager> dcpManagerProvider,
			Provider<NetworkInfo2> dcpSettingsProvider,
			Provider<CaptivePortalState> sessionTrackerProvider)
	{
		this.contextProvider = contextProvider;
		this.proxyServerProvider = proxyServerProvider;
		this.settingsProvider = settingsProvider;
		this.connectionProvider = connectionProvider;
		this.dcpManagerProvider = dcpManagerProvider;
		this.dcpSettingsProvider = dcpSettingsProvider;
		this.sessionTrackerProvider = sessionTrackerProvider;
	}

	@Override
	public final WifiPrivacyManager get()
	{
		// Each call builds a new instance and pulls one value from every provider; no instance is
		// cached here.
		WifiPrivacyManager wifiPrivacyManager = new WifiPrivacyManager(contextProvider.get(), proxyServerProvider.get(), settingsProvider.get(), connectionProvider.get(), dcpManagerProvider.get(), dcpSettingsProvider.get());
		// The session tracker is set only after the constructor returns, so the constructor must
		// not use it.
		WifiPrivacyManagerMembersInjector.injectSessionTracker(wifiPrivacyManager, sessionTrackerProvider.get());
		return wifiPrivacyManager;
	}

	/**
	 * Arguments are passed through in the same order the private constructor expects.
	 */
	public static WifiPrivacyManagerFactory create(Provider<Context> contextProvider, 
			Provider<ProxyServerController> proxyServerProvider, 
			Provider<SettingsStore> settingsProvider, 
			Provider<NetworkInfoProvider> connectionProvider,
			Provider<DataCompressionProxyManager> dcpManagerProvider,
			Provider<NetworkInfo2> dcpSettingsProvider,
			Provider<CaptivePortalState> sessionTrackerProvider)
	{
		return new WifiPrivacyManagerFactory(contextProvider, proxyServerProvider, settingsProvider, connectionProvider, dcpManagerProvider, dcpSettingsProvider, sessionTrackerProvider);
	}
}
