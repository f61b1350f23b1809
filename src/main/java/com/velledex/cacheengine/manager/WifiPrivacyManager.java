/*
 * Tracks Wi-Fi privacy and data-compression-proxy (DCP) reachability, and turns their transitions
 * into command broadcasts for the cache engine. Network and proxy state arrive through
 * onStateChanged and setProxyState, and Wi-Fi changes switch privacy on or off via
 * WifiPrivacyChecker. DCP accessibility changes open or close a secured session tied to an SSID,
 * whose last SSID and time are persisted in settings. A single lock guards the flags, and reaching
 * the quota latches everything off until reset().
 */
package com.velledex.cacheengine.manager;

import static com.velledex.settings.PreferenceKey.LAST_PROTECTED_WIFI_SSID;
import static com.velledex.settings.PreferenceKey.LAST_PROTECTED_WIFI_TIME;
import static com.velledex.settings.PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.velledex.cache.CaptivePortalState;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.network.status.WifiPrivacyChecker;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;
import com.velledex.proxyserver.ProxyServerController;
import com.velledex.settings.Callback;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.ProxyState;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.WifiSecurityType;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;

@Singleton
public class WifiPrivacyManager implements PrivacyManager, CommandListener, DataCompressionProxyNotificationState
{
	private final static Logger logger = LoggerProvider.INSTANCE.getLogger(WifiPrivacyManager.class.getSimpleName());
	/**
	 * Guards the privacy, quota, DCP, session and state fields inside the synchronized blocks.
	 */
	private final Object lock = new Object();

	/**
	 * Field-injected after construction, so it is still null while the constructor runs.
	 */
	@Inject
	protected CaptivePortalState sessionTracker;

	private final Context context;
	private final ProxyServerController proxyServer;
	private final SettingsStore settings;
	private final NetworkInfoProvider connectionMonitor;
	private final DataCompressionProxyManager dataCompressionProxyManager;
	private final NetworkInfo2 dcpSettings;

	private boolean wifiPrivacyEnabled = false;
	private boolean quotaReached = false;
	/**
	 * Tri-state: null means unknown, so the next accessibility report is always treated as a
	 * change.
	 */
	private Boolean dcpAccessible;

	private boolean sessionActive = false;
	private String lastProtectedSsid = "";
	private String currentSsid = "";
	private long lastProtectedTime;
	/**
	 * Network state code set by onStateChanged. Only 3 or 4 count as active, so with the initial 1
	 * Wi-Fi and quota events are ignored until a state arrives.
	 */
	private int networkState = 1;
	private ProxyState proxyState = ProxyState.STOPPED;
	private HandlerFilter<Void, ProxyState> stateCallback;

	@Inject
	public WifiPrivacyManager(final Context context,
							  ProxyServerController proxyServer,
							  SettingsStore settings,
							  NetworkInfoProvider connectionMonitor,
							  DataCompressionProxyManager dataCompressionProxyManager,
							  NetworkInfo2 dcpSettings)
	{
		this.context = context;
		this.proxyServer = proxyServer;
		this.settings = settings;
		this.connectionMonitor = connectionMonitor;
		this.dataCompressionProxyManager = dataCompressionProxyManager;
		this.dcpSettings = dcpSettings;
		// Both SSIDs start from the persisted last protected SSID, so after a restart the same
		// network compares as equal until updateSsid changes it.
		this.currentSsid = settings.getString(LAST_PROTECTED_WIFI_SSID);
		this.lastProtectedSsid = currentSsid;
		lastProtectedTime = settings.getLong(LAST_PROTECTED_WIFI_TIME);
	}

	@Override
	public final void setStateCallback(HandlerFilter<Void, ProxyState> stateCallback)
	{
		this.stateCallback = stateCallback;
	}

	private void sendPrivacyDisabledCommand()
	{
		Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 301);
		sendBroadcast(intent);
	}

	@Override
	public final void reset()
	{
		synchronized (lock)
		{
			wifiPrivacyEnabled = false;
			quotaReached = false;
			dcpAccessible = null;
			sessionActive = false;
		}
	}

	@Override
	public final void setSessionTime(long time)
	{
		// Ignored while no secured session is active.
		if (sessionActive)
		{
			this.lastProtectedTime = time;
		}
	}

	@Override
	public final void updateSsid(String ssid)
	{
		logger.warn("Updating most recent SSID: {}", ssid);
		// Throws if ssid is null. For an SSID other than the last protected one, the persisted
		// SSID is cleared, but the in-memory lastProtectedSsid stays until the next Wi-Fi change.
		this.currentSsid = ssid;
		if (!ssid.equals(lastProtectedSsid))
		{
			settings.setString(LAST_PROTECTED_WIFI_SSID, "");
		}
	}

	@Override
    public final void onWifiConnectionChanged(ConnectionTypeInfo connection)
	{
		// Does nothing while the network is inactive or once the quota latch is set.
		if (!isNetworkActive() || quotaReached)
		{
			return;
		}

		DataCompressionProxyForwardingConfig dcpConfig =
				dataCompressionProxyManager.getDcpConfig(connection, settings, dcpSettings);
		boolean enableWifiPrivacy = WifiPrivacyChecker.shouldEnable(
				dcpConfig,
				sessionTracker,
				sessionTracker.getState(),
				connection.isSecure(),
				settings.getBoolean(SWF_TEMPORARILY_DISABLED_FOR_SSID)
		);

		synchronized (lock)
		{
			// Broadcasts only on a transition. Enabling sends command 300 with the security type,
			// or OPEN for an insecure connection; disabling sends command 301.
			if (enableWifiPrivacy != wifiPrivacyEnabled)
			{
				wifiPrivacyEnabled = enableWifiPrivacy;
				if (wifiPrivacyEnabled)
				{
					logger.warn("Wifi privacy enabled, connection=" + connection);
					Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
							.putExtra("command", 300)
							.putExtra("string", connection.isSecure() ?
															connection.getSecurityType() :
															WifiSecurityType.OPEN.toString());
					sendBroadcast(intent);
				}
				else
				{
					logger.warn("Wifi privacy disabled, connection=" + connection +
									  " config=" + dcpConfig);
					sendPrivacyDisabledCommand();
				}
			}

			// Forgetting DCP accessibility makes the next onDcpAccessibilityChange count as a
			// change.
			dcpAccessible = null;

			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// With Wi-Fi on and an SSID other than the protected one, the session ends and
			// lastProtectedSsid is cleared, so the next secured session starts fresh.
			if (wifiManager.isWifiEnabled() && !currentSsid.equals(lastProtectedSsid)) {
				sessionActive = false;
				lastProtectedSsid = "";
			}
		}
	}

	@Override
	public final void onDcpAccessibilityChange(boolean accessible, Callback<String> callback)
	{
		// Ignored unless the proxy is started or starting and the quota latch is clear.
		if (!isProxyStarted() || quotaReached)
		{
			return;
		}

		logger.debug("DCP accessible={}", accessible);

		DataCompressionProxyForwardingConfig dcpConfig = dataCompressionProxyManager.getDcpConfig(connectionMonitor.getCurrentNetwork(), settings, dcpSettings);

		synchronized (lock)
		{
			if (dcpConfig.isEnableForwarding())
			{
				// Broadcasts fire only when accessibility differs from the last known value: 400
				// when DCP becomes accessible, 401 when it is lost and the config enables that
				// broadcast.
				if ((dcpAccessible == null || dcpAccessible != accessible))
				{
					logger.debug("dcpAccessible state change, accessible={}, isUseSSL={}",
								 accessible,
								 dcpConfig.isUseSSL());
					if (accessible)
					{
						Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 400);
						sendBroadcast(intent);
					}
					else if (MoboConfigInstance.get().getGlobal().isSendDcpDisableBroadcast())
					{
						Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 401);
						sendBroadcast(intent);
					}

					if (dcpConfig.isUseSSL() && accessible)
					{
						if (stateCallback != null)
						{
							ProxyState state = stateCallback.func(null);
							if (state == ProxyState.STARTED)
							{
								boolean lastProtectedSsidSet = lastProtectedSsid != null && currentSsid != null;
								boolean isSsidEqual = lastProtectedSsidSet && lastProtectedSsid.equals(currentSsid);
								long timeSinceSsidUse = (System.currentTimeMillis() - lastProtectedTime) / 1000;

								// A new session starts when the SSID differs or too much time has
								// passed; e.g. with lastProtectedTime 600 s ago and a 300 s
								// threshold, 600 > 300 opens a new session even on the same SSID.
								if (!isSsidEqual || (timeSinceSsidUse > MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession()))
								{
									logger.warn("onDcpAccessibilityChange - new Secured Session: new={} last={} secs={}", currentSsid, lastProtectedSsid, timeSinceSsidUse);
									if (callback != null)
									{
										callback.callback(currentSsid);
									}
									lastProtectedSsid = currentSsid;
									lastProtectedTime = System.currentTimeMillis();
									settings.setString(LAST_PROTECTED_WIFI_SSID, lastProtectedSsid);
									settings.setLong(LAST_PROTECTED_WIFI_TIME, lastProtectedTime);
								}
								// Set for both a new and a continued session.
								sessionActive = true;
							}
						}
						else
						{
							logger.error("getNetworkTrafficRedirectingState is null, cannot determine VPN state");
						}
					}
				}
			}

			boolean protect = dcpConfig.isEnableForwarding() && dcpConfig.isUseSSL();
			// Ends an active session whenever forwarding or SSL is off or DCP is unreachable. It
			// stamps the end time, so the elapsed-time test above measures from the session's end.
			if (!protect || !accessible)
			{
				if (sessionActive)
				{
					sessionActive = false;
					lastProtectedTime = System.currentTimeMillis();
					settings.setLong(LAST_PROTECTED_WIFI_TIME, lastProtectedTime);
					logger.warn("onDcpAccessibilityChange - ending " +
									"Secured Session: ssid={}",
								 currentSsid,
								 lastProtectedSsid);
				}
			}

			// Recorded and forwarded to the proxy server on every call that passes the guard,
			// whether or not it changed.
			dcpAccessible = accessible;
			proxyServer.setDcpAccessible(accessible);
		}
	}

	@Override
	public final void onMaxQuotaReached()
	{
		if (!isNetworkActive() || quotaReached)
		{
			return;
		}

		// Runs before quotaReached is set, so its own quota guard does not swallow it; it still
		// does nothing if the proxy is not started.
		onDcpAccessibilityChange(false, sessionTracker.getSsidCallback());

		logger.warn("Max quota reached!");

		synchronized (lock)
		{
			if (wifiPrivacyEnabled)
			{
				sendPrivacyDisabledCommand();
				wifiPrivacyEnabled = false;
			}
			// Latches the quota, so later Wi-Fi and DCP events are ignored until reset().
			quotaReached = true;
			dcpAccessible = null;
		}
	}

	@Override
	public final Boolean getDcpAccessible()
	{
		// Null means unknown, e.g. after a Wi-Fi change, reset or quota latch.
		return dcpAccessible;
	}

	@Override
	public final void clearDcpAccessible()
	{
		dcpAccessible = null;
	}

	@Override
	public final boolean isWifiPrivacyEnabled()
	{
		return wifiPrivacyEnabled;
	}

	@Override
	public void onCommand(Context appContext, int command, int value, String string)
	{
	}

	@Override
	public void onStateChanged(Context appContext, int networkState)
	{
		synchronized (lock)
		{
			this.networkState = networkState;
		}
	}

	private boolean isNetworkActive()
	{
		synchronized (lock)
		{
			return networkState == 4 ||
					networkState == 3;
		}
	}

	@Override
	public final void setProxyState(ProxyState state)
	{
		synchronized (lock)
		{
			proxyState = state;
		}
	}

	private boolean isProxyStarted()
	{
		synchronized (lock)
		{
			return proxyState == ProxyState.STARTED ||
					proxyState == ProxyState.STARTING;
		}
	}

	private void sendBroadcast(Intent intent)
	{
		BroadcastHelper.send(context, intent);
	}
}
