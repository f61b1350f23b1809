/*
 * Runs a VPN tunnel that routes device traffic, apart from excluded apps, into an in-process
 * packet pipeline, and manages that tunnel across create, start, pause, resume, revoke and
 * destroy. Android lifecycle callbacks go through a ServiceType picked from the licence state,
 * which calls back into the matching *Impl method. establish builds the interface with
 * VpnService.Builder, a dedicated reader thread feeds packets from the tunnel descriptor to a
 * PacketManager, and write sends replies back into it. Pause and establish requests pass through a
 * TunnelController, and most lifecycle work is queued on one shared single-thread executor, so
 * stops, pauses and resumes run in the order they were queued. Numeric commands arriving through
 * CommandListener drive enable, disable, pause, resume and restart, and the class hands out
 * protected sockets so the engine's own upstream connections bypass the tunnel.
 */
package com.velledex.cacheengine.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.blacklist.BlacklistRequest;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.cache.BandwidthEstimator;
import com.velledex.cache.CacheUsageStore;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.PrSender;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.EventListenerAdapter;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.ApplicationNameToUidResolver;
import com.velledex.cacheengine.PackageStateListener;
import com.velledex.cacheengine.RadioStateFormatter;
import com.velledex.cacheengine.app.datawhitelist.DataWhitelistUpdateActivity;
import com.velledex.cacheengine.manager.ActivationHandler;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.ConnectionChangeListener;
import com.velledex.cacheengine.manager.DcpLauncher;
import com.velledex.cacheengine.manager.LicenseChecker;
import com.velledex.cacheengine.manager.NetworkPathManager;
import com.velledex.cacheengine.manager.NetworkTrafficRedirectingStateChangeListener;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ProxyController;
import com.velledex.cacheengine.manager.ProxyServiceManager;
import com.velledex.cacheengine.manager.ResponseEventHandlerFactory;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.cacheengine.manager.TunnelController;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.vpn.service.ForegroundVpnService;
import com.velledex.cacheengine.vpn.service.ManagedVpnService;
import com.velledex.cacheengine.vpn.service.ServiceType;
import com.velledex.codec.hex.HexDump;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.ByteBufferPoolConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.connector.ConnectorConfig;
import com.velledex.connector.SocketProtector;
import com.velledex.connector.StaticConfigProvider;
import com.velledex.connector.TcpConnector;
import com.velledex.json.JsonParser;
import com.velledex.network.DnsForwarder;
import com.velledex.network.DnsReader;
import com.velledex.network.NetworkRouter;
import com.velledex.network.PacketManager;
import com.velledex.network.SharedSettingsHolder;
import com.velledex.network.SupportedAddressFamilies;
import com.velledex.network.UdpReader;
import com.velledex.network.UdpReaderPool;
import com.velledex.network.heartbeat.DnsHeartbeat;
import com.velledex.network.pcap.PcapSink;
import com.velledex.network.pcap.PcapWriter;
import com.velledex.packet.ip.IpPacket;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.packet.ip.TcpPacketHeader;
import com.velledex.proxy.blacklist.DomainBlacklistManager;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.proxy.request.AkamaiWebApiClient;
import com.velledex.proxyserver.BufferPool;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;
import com.velledex.proxyserver.DataCompressionProxyTestResults;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.NetworkServiceManager;
import com.velledex.proxyserver.ProcReader;
import com.velledex.proxyserver.ProxyBufferSizes;
import com.velledex.proxyserver.RawPacket;
import com.velledex.proxyserver.RequestManager;
import com.velledex.proxyserver.SecurePipe;
import com.velledex.resources.R;
import com.velledex.secure.io.AddressValidator;
import com.velledex.secure.io.NetworkProvider;
import com.velledex.secure.io.SecureSession;
import com.velledex.secure.io.SocketBinder;
import com.velledex.secure.io.resolver.SocketAddressFactory;
import com.velledex.settings.Callback;
import com.velledex.settings.ConnectionTypeHolder;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.DataListener;
import com.velledex.settings.DebugFlags;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ServerRegion;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.SystemEvents;
import com.velledex.settings.TextUtils2;
import com.velledex.settings.VpnState;
import com.velledex.settings.VpnStateListener;
import com.velledex.settings.WifiSecurityType;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.HttpUtils;
import com.velledex.util.IntentParser;
import com.velledex.util.NetworkUtils;
import com.velledex.util.NotificationTextProvider;
import com.velledex.util.OverlayNotifier;
import com.velledex.util.ServiceWaitLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class BaseVpnCacheService extends VpnService
		implements
			SharedPreferences.OnSharedPreferenceChangeListener,
			CommandListener,
			SocketProtector,
			Callback<MoboConfig>,
			NetworkRouter,
			NetworkServiceManager,
			Runnable
{
	/**
	 * Unique-local IPv6 address given to the tunnel with a /64 prefix when the network has a
	 * usable IPv6 address; getValidAddress also passes it to AddressValidator next to the IPv4
	 * tunnel address when judging interface addresses.
	 */
	public static final String VPN_ADDRESSv6 = "fd12:3456:789a:1::1";
	public static final String VPN_6TO4_ADDRESS = "2002:";
	/**
	 * The tunnel's own IPv4 address, added to the builder as a /32; the DNS heartbeat also uses it
	 * as its source address, on port 40053.
	 */
	public static final String VPN_ADDRESSv4 = "10.8.0.1";
	/**
	 * Fallback DNS server for the interface, used when the system reports no DNS servers at all or
	 * none of them is an IPv4 address; in the second case primaryDns is set to it as well.
	 */
	public static final String DEFAULT_DNS = "8.8.8.8";
	/**
	 * Request code of the PendingIntent that MoboForegroundServiceType.destroy schedules to start
	 * the service class again one second later.
	 */
	protected static final int RESTART_CODE = 1;
	public static final int SERVICE_START_TYPE = 1;

	protected static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(BaseVpnCacheService.class.getSimpleName());

	/**
	 * 2^30 bytes of total RAM; devices at or above it get large proxy buffers, a large MTU and a
	 * stored MTU of at least LARGEMEM_MTU_SIZE in initBuffers.
	 */
	private static final long LARGEMEM_RAM_MIN = 1073741824L;
	/**
	 * Lower bound written into the stored VPN_MTU preference on large-memory devices; the MTU
	 * actually used is still capped by ProxyBufferSizes.getMaxMtu().
	 */
	private static final int LARGEMEM_MTU_SIZE = 8192;
	private static final int LARGEMEM_PROXYBUFFER_SIZE = 16384;

	/**
	 * Shared by every instance of the service. submitExecutable creates it lazily and replaces it
	 * once it has been shut down, always as a single thread, so queued tasks run one at a time in
	 * submission order.
	 */
	private static ExecutorService taskExecutor;
	private static final Object executorLock = new Object();

	/**
	 * Counters of sockets opened and closed through this service; their difference is what
	 * getOpenSockets returns and what the 'Sockets open' debug lines print. incrementOpenSocket
	 * lets other code count sockets it opened itself.
	 */
	protected final AtomicInteger socketsOpened = new AtomicInteger();
	protected final AtomicInteger socketsClosed = new AtomicInteger();

	/**
	 * The established tunnel descriptor, null while paused. establish treats a non-null value as
	 * already resumed, and the queued stop task closes and clears it.
	 */
	protected ParcelFileDescriptor mInterface;
	protected ServiceType myServiceType;

	/**
	 * DNS entry skipped when the remaining system DNS servers are copied into the builder.
	 */
	protected final String DNS_IGNORE = "0.0.0.0";

	/**
	 * Per-network test and notification flags shared by establish and the connectivity callbacks;
	 * reset when the connection type changes, when the interface is closed and on command 515.
	 */
	private final ServiceState svcState = new ServiceState();

	@Inject
	protected ActivationHandler activationHandler;

	@Inject
	protected EventBus eventBus;

	@Inject
	protected TelephonyManager2 telephonyManager;

	@Inject
	protected FeatureManager featureManager;

	@Inject
	MitmBaseAction mITMState;

	@Inject
	protected NetworkInfo2 effectiveOptimizationLevel;

	@Inject
	protected PrHelper prHelper;

	@Inject
	protected ClientContext clientContext;

	@Inject
	protected CacheEngineContext cacheEngineContext;

	@Inject
	protected BandwidthEstimator connectionClassManager;

	@Inject
	protected com.velledex.cache.CacheUsageTracker cacheService;

	@Inject
	protected com.velledex.cache.manager.AccountManager accountManager;

	@Inject
	protected PauseListener clientController;

	@Inject
	protected JsonParser jsonParser;

	@Inject
	protected CaptivePortalState ssidPrefs;

	@Inject
	protected ProxyServiceManager proxyServiceManager;

	@Inject
	protected LicenseChecker broadcastReceiverFactory;

	@Inject
	protected ServiceManagerState serviceManagerState;

	@Inject
	protected ForegroundAppHandler proxyPlatform;

	@Inject
	protected ConnectionPolicy connectionDetailsManager;

	@Inject
	protected TrafficStatsRecorder statHandler;

	@Inject
	protected ResponseEventHandlerFactory responseEventHandlerFactory;

	@Inject
	protected DataCompressionProxyManager dcpManager;

	@Inject
	protected DcpLauncher dcpLauncher;

	@Inject
	protected DataCompressionProxyNotificationState dcpNotificationState;

	@Inject
	protected DataCompressionProxyTestResults dcpTestResults;

	@Inject
	protected DomainBlacklist domainBlacklist;

	@Inject
	protected NetworkMonitor pathManager;

	/**
	 * Created in onCreateImpl with a uid resolver backed by the PackageManager rather than
	 * injected, so it is null before then.
	 */
	protected DomainBlacklistManager domainBlacklistManager;

	@Inject
	protected DataListener gpsLocation;

	@Inject
	protected SettingsStore moboSharedPrefs;

	@Inject
	protected PlatformRestrictions platformRestrictions;

	@Inject
	protected DataUsageDataSourceFactory dataUsageFactory;

	@Inject
	protected ServiceWaitLock startServiceWaitLock;

	/**
	 * requestManager is built in onCreateImpl; pManager is built by startThread and stopped and
	 * cleared by the queued stop task, and the reader loop and DNS heartbeat only hand it packets
	 * under packetManagerLock.
	 */
	protected RequestManager requestManager;
	protected PacketManager pManager;

	@Inject
	protected CacheUsageStore bitrateManager;

	@Inject
	protected CacheManager uiHelper;

	@Inject
	protected ProcReader procReader;

	protected CacheStateReceiver stateReceiver;
	protected CacheStateReceiver dcpStateReceiver;
	protected PhoneStateListener phoneListener = null;

	/**
	 * Local lifecycle value, mirrored into ServiceManagerState: set to 1 at create and after a
	 * stop that follows an established tunnel, 2 while stopping, 3 while initVpn runs and 4 once
	 * establish succeeds; onStateChanged can overwrite it with any value.
	 */
	protected int state = 1;

	/**
	 * Last data activity direction from the phone listener, -1 until the first report; compared
	 * with DATA_ACTIVITY_DORMANT to detect entering and leaving dormancy.
	 */
	protected int dataDirection = -1;
	/**
	 * 5 until the first connected data state is seen; onPSLDataConnectionStateChanged then stores
	 * each connected state it receives.
	 */
	protected volatile int connectionState = 5;
	/**
	 * Preferred connection type recorded at establish; a later difference clears safeDnsReady in
	 * onConnectionChange and can clear DNS_EXPLICIT in establish.
	 */
	protected ConnectionType currentConnectionType = null;

	protected boolean wifiPrivacyNotificationShown = false;
	private BroadcastReceiver installReceiver;
	private BroadcastReceiver dozeReceiver;
	private VpnMITMBroadcastReceiver mITMBroadcastReceiver;
	private IntentFilter dozeFilter;
	/**
	 * Hidden TrafficStats method looked up by reflection in onCreateImpl; it stays null when the
	 * platform does not have it.
	 */
	protected Method setThreadStatsUid;
	/**
	 * TCP connector created and started in startImpl; establish refuses to build a tunnel while it
	 * is null.
	 */
	protected TcpConnector scheduler = null;

	IntentParser foregrounder;
	EventListenerAdapter listenerAdapter;
	ConnectionChangeListener connectionChangeListener;
	protected TunnelController tunnelStateController;
	private NetworkTrafficRedirectingStateChangeListener networkTrafficRedirectingStateChangeListener;
	private NetworkPathManager.NetworkInfoListener networkInfoListener;
	private SupportedAddressFamilies supportedAddressFamilies;
	/**
	 * Installed by initSafeDns only when the web API is enabled in config; submitSafeDnsUpdate
	 * queues nothing while it is null.
	 */
	private HandlerFilter<Void, Boolean> makeSafeDnsReadyFn;

	private BroadcastReceiver screenReceiver;
	private IntentFilter screenFilter;
	/**
	 * Held while the reader loop or the DNS heartbeat hands a packet to pManager and while the
	 * stop task stops and clears it, so those two paths do not process a packet on a manager being
	 * torn down.
	 */
	private final Object packetManagerLock = new Object();

	/**
	 * Secure sessions parked by recycle, keyed by their socket channel; getSession looks them up
	 * and close removes the entry when that channel is closed.
	 */
	private final ConcurrentHashMap<SocketChannel, SecureSession> dcpSessions = new ConcurrentHashMap<SocketChannel, SecureSession>();

	/**
	 * True while the reader thread should keep reading; startThread sets it and the queued stop
	 * task clears it, which ends the reader loop at its next check.
	 */
	private volatile boolean isRunning = false;

	/**
	 * Flipped each time command 255 arrives and logged with its new value.
	 */
	private volatile boolean isShutdownSleep = false;
	/**
	 * Set by restart so that the foreground service type's destroy schedules a new start even when
	 * shouldKeepRunning is false; destroy clears it again.
	 */
	volatile boolean restartCalled;

	/**
	 * Pool of packet buffers sized to the MTU; initBuffers rebuilds it when it is missing or the
	 * MTU has changed.
	 */
	private BufferPool bufferPool;
	private ActivityManager activityManager;
	private ActivityManager.MemoryInfo memoryInfo;

	/**
	 * Messenger for the bound proxy manager service, set when the connection comes up and cleared
	 * when it drops.
	 */
	private Messenger proxyManagerService = null;

	/**
	 * Reused two-slot array for writing header and payload in one gathering write; outBuffersLock
	 * guards it so concurrent writes do not overwrite each other's entries.
	 */
	private ByteBuffer[] outBuffers = new ByteBuffer[2];
	private FileChannel channelIn;
	private FileChannel channelOut;
	/**
	 * Tunnel descriptor taken at establish: the reader thread opens its streams on the
	 * FileDescriptor and polls the integer form through isReadable.
	 */
	private FileDescriptor fileDescriptor;
	private int fileDescriptorInt;
	/**
	 * Count of 'Invalid argument' write failures, shared by all instances; a successful
	 * header-plus-payload write resets it and more than 20 triggers restart.
	 */
	private static int writeErrors;

	private final Object outBuffersLock = new Object();

	/**
	 * Whether bindService succeeded for the proxy manager; startAndBindService uses it to avoid
	 * binding twice and onDestroyImpl to decide whether to unbind.
	 */
	private boolean bound = false;

	/**
	 * Cleared by teardown when a pause asks to resume and set again by the queued resume task once
	 * connectivity returns or the delay runs out; establish returns early while it is false.
	 */
	private final AtomicBoolean resumeAllowed = new AtomicBoolean(true);
	/**
	 * Set by pause code 511 to leave IPv6 out of the next establish only; establish clears it
	 * after building the interface.
	 */
	private boolean overrideIpv6Disabled = false;

	/**
	 * When true, the capture methods write packets to the pcap file; read at create and updated
	 * when the TRACE_PACKETS preference changes.
	 */
	private boolean tracePackets = false;
	private final PcapSink pcapFileManager = new PcapWriter();

	private static final String PCAP_FILENAME = "packets.pcap";

	/**
	 * When the proxy manager connection drops, it clears the messenger and bound flag and
	 * immediately starts and binds the service again.
	 */
	private ServiceConnection proxymanagerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LOGGER.warn("onServiceConnected");
			proxyManagerService = new Messenger(service);
			// The proxy heartbeat starts only once the messenger is available.
			proxyServiceManager.startHeartbeat();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			LOGGER.warn("onServiceDisconnected");
			proxyManagerService = null;
			bound = false;
			startAndBindService();
		}
	};

	/**
	 * Three-valued safe DNS readiness: null means unknown and allows a new registration, TRUE
	 * follows a successful registration, FALSE follows a failure or pause code 514. isSafeDnsReady
	 * throws while it is null.
	 */
	private Boolean safeDnsReady = null;
	private int makeSafeAttempts = 0;
	/**
	 * makeSafeAttempts counts registration failures since the last success; retries are no longer
	 * queued once it reaches 60.
	 */
	private final int MAX_MAKESAFE_ATTEMPTS = 60;
	/**
	 * Starts from the configured VPN MTU; initBuffers replaces it with the stored preference
	 * capped by ProxyBufferSizes.getMaxMtu().
	 */
	private int mtu = MoboConfigInstance.get().getGlobal().getVpn().getMtu();

	/**
	 * Numbers the reader threads so each gets a distinct name: VpnServer-0, VpnServer-1 and so on.
	 */
	private final static AtomicInteger COUNT = new AtomicInteger();

	/**
	 * Starts the proxy manager and returns the same intent so startAndBindService can bind with
	 * it.
	 */
	private Intent startProxyManagerService()
	{
		Intent svc = new Intent(this, getProxyManagerClass());
		startService(svc);
		return svc;
	}

	private void stopProxyManagerService()
	{
		stopService(new Intent(this, getProxyManagerClass()));
	}

	private Class<?> getProxyManagerClass()
	{
		return ProxyManager.class;
	}

	protected abstract boolean isStartActivity();

	/**
	 * Builds the list of packages kept out of the tunnel: configured entries first, then
	 * automatically discovered ones not already present. With Wi-Fi load balancing on and debug
	 * enabled, configured entries containing 'speedtest' stay in the tunnel. Example: config [a,
	 * speedtest.x], load balancing and debug on, discovered {a, b} gives [a, b]. The result is
	 * never null, only possibly empty.
	 */
	protected List<String> getExcludedAppsVpn()
	{
		List<String> excludedApps = new ArrayList<String>();

		String[] excludedAppsVPNArray = null;

		if (MoboConfigInstance.get().getGlobal().getExcludedAppsVpn() != null)
		{
			excludedAppsVPNArray = MoboConfigInstance.get().getGlobal().getExcludedAppsVpn().values().toArray(new String[] {});
		}
		// With load balancing off every configured entry is excluded; with it on each entry is
		// checked for the debug speedtest rule.
		if ((excludedAppsVPNArray != null) && (excludedAppsVPNArray.length > 0))
		{
			boolean isWifiLoadBal = moboSharedPrefs.getBoolean(PreferenceKey.WIFI_LOADBAL_ENABLED);
			if (!isWifiLoadBal)
			{
				excludedApps.addAll(Arrays.asList(excludedAppsVPNArray));
			} else
			{
				for (String app : excludedAppsVPNArray)
				{
					if (moboSharedPrefs.isDebugEnabled() && isWifiLoadBal && app.contains("speedtest"))
					{
						LOGGER.debug("Not excluding for test: {}", app);
					} else
					{
						excludedApps.add(app);
					}
				}
			}
		}

		// add to list discovered automatically
		Set<String> excludedAppSet = moboSharedPrefs.getStringSet(PreferenceKey.AUTO_EXCLUDED_APPS);
		// Discovered entries already in the list are not added again.
		if (excludedAppSet != null)
		{
			for (String e : excludedAppSet)
			{
				if (!excludedApps.contains(e))
				{
					excludedApps.add(e);
				}
			}
		}

		return excludedApps;
	}

	public void setForegrounded(boolean isForegrounded)
	{
		serviceManagerState.setForegroundService(isForegrounded);
	}

	/**
	 * Builder-level exclusions need API 21; below that, handleIncompatibleForegroundApps pauses
	 * instead when an excluded app comes to the foreground.
	 */
	protected boolean isExcludedAppsVpnEnforced()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Called when a package is installed; if it matches an excluded entry, ignoring case, the
	 * tunnel is paused with resume so the next establish applies the exclusion to the new package.
	 */
	protected void handleExcludedAppInstalled(String appid)
	{
		List<String> excluded = getExcludedAppsVpn();
		if (excluded != null)
		{
			for (String e : excluded)
			{
				if (e.equalsIgnoreCase(appid))
				{
					LOGGER.debug("VPN excluded app installed, restarting VPN: " + appid);
					pause(true);
				}
			}
		}
	}

	/**
	 * Reconfigures domain blacklisting from preferences, config and the injected list. An
	 * UnknownHostException is logged and not rethrown, so the config, preference and package
	 * callbacks that call this carry on.
	 */
	private void refreshDomainBlacklistConfiguration(MoboConfig config, DomainBlacklist blacklist)
	{
		// Load domain blacklist configuration
		try
		{
			domainBlacklistManager.configure(moboSharedPrefs, config, blacklist);
		} catch (UnknownHostException ex)
		{
			LOGGER.error("Error configuring Domain Blacklisting", ex);
		}
	}

	/**
	 * Connects the generic TunnelController to this service: establish requests run establish,
	 * teardown requests run teardown with the pause's resume flag and reason, and the filter
	 * answers true only in state 4 with bonding enabled and isBondingIdle true.
	 */
	final class TunnelStateController extends TunnelController
	{
		TunnelStateController()
		{
			super(LOGGER, new TunnelController.EstablishHandler()
			{
				@Override
				public void onEstablish()
				{
					BaseVpnCacheService.this.establish();
				}
			}, new TunnelController.TeardownHandler()
			{
				@Override
				public void onTeardown(TunnelController.TeardownHandler.Event event)
				{
					// Teardown events that are not PauseEvents fail DebugFlags.verify and are
					// otherwise ignored.
					boolean isPause = event instanceof PauseEvent;
					DebugFlags.verify(isPause);
					if (isPause)
					{
						PauseEvent pe = (PauseEvent) event;
						BaseVpnCacheService.this.teardown(pe.resume, pe.reason);
					}
				}
			}, new HandlerFilter()
			{
				GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();

				// True when the packet manager's idle time is below the configured bonding pause
				// threshold, for example 2000 ms idle against a 5000 ms threshold; false when
				// there is no packet manager or its idle time is unavailable.
				private boolean isBondingIdle()
				{
					long millis;
					long threshold;
					try
					{
						if (BaseVpnCacheService.this.pManager == null)
							return false;
						millis = BaseVpnCacheService.this.pManager.getIdleMillis();
						threshold = vpnConfig.getBondingPauseNetworkIdleMS();
					} catch (AgentNotFoundException ex)
					{
						return false;
					}

					return millis < threshold;
				}

				@Override
				public Object func(Object param)
				{
					return BaseVpnCacheService.this.state == 4 && BaseVpnCacheService.this.pathManager.isBondingEnabled() && isBondingIdle();
				}
			});
		}
	}

	/**
	 * Carries the resume flag and reason from pauseImpl to teardown; the third argument, forceAll,
	 * is passed to the base event as its value.
	 */
	static final class PauseEvent extends TunnelController.TeardownHandler.Event
	{
		public PauseEvent(boolean resume, String reason, boolean value)
		{
			super(value);
			this.resume = resume;
			this.reason = reason;
		}

		final boolean resume;
		final String reason;
	}

	/**
	 * Final so creation always goes through the service type. The notification text builder is
	 * installed first, then the initial foreground flag is read; injection must come before
	 * setForegrounded and getMyServiceType, which use injected fields. The chosen type's create
	 * then calls back into onCreateImpl.
	 */
	@Override
	public final void onCreate()
	{
		super.onCreate();
		final NotificationTextBuilder textBuilder = new NotificationTextBuilder(this.getApplicationContext());
		NotificationTextProvider.setTextBuilder(new HandlerFilter()
		{

			@Override
			public Object func(Object param)
			{
				String message = (String) param;
				return textBuilder.buildNotificationText(message);
			}
		});

		foregrounder = new IntentParser(this);
		boolean foreground = foregrounder.handleStartIntent(null);

		((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(this.getApplicationContext()).getComponent()).inject(this);
		setForegrounded(foreground);

		myServiceType = getMyServiceType();
		myServiceType.create();
	}

	protected abstract Callback<MoboConfig> getSimpleCallbackAPI();

	/**
	 * Picks the lifecycle strategy: no licence needed or an active licence gives the foreground
	 * type, a verified but inactive licence gives ForegroundVpnService, and no verification date
	 * yet gives ManagedVpnService. pause and onRevoke call this again, so a licence change takes
	 * effect at the next of those calls.
	 */
	protected ServiceType getMyServiceType()
	{
		if (isAllowedToRunForeground())
		{
			LOGGER.warn("Service type: licensed");
			return getMoboForegroundServiceType();
		} else if (isLicenseStatusInitialized())
		{
			LOGGER.warn("Service type: unlicensed");
			return getBackgroundServiceType();
		} else
		{
			LOGGER.warn("Service type: unlicensed, uninitialized");
			return getUninitializedServiceType();
		}
	}

	protected ServiceType getUninitializedServiceType()
	{
		return new ManagedVpnService(this, serviceManagerState);
	}

	protected ServiceType getBackgroundServiceType()
	{
		return new ForegroundVpnService(foregrounder, this, getApplicationContext(), serviceManagerState);
	}

	protected ServiceType getMoboForegroundServiceType()
	{
		return new MoboForegroundServiceType(this);
	}

	/**
	 * A stored verification date of 0 means the licence has not been checked yet.
	 */
	protected boolean isLicenseStatusInitialized()
	{
		return moboSharedPrefs.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE) != 0;
	}

	/**
	 * True when the platform needs no licence or the stored licence flag is set.
	 */
	protected boolean isAllowedToRunForeground()
	{
		return !platformRestrictions.requiresLicense() || moboSharedPrefs.getBoolean(PreferenceKey.LICENSE_ACTIVE);
	}

	/**
	 * Does the real creation work under the chosen service type: wakes threads waiting for the
	 * start, registers receivers, builds the blacklist manager, request manager and phone
	 * listener, and sets state 1. If the service is enabled and the subclass's has-VPN flag is
	 * set, initVpn is queued right away. Pcap tracing, the shared settings, the tunnel controller
	 * and the redirect-state listener are set up after that.
	 */
	protected void onCreateImpl()
	{
		// wake up anyone waiting for the service to start
		ServiceWaitLock startServiceWaitLock = this.startServiceWaitLock;
		// started is set under the lock before notify, so a waiter that checks the flag before
		// waiting or after waking sees it.
		synchronized (startServiceWaitLock.lock)
		{
			startServiceWaitLock.started = true;
			startServiceWaitLock.lock.notify();
		}
		CacheUtilities.registerForServiceManagerActions(featureManager, this, broadcastReceiverFactory.getServiceManagerReceiver(), LOGGER, "Registered ServiceManager for Connectivity and AP BroadCast");
		if (CacheUtilities.registerForConnectivityAction(this, broadcastReceiverFactory.getConnectivityReceiver()))
		{
			LOGGER.warn("Registered for connectivity changes");
		} else
		{
			LOGGER.error("Failed to register for connectivity changes");
		}

		listenerAdapter = new EventListenerAdapter(this);

		// Falls back to 'unknown' when the package info cannot be read; the version is only
		// logged.
		String version;
		try
		{
			PackageInfo manager = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = manager.versionName;
		} catch (PackageManager.NameNotFoundException ex)
		{
			LOGGER.error("Getting the CacheFront version", ex);
			version = "unknown";
		}

		LOGGER.warn("Created (v" + version + "), buildVer=" + Build.VERSION.SDK_INT);

		stateReceiver = new CacheStateReceiver(this);
		// Second state receiver whose commands go to the DCP notification state as its
		// CommandListener instead of to this service.
		dcpStateReceiver = new CacheStateReceiver((CommandListener) dcpNotificationState);
		PackageManager packageManager = this.getApplicationContext().getPackageManager();
		domainBlacklistManager = new DomainBlacklistManager(new ApplicationNameToUidResolver(packageManager));
		// The blacklist is configured before the request manager and tunnel exist, so the first
		// establish already sees it.
		refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);

		requestManager = new RequestManager(this, statHandler, proxyPlatform, ssidPrefs, effectiveOptimizationLevel, pathManager, responseEventHandlerFactory, clientContext, dcpLauncher, mITMState, uiHelper, cacheService, accountManager, connectionClassManager);
		// Forwards data activity and data connection changes to the onPSL methods and signal
		// levels to the path manager; startImpl registers it and the queued stop task unregisters
		// it after an established session.
		phoneListener = new PhoneStateListener()
		{
			@Override
			public void onDataActivity(int direction)
			{
				onPSLDataActivity(direction);
				super.onDataActivity(direction);
			}

			@Override
			public void onDataConnectionStateChanged(int state, int networkType)
			{
				onPSLDataConnectionStateChanged(state, networkType);
				super.onDataConnectionStateChanged(state, networkType);
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength)
			{
				try
				{
					pathManager.updateSignalStrength(NetworkUtils.getSignalLevel(signalStrength));
				} catch (AgentNotFoundException ex)
				{
					// ignored
				}
			}
		};

		// Package adds, removes and uid changes refresh the blacklist, whose manager maps app
		// names to uids; installs also check the exclusion list, and uid changes drop cached data
		// for that uid in procReader.
		installReceiver = new PackageStateListener(eventBus)
		{
			@Override
			public void onPackageInstalled(String appid)
			{
				refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
				handleExcludedAppInstalled(appid);
			}

			@Override
			public void onUidChanged(int uid)
			{
				refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
				procReader.invalidateUid(uid);
			}
		};
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addDataScheme("package");
		// Receiver for the man-in-the-middle detection broadcast registered just below.
		mITMBroadcastReceiver = new VpnMITMBroadcastReceiver();
		IntentFilter mitmFilter = new IntentFilter();
		mitmFilter.addAction("com.mobolize.mitm.MITM_Detected");
		registerReceiver(installReceiver, packageFilter);
		registerReceiver(stateReceiver, stateReceiver.filter);
		registerReceiver(dcpStateReceiver, dcpStateReceiver.filter);
		registerReceiver(mITMBroadcastReceiver, mitmFilter);

		// The local state takes whatever setState returns.
		state = serviceManagerState.setState(1);

		eventBus.register(listenerAdapter);

		// Resets svcState whenever the reported connection type differs from the last one seen, so
		// test and notification flags from the previous network do not carry over.
		connectionChangeListener = new ConnectionChangeListener()
		{
			@Override
			public void onConnectionTypeChanged(ConnectionTypeHolder connectionTypeHolder)
			{
				ServiceState state = svcState;
				ConnectionType newConnectionType = connectionTypeHolder.getConnectionType();

				ServiceState.LOGGER.error("SvcState: connectionType now " + newConnectionType);
				if (newConnectionType != state.connectionType)
				{
					ServiceState.LOGGER.warn("SvcState: connectionType changed, resetting network testing state");
					state.reset();
				}
				state.connectionType = newConnectionType;
			}
		};

		eventBus.register(connectionChangeListener);

		// A failed lookup only prints the stack trace; setThreadStatsUid then stays null.
		try
		{
			setThreadStatsUid = TrafficStats.class.getDeclaredMethod("setThreadStatsUid", Integer.TYPE);
			setThreadStatsUid.setAccessible(true);
		} catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}

		// Auto-reinitialises only when both the enable flag and the subclass's has-VPN flag are
		// set; onRevokeImpl and a failed establish clear the latter.
		boolean hasVpn = moboSharedPrefs.getBoolean(getPrefHasVpn());

		if (moboSharedPrefs.getBoolean(PreferenceKey.ENABLED) && hasVpn)
		{
			LOGGER.warn("Auto reinitialize");
			initVpn();
		}

		ServiceInitializer.initialize();

		dumpInstalledPackages();

		// A pcap open failure is only logged, and tracing stays on.
		tracePackets = moboSharedPrefs.getBoolean(PreferenceKey.TRACE_PACKETS);
		if (tracePackets)
		{
			try
			{
				pcapFileManager.open(makePcapFile());
			} catch (IOException ex)
			{
				LOGGER.error("Error creating pcap file");
			}
		}

		// Publishes this service as the shared settings that the safe DNS registration reads back
		// through SharedSettingsHolder; onDestroyImpl clears it.
		SharedSettingsHolder.setSettings(this);

		// From here on, pauses and establishes go through this controller; pauseImpl and resume
		// use it.
		tunnelStateController = new TunnelStateController();
		eventBus.register(tunnelStateController);

		// Refreshes the foreground notification whenever the VPN state changes.
		networkTrafficRedirectingStateChangeListener = new NetworkTrafficRedirectingStateChangeListener(new VpnStateListener()
		{
			@Override
			public void onStateChanged(VpnState state)
			{
				foregrounder.updateNotification(getApplicationContext());
			}
		});

		eventBus.register(networkTrafficRedirectingStateChangeListener);
	}

	/**
	 * Listens for doze, power-save and whitelist changes; API 23 only, and startImpl calls it only
	 * while dozeReceiver is null, so it is registered once.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void registerPowerManagerReceiver()
	{
		// power manager listener
		dozeFilter = new IntentFilter();
		dozeFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		dozeFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		dozeFilter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");

		dozeReceiver = CacheUtilities.makePowerManagerReceiver(LOGGER);

		registerReceiver(dozeReceiver, dozeFilter);
	}

	private File makePcapFile()
	{
		return new File(AppDirectories.USER_DIR + "logs", PCAP_FILENAME);
	}

	/**
	 * Logs every installed package name when diagnostics ask for it; a null package list is
	 * skipped.
	 */
	private void dumpInstalledPackages()
	{
		if (MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogInstalledPackages())
		{
			List<PackageInfo> pkgList = getPackageManager().getInstalledPackages(0);
			if (pkgList != null)
			{
				for (PackageInfo info : pkgList)
				{
					LOGGER.warn("Installed package: {}", info.packageName);
				}
			}
		}
	}

	/**
	 * Final; the service type's destroy runs onDestroyImpl and, for the licensed type, may
	 * schedule a restart.
	 */
	@Override
	public final void onDestroy()
	{
		myServiceType.destroy();
	}

	/**
	 * Stops the engine, unregisters every receiver and listener registered at create or start,
	 * unbinds and stops the proxy manager and hides the overlays; super.onDestroy runs in the
	 * middle of this cleanup. On API 26 and later, a destroy not preceded by stopOnly or
	 * onRevokeImpl is treated as an external stop and handed to the background execution limit
	 * handling.
	 */
	protected void onDestroyImpl()
	{
		LOGGER.warn("Destroy, self stopped: {}", Boolean.valueOf(selfStopped));

		// stop only queues its shutdown task, so the receivers below may be removed while that
		// task is still running.
		stop();

		if (stateReceiver != null)
		{
			CacheUtilities.safeUnregisterReceiver(this, stateReceiver);
		}

		if (dcpStateReceiver != null)
		{
			CacheUtilities.safeUnregisterReceiver(this, dcpStateReceiver);
		}

		if (screenReceiver != null)
		{
			CacheUtilities.safeUnregisterReceiver(this, screenReceiver);
		}

		if (installReceiver != null)
		{
			CacheUtilities.safeUnregisterReceiver(this, installReceiver);
		}

		if (dozeReceiver != null)
		{
			CacheUtilities.safeUnregisterReceiver(this, dozeReceiver);
		}

		if (mITMBroadcastReceiver != null)
		{
			CacheUtilities.safeUnregisterReceiver(this, mITMBroadcastReceiver);
		}

		// The factory's receivers were registered in onCreateImpl and are removed here when
		// present.
		if (broadcastReceiverFactory.getServiceManagerReceiver() != null)
		{
			LOGGER.warn("Unregistered ServiceManager");
			CacheUtilities.safeUnregisterReceiver(this, broadcastReceiverFactory.getServiceManagerReceiver());
		}

		if (broadcastReceiverFactory.getConnectivityReceiver() != null)
		{
			LOGGER.warn("Unregistered SoftwareUpdateManager");
			CacheUtilities.safeUnregisterReceiver(this, broadcastReceiverFactory.getConnectivityReceiver());
		}

		eventBus.unregister(tunnelStateController);
		eventBus.unregister(networkTrafficRedirectingStateChangeListener);
		tunnelStateController = null;

		super.onDestroy();

		if (bound)
		{
			this.unbindService(proxymanagerServiceConnection);
			bound = false;
		}
		stopProxyManagerService();

		manageOverlays(false);
		if (listenerAdapter != null)
		{
			eventBus.unregister(listenerAdapter);
			listenerAdapter = null;
		}

		eventBus.unregister(connectionChangeListener);

		// selfStopped is set only by stopOnly and onRevokeImpl, so any other destroy counts as
		// external here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !selfStopped)
		{
			LOGGER.warn("Stopped externally, background execution limits detected");
			CacheUtilities.handleBackgroundExecutionLimits(platformRestrictions, getApplicationContext(), clientContext);
		}

		SharedSettingsHolder.setSettings(null);
	}

	/**
	 * True once this code stopped the service itself or the VPN was revoked; read by
	 * onDestroyImpl.
	 */
	protected boolean selfStopped = false;

	/**
	 * Re-picks the service type before revoking so the current licence state decides whether the
	 * service stops.
	 */
	@Override
	public final void onRevoke()
	{
		myServiceType = getMyServiceType();
		myServiceType.revoke();
	}

	/**
	 * Clears the static connector config and the has-VPN flag so onCreateImpl will not
	 * auto-reinitialise. On Wi-Fi it marks the current SSID as not optimised and, for secure
	 * networks, records it as secured at the current level. It then broadcasts the revocation and
	 * marks the stop as self-initiated before the platform's onRevoke runs.
	 */
	protected void onRevokeImpl()
	{
		LOGGER.warn("onRevoke");

		StaticConfigProvider.setConfig(null);

		moboSharedPrefs.putBoolean(getPrefHasVpn(), false);

		ConnectionTypeInfo info = cacheEngineContext.getCurrentNetwork();
		if (info.getConnectionType().toString().equalsIgnoreCase(ConnectionType.WIFI.toString()))
		{
			String ssid = ssidPrefs.getSsid();
			ssidPrefs.setOptimized(ssid, info.getSubType(), false);
			if (info.isSecure())
			{
				ssidPrefs.setSecured(ssid, true, ssidPrefs.getSecurityLevel());
			}
		}

		notifyVpnRevoked();

		selfStopped = true;

		super.onRevoke();
	}

	protected void notifyVpnRevoked()
	{
		broadcast(new Intent("com.velledex.cacheengine.VPN_REVOKED"));
	}

	/**
	 * Returns whatever the service type returns; both types in this class return START_STICKY.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		return myServiceType.startCommand(intent, flags, startId);
	}

	/**
	 * Returns true only when the ENABLED preference is set, after re-applying the state and
	 * enabling the VPN; false lets the service type decide whether to stop.
	 */
	protected boolean onStartCommandImpl(Intent intent, int flags, int startId)
	{
		LOGGER.warn("onStartCommand");

		boolean foreground = foregrounder.handleStartIntent(intent);
		setForegrounded(foreground);

		boolean startSticky = false;
		if (!moboSharedPrefs.getBoolean(PreferenceKey.ENABLED))
		{
			LOGGER.error("onStartCommand, not enabled, not starting");
		} else
		{
			serviceManagerState.setState(state);
			doVpnEnable();
			startSticky = true;
		}
		return startSticky;
	}

	/**
	 * Starts the proxy manager every time but binds only while not already bound; establish calls
	 * this after each successful establish and the disconnect callback calls it again.
	 */
	private void startAndBindService()
	{
		Intent i = startProxyManagerService();

		if (!bound)
		{
			LOGGER.warn("binding to service");
			bound = bindService(i, proxymanagerServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Does nothing when the subclass wants an activity started instead; otherwise queues initVpn.
	 */
	private void init()
	{
		if (isStartActivity())
		{
			return;
		}

		LOGGER.warn("Initialize");
		initVpn();
	}

	/**
	 * On the executor: sets state 3, then starts the engine only if beforeInitCacheEngine allows
	 * it, the MMC client is not disabled and the pause listener accepts the config update with
	 * this service's callback. An exception is logged and leaves state at 3.
	 */
	private void initVpn()
	{
		submitExecutable(new Runnable()
		{
			@Override
			public void run()
			{
				state = serviceManagerState.setState(3);

				try
				{
					if (beforeInitCacheEngine())
					{
						if (!moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED))
						{
							if (clientController.handleConfigUpdate(statHandler, getSimpleCallbackAPI()))
							{
								start();
							}
						}
					}
				} catch (Exception ex)
				{
					LOGGER.error("Error in initVpn thread", ex);
				}
			}
		});
	}

	protected boolean beforeInitCacheEngine()
	{
		return true;
	}

	/**
	 * Delegates to the service type, whose start runs startImpl in both types shown here.
	 */
	final protected void start()
	{
		myServiceType.start();
	}

	protected abstract void handleState();

	/**
	 * Starts the request manager, subscribes to phone state, records the current connection and
	 * resets safe DNS. The TCP connector must be created and started before resume is queued,
	 * because establish refuses to build a tunnel while scheduler is null. The screen receiver is
	 * then registered with the current screen state, and on API 23 and later the power manager
	 * receiver once.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void startImpl()
	{
		LOGGER.warn("Start");

		requestManager.start();

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_ACTIVITY
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			// Seeds the connection context from the active connection type and current radio
			// state, before any phone callback has arrived.
			cacheEngineContext.updateConnection(NetworkUtils.getActiveConnectionType(this), RadioStateFormatter.getNetworkSubType(telephonyManager.getDataState(), telephonyManager.getNetworkType()), null, moboSharedPrefs,
					effectiveOptimizationLevel);
		}
		initSafeDns();

		ConnectorConfig connectorConfig = new ConnectorConfig(ProxyController.LOCAL_ADDRESS, MoboConfigInstance.get().getGlobal().getProxyPort(), requestManager);
		scheduler = new TcpConnector(connectorConfig);
		scheduler.start(domainBlacklistManager, proxyPlatform, this);
		resume();
		screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		screenReceiver = new ScreenReceiver(getApplicationContext(), pm.isScreenOn());
		registerReceiver(screenReceiver, screenFilter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (dozeReceiver == null)
			{
				registerPowerManagerReceiver();
			}
		}
	}

	/**
	 * Tells the pause listener of an error, then returns at once if the shared state is already 1.
	 * Otherwise it sets state 2 and queues the shutdown: a pause without resume and connector
	 * shutdown, then, only if the previous state was 4, phone listener removal, clearing the
	 * whitelist-shown flag and state 1; otherwise state stays 2. Every queued shutdown unregisters
	 * the config callback.
	 */
	protected void stop()
	{
		LOGGER.warn("Stop");
		clientController.onError();
		if (serviceManagerState.getState() == 1)
		{
			return;
		}

		// Captures whether the tunnel had been established before state is overwritten with 2.
		final int prevState = state;
		state = serviceManagerState.setState(2);

		submitExecutable(new Runnable()
		{
			@Override
			public void run()
			{
				LOGGER.warn("Async stop");
				pause(false);

				// Shutdown the scheduler
				if (scheduler != null)
				{
					scheduler.shutdown();
				}

				if (prevState == 4)
				{
					LOGGER.warn("Service stopped after started.");

					clientController.onRefresh();

					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					if (tm != null)
					{
						tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
					}

					moboSharedPrefs.putBoolean(PreferenceKey.WHITELIST_SHOWN, false);

					state = serviceManagerState.setState(1);
				}

				MoboConfigInstance.unregister(getSimpleCallbackAPI());
			}
		});
	}

	// stop and eliminate the local service
	protected void stopMe()
	{
		// stop only queues its work, so stopSelf in stopOnly can run before the queued shutdown
		// has finished.
		stop();
		stopOnly();
	}

	protected void stopOnly()
	{
		selfStopped = true;
		stopSelf();
	}

	@Override
	public void restart(String message, long delay, boolean fast)
	{
		restart(message);
	}

	/**
	 * Logs handler and secure pipe counts, stores the message as the unexpected shutdown reason
	 * and sets restartCalled before stopping, so the licensed type's destroy schedules a fresh
	 * start one second later.
	 */
	@Override
	public void restart(String message)
	{
		LOGGER.warn("Restarting: " + message + "\ntcphandlers active " + (pManager == null ? -1 : pManager.getHandlerCount()) + " recycled " + (pManager == null ? -1 : pManager.getIdleHandlerCount())
				+ " securepipes " + SecurePipe.OPEN_COUNT.get());

		moboSharedPrefs.putString(PreferenceKey.UNEXPECTED_SHUTDOWN_REASON, message);

		restartCalled = true;

		stopMe();
	}

	/**
	 * These overloads fill in a null reason and forceAll false where not given; a null reason also
	 * makes teardown stop the proxy heartbeat.
	 */
	@Override
	public void pause(boolean resume)
	{
		pause(resume, false);
	}

	public void pause(boolean resume, boolean forceAll)
	{
		pause(resume, null, forceAll);
	}

	public void pause(boolean resume, String reason)
	{
		pause(resume, reason, false);
	}

	/**
	 * Re-picks the service type on each call, then lets it run pauseImpl and decide whether the
	 * service should stop.
	 */
	public final void pause(boolean resume, String reason, boolean forceAll)
	{
		myServiceType = getMyServiceType();
		myServiceType.pause(resume, reason, forceAll);
	}

	/**
	 * Teardown goes through the tunnel controller, which calls teardown via TunnelStateController
	 * with the same resume flag and reason.
	 */
	protected void pauseImpl(boolean resume, String reason, boolean forceAll)
	{
		tunnelStateController.requestTeardown(new PauseEvent(resume, reason, forceAll));
	}

	@Override
	public boolean hasValidAddress()
	{
		return getValidAddress(true).getIpv4Address() != null;
	}

	/**
	 * Sets DNS_EXPLICIT, which makes addDnsServers true so establish puts DNS servers on the
	 * interface; establish may clear it again on a switch to or from Wi-Fi.
	 */
	public void setFallbackDnsDetected()
	{
		moboSharedPrefs.putBoolean(PreferenceKey.DNS_EXPLICIT, true);
	}

	/**
	 * Queues the tunnel shutdown when it is running. The finally block runs even on the early
	 * return when not started, so a resume request always queues a task that waits for
	 * connectivity, re-enables resume and broadcasts command 121.
	 */
	protected void teardown(boolean resume, String reason)
	{
		try
		{
			if (state == 1 || !isRunning)
			{
				LOGGER.warn("Not started, not pausing state=" + state + " isRunning=" + isRunning);
				return;
			}

			LOGGER.warn("Pause: resume=" + resume);

			// Only pauses without a reason stop the proxy heartbeat; a pause carrying a reason
			// leaves it running.
			if (reason == null)
			{
				LOGGER.debug("Stop heartbeat");
				proxyServiceManager.stopHeartbeat();
			}

			// Makes establish return early until the resume task below reopens it, so no tunnel is
			// rebuilt before the old interface is closed.
			if (resume)
			{
				LOGGER.debug("Disallowing resume until after VPN is gone");
				resumeAllowed.set(false);
			}

			asyncStopThread();
		} finally
		{
			// The wait task is queued after the stop task on the same single-thread executor, so
			// it starts only after the interface has been closed.
			if (resume)
			{
				LOGGER.warn("resume: ready to spawn");
				submitExecutable(new Runnable()
				{
					@Override
					public void run()
					{
						ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						// The delay is counted in 1000 ms steps: with a delay of 3500 and no
						// network, the loop sleeps at nSlept 0, 1000, 2000 and 3000, stops at 4000
						// and so waits about 4000 ms before going on.
						int delay = MoboConfigInstance.get().getGlobal().getVpnRestartDelay();
						int nSlept = 0;
						// wait until connected or the restart delay has passed
						while (nSlept < delay && !RadioStateFormatter.isNetworkConnected(cMgr, LOGGER))
						{
							try
							{
								Thread.sleep(1000);
							} catch (InterruptedException iex)
							{
								LOGGER.warn("Interrupted", iex);
							}
							nSlept += 1000;
						}
						// Resume is re-enabled even if connectivity never came back within the
						// delay.
						resumeAllowed.set(true);
						broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 121));
					}
				});
			}
		}
	}

	/**
	 * Synchronized with the stop task on this object. Creates the packet manager if needed, starts
	 * it and the DNS heartbeat, stamps the connect time, then starts a max-priority daemon reader
	 * thread. A reader thread left from an earlier run throws when THROW_RUNTIME_EXCEPTION is set
	 * and otherwise exits the process.
	 */
	private synchronized void startThread()
	{
		if (!isRunning)
		{
			isRunning = true;

			procReader.start();
			if (pManager == null)
			{
				pManager = new UdpReaderPool(this, proxyPlatform, this, requestManager, scheduler, MoboConfigInstance.get().getGlobal(), pathManager);
			}

			pManager.start();
			connectTimestamp = System.currentTimeMillis();
			startDnsHeartbeat();

			String threadName = VpnServerThreadNamePrefix + COUNT.getAndIncrement();
			// vpnThread is cleared only when the stop task saw the old thread end within its join
			// timeout, so a thread that outlived the join reaches this branch at the next start.
			if (vpnThread != null)
			{
				if (proxyPlatform.getSettings().getBoolean(PreferenceKey.THROW_RUNTIME_EXCEPTION))
				{
					throw new IllegalStateException("vpnThread already running!");
				} else
				{
					LOGGER.warn("vpnThread already running, restarting");
					System.exit(-1);
				}
			}

			vpnThread = new Thread(this, threadName);
			vpnThread.setDaemon(true); // don't block system shutdown
			vpnThread.setPriority(Thread.MAX_PRIORITY);
			vpnThread.start();
			LOGGER.warn("Started " + threadName);
		}
	}

	private static final String VpnServerThreadNamePrefix = "VpnServer-";
	private Thread vpnThread;
	private DnsHeartbeat dnsHeartbeat;
	/**
	 * Time the reader thread was last started, 0 after stop; returned by getConnectTimestamp.
	 */
	private volatile long connectTimestamp;

	/**
	 * Queues the real shutdown and returns at once. The task holds this object's lock, clears
	 * isRunning so the reader loop exits, stops the DNS heartbeat and resets handlers, waits a
	 * configured time for the reader, stops the packet manager and process reader, then closes the
	 * interface. A successful close records vpnInterfaceClosedTime for the resume delay, marks the
	 * VPN STOPPED and resets svcState.
	 */
	private synchronized void asyncStopThread()
	{
		submitExecutable(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (BaseVpnCacheService.this)
				{
					isRunning = false;
					connectTimestamp = 0;
					if (dnsHeartbeat != null)
					{
						dnsHeartbeat.stop();
						dnsHeartbeat = null;
					}

					if (pManager != null)
					{
						pManager.resetHandlers(false);
					}

					// When the join times out, vpnThread stays non-null and only a timeout is
					// logged.
					if (vpnThread != null)
					{
						LOGGER.debug("vpnThread Waiting");
						try
						{
							vpnThread.join(MoboConfigInstance.get().getGlobal().getVpnThreadWaitMS());
							if (!vpnThread.isAlive())
							{
								vpnThread = null;
								LOGGER.warn("vpnThread ended");
							} else
							{
								LOGGER.warn("vpnThread Timed out");
							}
						} catch (InterruptedException iex)
						{
							LOGGER.warn("vpnThread join interrupted", iex);
						}
					} else
					{
						LOGGER.warn("vpnThread already null");
					}

					// Nested under packetManagerLock so the reader is not inside processPacket
					// while pManager is stopped and cleared.
					synchronized (packetManagerLock)
					{
						if (pManager != null)
						{
							pManager.stop();
							pManager = null;
						}
					}

					procReader.stop();

					// close the vpn interface
					if (mInterface != null)
					{
						// Detaches the underlying-network listener before the interface goes away,
						// so later Wi-Fi changes no longer call setUnderlyingNetworks.
						if (networkInfoListener != null)
						{
							NetworkPathManager pathManager = (NetworkPathManager) BaseVpnCacheService.this.pathManager;
							if (pathManager != null)
							{
								pathManager.networkInfoListener = null;
							}
						}

						try
						{
							LOGGER.warn("Closing VPN fd instance=" + mInterface.hashCode() + " service=" + BaseVpnCacheService.this.hashCode());
							mInterface.close();
							mInterface = null;

							vpnInterfaceClosedTime = System.currentTimeMillis();
							LOGGER.debug("VPN interface closed: vpnInterfaceClosedTime={}", vpnInterfaceClosedTime);

							serviceManagerState.setVpnState(VpnState.STOPPED);
							svcState.reset();

						} catch (IOException e)
						{
							LOGGER.error(e.getMessage(), e);
						}
					}
				}
			}
		});
	}

	/**
	 * Reader loop: opens streams on the tunnel descriptor, then while isRunning polls isReadable,
	 * reads one packet into a pooled buffer and hands it to the packet manager under
	 * packetManagerLock; after processing the buffer is released unless the manager retained it.
	 * An IllegalArgumentException from the read counts as zero bytes, an
	 * AsynchronousCloseException ends the loop quietly and any other exception ends it with an
	 * error log.
	 */
	@Override
	public void run()
	{
		LOGGER.warn("vpnThread started");
		LOGGER.debug("Start heartbeat");
		// The proxy heartbeat restarts each time a reader thread starts.
		proxyServiceManager.startHeartbeat();

		FileInputStream in = new FileInputStream(fileDescriptor);
		FileOutputStream out = new FileOutputStream(fileDescriptor);
		channelIn = in.getChannel();
		channelOut = out.getChannel();

		long lastMTUReport = 0;
		try
		{
			int maxRead = 0;
			int lastReported = 0;

			while (isRunning)
			{
				// Reads only when the poll reports data; a non-positive result goes straight back
				// to the loop condition.
				if (isReadable(fileDescriptorInt) > 0)
				{
					int bytesRead;

					RawPacket rawPacket = bufferPool.acquire();
					if (LOGGER.isTraceEnabled())
						LOGGER.trace("bufferId=" + rawPacket.getId());
					try
					{
						bytesRead = channelIn.read(rawPacket.getBuffer());
					} catch (IllegalArgumentException iaex)
					{
						LOGGER.warn(iaex.getLocalizedMessage(), iaex);
						bytesRead = 0;
					}
					// The buffer is flipped from write mode to read mode so the manager reads from
					// the start of the packet.
					if (bytesRead > 0)
					{
						((Buffer) rawPacket.getBuffer()).flip();

						synchronized (packetManagerLock)
						{
							if (bytesRead > maxRead)
							{
								maxRead = bytesRead;
							}
							long now = System.currentTimeMillis();
							// The upstream MTU log fires only when the largest read grows and at
							// most once per 5000 ms: reads of 1400 then 1500 within five seconds
							// log 1400 at once and 1500 only at the first packet after the window.
							if (maxRead > lastReported && now - lastMTUReport > 5000)
							{
								LOGGER.warn("MTU: up prev={} new={}", lastReported, maxRead);
								lastReported = maxRead;
								lastMTUReport = now;
							}
							if (pManager != null)
							{
								try
								{
									pManager.processPacket(rawPacket);
								} finally
								{
									if (!rawPacket.isRetained())
									{
										rawPacket.release();
									}
								}
							}
						}
					}
				}
			}
		} catch (AsynchronousCloseException acex)
		{
			// shut down
		} catch (Exception e)
		{
			LOGGER.error("Error reading vpn", e);
		} finally
		{
			LOGGER.warn("Exiting VPN thread");
		}
	}

	/**
	 * With the tunnel up, the DNS heartbeat's query goes from the tunnel's address to the
	 * configured DNS server through the packet pool, the path of the apps' queries. It starts with
	 * the tunnel, or with a config that enables it while the tunnel is up, and sends only while the
	 * config in force still does.
	 */
	private void startDnsHeartbeat()
	{
		// The config check here decides whether a heartbeat object is created now; callback
		// creates one later when the tunnel is active and none exists.
		if (!MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig().isEnabled())
			return;
		final InetSocketAddress source = new InetSocketAddress(VPN_ADDRESSv4, 40053);
		dnsHeartbeat = new DnsHeartbeat(this, this, uiHelper);
		dnsHeartbeat.start(ignored -> MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig().isEnabled(),
				ignored -> {
					// Prefers the first configured DNS server, then primaryDns on port 53, and
					// gives null when neither is known.
					List<InetSocketAddress> servers = DnsForwarder.getConfiguredServers(moboSharedPrefs);
					return servers != null ? servers.get(0) : primaryDns != null ? new InetSocketAddress(primaryDns, 53) : null;
				},
				ignored -> source,
				(client, server, packet) -> {
					// Copies the heartbeat packet's header bytes into a RawPacket sized to its
					// buffer limit and flips it for reading; unlike tunnel reads, this buffer does
					// not come from bufferPool.
					RawPacket rawPacket = new RawPacket(0, packet.getBuffer().limit(), null);
					((Buffer) rawPacket.getBuffer().put(packet.getHeaderBuffer())).flip();
					synchronized (packetManagerLock)
					{
						if (pManager != null)
						{
							pManager.processPacket(rawPacket);
						}
					}
				});
	}

	/**
	 * True only while the reader should run and an interface is open; callback uses it to decide
	 * whether to start the DNS heartbeat.
	 */
	@Override
	public boolean isActive()
	{
		return isRunning && mInterface != null;
	}

	@Override
	public long getConnectTimestamp()
	{
		return connectTimestamp;
	}

	/**
	 * Downstream MTU tracking for write: g_newMtuDown is the largest gathered write so far and
	 * g_maxMtuDown the last value logged, logged at most once per 5000 ms.
	 */
	private long g_bytesWrote;
	private long g_maxMtuDown;
	private long g_newMtuDown;
	private long g_lastMtuLog;

	/**
	 * Writes one packet back into the tunnel and returns the bytes written, or 0 when not running,
	 * the channel is missing or closed, or the packet or its header is null. Each packet is first
	 * captured to pcap when tracing is on; header-only packets are written directly, and with a
	 * payload header and payload go out in one gathering write under outBuffersLock.
	 */
	@Override
	public long write(IpPacket packet, ByteBuffer payload) throws IOException
	{
		long bytesWritten = 0;

		if (!isRunning || channelOut == null || !channelOut.isOpen() || packet == null || packet.getHeaderBuffer() == null)
		{
			return bytesWritten;
		}

		// TCP header packets mark activity on the packet manager; other packet types do not.
		if (packet instanceof TcpPacketHeader)
		{
			pManager.markActivity();
		}

		ByteBuffer headerBuffer = packet.getHeaderBuffer();
		try
		{
			capture(packet, payload);

			if (payload == null)
			{
				bytesWritten = channelOut.write(headerBuffer);
			} else
			{
				synchronized (outBuffersLock)
				{
					outBuffers[0] = headerBuffer;
					outBuffers[1] = payload;
					bytesWritten = channelOut.write(outBuffers);
					writeErrors = 0;
					if (bytesWritten > g_newMtuDown)
					{
						g_newMtuDown = bytesWritten;
					}
					long now = System.currentTimeMillis();
					if (g_newMtuDown > g_maxMtuDown && now - g_lastMtuLog > 5000)
					{
						LOGGER.warn("MTU: down prev={} new={}", g_maxMtuDown, g_newMtuDown);
						g_maxMtuDown = g_newMtuDown;
						g_lastMtuLog = now;
					}
				}
			}
		} catch (IOException iex)
		{
			// Only 'Invalid argument' failures are counted: with debug on the header and payload
			// are hex-dumped, and the 21st such failure since the last successful gathered write
			// requests a restart. The exception is rethrown in every case.
			String msg = iex.getMessage();
			if (msg != null && msg.endsWith("Invalid argument"))
			{
				if (moboSharedPrefs.isDebugEnabled())
				{
					try
					{
						LOGGER.error("header={}", HexDump.toHex(headerBuffer.array()));
						if (payload != null)
						{
							LOGGER.error("payload={}", HexDump.toHex(payload.array()));
						}
					} catch (Error err)
					{
						LOGGER.error("Error dumping header/payload: " + err.getMessage());
					}
				}
				++writeErrors;
				if (writeErrors > 20)
				{
					restart("VPN channel unable to write");
				}
			}

			throw iex;
		} catch (RuntimeException rtex)
		{
			// Runtime failures are rethrown only when THROW_RUNTIME_EXCEPTION is set; otherwise
			// they are logged, at debug level if the VPN is already shutting down, and whatever
			// bytesWritten holds is returned.
			if (moboSharedPrefs.getBoolean(PreferenceKey.THROW_RUNTIME_EXCEPTION))
			{
				LOGGER.error("Unhandled exception while writing", rtex);
				throw rtex;
			} else
			{
				if (!isRunning)
				{
					LOGGER.debug("VPN shutting down");
				} else
				{
					LOGGER.error("Unexpected error during write", rtex);
				}
			}
		}

		return bytesWritten;
	}

	/**
	 * The capture overloads write IP, TCP and UDP packets to the pcap file only while tracing is
	 * on; IOExceptions are logged and not passed to the caller.
	 */
	public void capture(IpPacket ipPacket, ByteBuffer buffer)
	{
		if (!tracePackets)
			return;
		try
		{
			pcapFileManager.writeIpPacket(ipPacket, buffer);
		} catch (IOException ex)
		{
			LOGGER.warn("Error writing to pcap file", ex);
		}
	}

	@Override
	public void capture(Ipv4Packet iPacket, TcpPacket tPacket)
	{
		if (!tracePackets)
			return;

		try
		{
			pcapFileManager.writeTcpPacket(iPacket, tPacket);
		} catch (IOException ex)
		{
			LOGGER.error("Error writing to pcap file", ex);
		}
	}

	@Override
	public void capture(Ipv4Packet iPacket, ByteBuffer buffer)
	{
		if (!tracePackets)
			return;
		try
		{
			pcapFileManager.writeUdpPacket(iPacket, buffer);
		} catch (IOException ex)
		{
			LOGGER.error("Error writing to pcap file", ex);
		}
	}

	/**
	 * Reads from the current packet manager, which exists only between startThread and the stop
	 * task.
	 */
	@Override
	public long getLastTcpActivityTimestamp()
	{
		return pManager.getLastActivity();
	}

	/**
	 * Logs the link properties of every network when diagnostics enable it; needs API 21.
	 */
	@SuppressWarnings("unused")
	@SuppressLint("MissingPermission")
	private void dumpNetworkProperties(String label)
	{
		if (MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogNetworkProperties())
		{
			ConnectivityManager cMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				LOGGER.warn(label);
				Network[] networks = cMgr.getAllNetworks();
				if (networks != null)
				{
					for (Network network : networks)
					{
						LOGGER.warn("Network: {}: {}", network, cMgr.getLinkProperties(network));
					}
				}
			} else
			{
				LOGGER.warn("dumpNetworkProperties requires API 21 or above (current={})", Integer.valueOf(Build.VERSION.SDK_INT));
			}
		}
	}

	/**
	 * Queues an establish request on the executor, so it runs after any pause or stop queued
	 * before it.
	 */
	@SuppressLint("NewApi")
	public void resume()
	{
		submitExecutable(new Runnable()
		{
			@Override
			public void run()
			{
				tunnelStateController.requestEstablish();
			}
		});
	}

	/**
	 * When the interface was last closed, reset to 0 when a new interface is established;
	 * establish uses it to delay resumes on models that need it.
	 */
	private volatile long vpnInterfaceClosedTime;

	/**
	 * Decides whether establish puts DNS servers on the interface when safe DNS is off: true if
	 * blacklisting is enabled, explicit DNS was detected, the API level is above 28, the config
	 * always adds DNS or bonding is enabled.
	 */
	protected boolean addDnsServers(GlobalConfig.VpnConfig vpnConfig)
	{
		return domainBlacklistManager.isEnabled() || moboSharedPrefs.getBoolean(PreferenceKey.DNS_EXPLICIT) || Build.VERSION.SDK_INT > Build.VERSION_CODES.P || vpnConfig.isAlwaysAddDns() || pathManager.isBondingEnabled();
	}

	/**
	 * IPv4 DNS server given to the interface at the last establish; the phone listener compares it
	 * with the current system DNS, and a mismatch clears it and sends command 120.
	 */
	private String primaryDns;

	/**
	 * Synchronized; builds the tunnel only when every check passes and otherwise returns early. In
	 * order it applies the per-model resume delay, the resumeAllowed gate, a network test, the
	 * state and pause checks, the need for a valid address and a check that no other app's VPN is
	 * active. With an interface already open it either pauses to rebuild or just refreshes the
	 * state; otherwise it builds a new interface, starts the reader thread and proxy manager and
	 * sets state 4.
	 */
	public synchronized void establish()
	{
		final Context context = getApplicationContext();

		final GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();

		boolean useResumeDelay = vpnConfig.shouldUseResumeDelay(Build.MODEL);
		// Example: with a 3000 ms delay and the interface closed 1000 ms ago, a helper thread
		// sleeps the remaining 2000 ms and then sends command 114, which queues resume again; this
		// call returns without building anything.
		if (useResumeDelay && vpnInterfaceClosedTime > 0)
		{
			final long elapsed = System.currentTimeMillis() - vpnInterfaceClosedTime;
			if (elapsed < vpnConfig.getResumeAfterExitDelayMS())
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						long remaining = vpnConfig.getResumeAfterExitDelayMS() - elapsed;
						try
						{
							LOGGER.warn("Wait to resume {}", remaining);
							Thread.sleep(remaining);
						} catch (InterruptedException ex)
						{
							// resume anyway
						}
						// Command 114 arrives in onCommand and queues resume, so establish runs
						// again after the delay.
						ServiceManager.sendCommandWithCode(context, 114);
					}
				}).start();
				// requeue the resume.
				return;
			}
		}

		if (!resumeAllowed.get())
		{
			LOGGER.warn("Resume not yet allowed, returning");
			return;
		}

		NetworkUtils.dumpNetworkProperties(this, "resume start");

		// test the network before resuming
		if (svcState.networkTesting.compareAndSet(0, 3))
		{
			// Only the caller whose compare-and-set moved networkTesting from 0 to 3 starts a
			// test. The callback stores 2 for a blocked network and pauses without resume, or 1
			// for a usable one and queues resume again; until the result arrives, later calls see
			// 3 and return.
			LOGGER.debug("resume: testing {} network", svcState.connectionType);
			serviceManagerState.testNetwork(new Callback()
			{
				@Override
				public void callback(Object blocked)
				{
					if (blocked != null && (Boolean) blocked)
					{
						LOGGER.error("resume: Network blocked, disabling VPN");
						svcState.networkTesting.set(2);
						if (DebugFlags.isDebug() && svcState.lastBlockedToastTime < System.currentTimeMillis() - 10000)
						{
							OverlayNotifier.showToastOnContext(context, "Network blocked, disabling VPN", 0);
							svcState.lastBlockedToastTime = System.currentTimeMillis();
						}
						pause(false);
					} else
					{
						LOGGER.debug("resume: Network ok, resuming VPN");
						svcState.networkTesting.set(1);
						resume();
					}
				}
			});
			return;
		}

		// A stored 2 keeps establish from going further until svcState is reset, for example by a
		// connection type change, a closed interface or command 515.
		if (svcState.networkTesting.get() == 3)
		{
			LOGGER.warn("resume: Waiting for network test result, delaying resume");
			return;
		} else if (svcState.networkTesting.get() == 2)
		{
			LOGGER.error("resume: Network blocked, disabling VPN");
			return;
		} else
		{
			LOGGER.debug("resume: networkTesting {}", svcState.networkTesting.get());
		}

		// States 1 and 2 come from create and stop, and a null connector means startImpl has not
		// run.
		if (state == 1 || state == 2 || scheduler == null)
		{
			LOGGER.warn("Not started, not resuming, state=" + state + ", scheduler=" + scheduler);
			return;
		}

		// A pause for a SERVICE_CHANGE system event blocks resuming until it is lifted.
		if (serviceManagerState.isPausedFor(SystemEvents.SystemEventType.SERVICE_CHANGE))
		{
			LOGGER.warn("Paused, not resuming");
			return;
		}

		// getValidAddress puts a valid IPv6 address into the IPv4 slot when no IPv4 address was
		// found, so IPv6-only networks pass this check.
		ValidAddress validAddress = getValidAddress(true);
		if (validAddress.getIpv4Address() == null)
		{
			LOGGER.warn("No valid ip address, not resuming");
			return;
		}

		// make sure that we are not taking over another application's vpn
		if (!RadioStateFormatter.isVpnAvailable(context, LOGGER, serviceManagerState.getVpnState()))
		{
			LOGGER.warn("not taking over another vpn");
			return;
		}

		// Current address families, carrying over the route availability flags of the previous
		// build; the first build starts with both set to false.
		SupportedAddressFamilies prev = supportedAddressFamilies;
		supportedAddressFamilies = new SupportedAddressFamilies(validAddress.hasIpv4Address(), validAddress.hasIpv6Address(), prev == null ? false : prev.getIpv4Available(), prev == null ? false : prev
				.getIpv6Available());

		// An open interface is rebuilt only when offersBetterFamily on the previous families
		// returns true: then it pauses with resume and forceAll. Otherwise it refreshes the
		// notification, sets state 4 and keeps the interface.
		if (mInterface != null)
		{
			boolean shouldReset = prev != null && prev.offersBetterFamily(supportedAddressFamilies);
			if (shouldReset)
			{
				LOGGER.warn("IPv6 address, was={} (ipv4route={}, ipv6route={}), now={} pause/resuming", prev, prev.getIpv4Available(), prev.getIpv6Available(), supportedAddressFamilies);
			} else
			{
				LOGGER.warn("IPv6 address, was={} (ipv4route={}, ipv6route={}), now={}, skipping pause/resume", prev, prev.getIpv4Available(), prev.getIpv6Available(), supportedAddressFamilies);
			}

			// With blacklisting or explicit DNS on, a switch to or from Wi-Fi clears DNS_EXPLICIT,
			// and currentConnectionType is updated to the preferred type whenever this block runs.
			if (domainBlacklistManager.isEnabled() || moboSharedPrefs.getBoolean(PreferenceKey.DNS_EXPLICIT))
			{
				ConnectionType preferred = connectionDetailsManager.getPreferredType();
				if (preferred != currentConnectionType
						&& (preferred == ConnectionType.WIFI || currentConnectionType == ConnectionType.WIFI) && moboSharedPrefs.getBoolean(PreferenceKey.DNS_EXPLICIT))
				{
					LOGGER.warn("removing Explicit dns");
					moboSharedPrefs.putBoolean(PreferenceKey.DNS_EXPLICIT, false);
				}
				currentConnectionType = preferred;
			}

			if (shouldReset)
			{
				pause(true, true);
				return;
			} else
			{
				LOGGER.warn("Already resumed");
				foregrounder.updateNotification(context);
				state = serviceManagerState.setState(4);
				return;
			}
		}

		// With safe DNS on and not ready, establishing is deferred only if a registration could be
		// queued; when none is queued, for example because readiness is FALSE or no registration
		// function exists, the build goes on.
		if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS) && (safeDnsReady == null || safeDnsReady == false))
		{
			if (submitSafeDnsUpdate())
			{
				LOGGER.warn("Safe DNS enabled but not ready, not resuming");
				return;
			}
		}

		// initBuffers sets the mtu used by the builder just below.
		initBuffers();
		LOGGER.warn("Resume: {} mtu={}", VPN_ADDRESSv4, mtu);
		Builder builder = new Builder(); // build a new builder since we support multiple resumes
		builder.setMtu(mtu);
		// The /32 tunnel address with a default route sends all IPv4 traffic into the tunnel,
		// apart from disallowed apps.
		builder.addAddress(VPN_ADDRESSv4, 32);
		builder
				.addRoute("0.0.0.0", 0);

		// On API 22 and later with SET_UNDERLYING_NETWORK set, the tunnel declares Wi-Fi as its
		// underlying network, and a listener on the path manager keeps that in step: Wi-Fi
		// connected sets it again, Wi-Fi disconnected clears it to null. The listener is created
		// once and reused across establishes.
		if (moboSharedPrefs.getBoolean(PreferenceKey.SET_UNDERLYING_NETWORK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			NetworkPathManager pathManager = (NetworkPathManager) this.pathManager;
			Network wifi = pathManager.getNetwork(ConnectionType.WIFI);
			if (wifi != null)
			{
				LOGGER.warn("Setting underlying network to WIFI {}", wifi);
				builder.setUnderlyingNetworks(new Network[] { wifi });
			}

			if (networkInfoListener == null)
			{
				networkInfoListener = new NetworkPathManager.NetworkInfoListener()
				{
					@Override
					public void onNetworkInfoChanged(NetworkInfo info)
					{
						if (info.getType() == ConnectivityManager.TYPE_WIFI)
						{
							if (info.isConnected())
							{
								Network wifi = ((NetworkPathManager) BaseVpnCacheService.this.pathManager).getNetwork(ConnectionType.WIFI);
								if (wifi != null)
								{
									LOGGER.warn("Setting underlying network to WIFI {}", wifi);
									setUnderlyingNetworks(new Network[] { wifi });
								} else
								{
									LOGGER.warn("Can't set underlying network to WIFI");
								}
							} else
							{
								LOGGER.warn("Setting underlying network to null");
								setUnderlyingNetworks(null);
							}
						}
					}
				};
			}
			pathManager.networkInfoListener = networkInfoListener;
		}

		supportedAddressFamilies.markIpv4Available();

		// Session label: the config's name when set; otherwise, with safe web off, the current
		// network not exempt and Wi-Fi connected, the SSID, or 'Unsecured Wi-Fi' when the SSID is
		// null or empty.
		String sessionName = vpnConfig.getSessionName();
		if (sessionName == null && !featureManager.isSafeWebEnabled() && !effectiveOptimizationLevel.isExempt(cacheEngineContext.getCurrentNetwork()))
		{
			boolean wifiSecured = NetworkUtils.isNetworkConnected(getApplicationContext(), ConnectionType.WIFI);
			if (wifiSecured)
			{
				sessionName = ssidPrefs.getSsid();
				if (sessionName == null || sessionName.length() == 0)
				{
					sessionName = "Unsecured Wi-Fi";
				}
			}
		}

		if (sessionName != null)
		{
			builder.setSession(sessionName);
		}

		// IPv6 is added only when a valid IPv6 address exists and the one-shot override is not
		// set, and the 2000::/3 route covers only that part of the IPv6 space. The override is
		// cleared right after, so it affects just this build.
		if (validAddress.hasIpv6Address() && !overrideIpv6Disabled)
		{
			LOGGER.warn("Enabling IPv6: {}", VPN_ADDRESSv6);
			builder.addAddress(VPN_ADDRESSv6, 64);
			builder.addRoute("2000::", 3);

			supportedAddressFamilies.setIpv6Available(true);
		} else
		{
			supportedAddressFamilies.setIpv6Available(false);
			LOGGER.warn("Excluding IPv6 address and routes, hasIp6Address={}, overrideIpv6Disabled={}", validAddress.hasIpv6Address(), overrideIpv6Disabled);
		}
		overrideIpv6Disabled = false;

		// Exclusions apply on API 21 and later; a package that is no longer installed raises
		// NameNotFoundException and is skipped with a log line.
		if (isExcludedAppsVpnEnforced())
		{
			List<String> excluded = getExcludedAppsVpn();
			if (!excluded.isEmpty())
			{
				for (String app : excluded)
				{
					try
					{
						builder.addDisallowedApplication(app); // can fail if the app is uninstalled
						LOGGER.warn("Excluded: " + app);
					} catch (PackageManager.NameNotFoundException e)
					{
						LOGGER.warn("Not excluded: " + app);
					}
				}
			}

			if (MoboConfigInstance.get().getGlobal().isExcludeSelfVpn())
			{
				String pkg = getApplicationContext().getPackageName();
				LOGGER.warn("Excluded self: " + pkg);
				try
				{
					builder.addDisallowedApplication(pkg);
				} catch (PackageManager.NameNotFoundException ex)
				{
					LOGGER.error("Unable to add vpn exclusion", ex);
				}
			}
		}

		domainBlacklistManager.refresh();

		try
		{
			// add DNS servers to VPN interface
			if (!moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS))
			{
				if (addDnsServers(vpnConfig))
				{
					List<String> nameServers = CacheUtilities.getDns(getApplicationContext());
					if (nameServers.size() <= 0)
					{
						LOGGER.warn("No dns server found, setting default");
						builder.addDnsServer(DEFAULT_DNS);
					} else
					{
						// Iterate over the server list to extract IPv4 entry
						String dns = primaryDns = findIpv4DnsEntry(nameServers);

						if (dns != null)
						{
							LOGGER.debug("Adding first dns server: " + dns);
							builder.addDnsServer(dns);
							nameServers.remove(dns);
						} else
						{
							LOGGER.debug("Adding default dns server: " + DEFAULT_DNS);
							builder.addDnsServer(primaryDns = DEFAULT_DNS);
						}

						for (String dnsEntry : nameServers)
						{
							if (dnsEntry != null && !dnsEntry.isEmpty() && !dnsEntry.equalsIgnoreCase(DNS_IGNORE))
							{
								builder.addDnsServer(dnsEntry);
								LOGGER.debug("Added dns server: " + dnsEntry);
							}
						}
					}
				}
			} else
			{
				// Safe DNS: servers come from stored preferences, the IPv4 pair only when the
				// network has IPv4 and the IPv6 pair only when it has IPv6; addDnsServer skips
				// values TextUtils2 does not accept as addresses. A level that does not parse as
				// an integer throws, which the catch below logs, and then none of these servers is
				// added.
				int dnsLevel = Integer.parseInt(moboSharedPrefs.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
				String primaryDnsServer = moboSharedPrefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP);
				String secondaryDnsServer = moboSharedPrefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP);
				String primaryDnsServer6 = moboSharedPrefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP6);
				String secondaryDnsServer6 = moboSharedPrefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP6);

				LOGGER.warn("Safe DNS: level={} primary4={} secondary4={} primary6={} secondary6={} hasip4={} hasip6={}", dnsLevel, primaryDnsServer, secondaryDnsServer, primaryDnsServer6,
						secondaryDnsServer6, validAddress.hasIpv4Address(), validAddress.hasIpv6Address());

				if (!validAddress.hasIpv4Address())
				{
					LOGGER.debug("Network interface doesn't have IPv4, skipping IPv4 DNS");
				} else
				{
					builder = addDnsServer(builder, primaryDnsServer);
					builder = addDnsServer(builder, secondaryDnsServer);
				}

				if (validAddress.hasIpv6Address())
				{
					builder = addDnsServer(builder, primaryDnsServer6);
					builder = addDnsServer(builder, secondaryDnsServer6);
				} else
				{
					LOGGER.debug("Network interface doesn't have IPv6, skipping IPv6 DNS");
				}
			}
		} catch (Exception msgE)
		{
			LOGGER.error("Error adding DNS server to VPN", msgE);
		}

		LOGGER.warn("is vpn revoked? " + moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED) + ", mInterface is null? " + (mInterface == null));
		// With VPN_REVOKED set no interface is built; the branch below then clears the has-VPN
		// flag and pauses without resume.
		if (!moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED))
		{
			// Create a new interface using the builder and save the parameters
			try
			{
				// VpnService.Builder.establish returns null when the app is not prepared for a
				// VPN; an exception instead sets the shared state to -1.
				mInterface = builder.establish();

				LOGGER.warn("VPN fd instance=" + (mInterface == null ? -1 : mInterface.hashCode()) + " service=" + hashCode());
				vpnInterfaceClosedTime = 0;
				LOGGER.debug("cleared vpnInterfaceClosedTime");
			} catch (Exception msgE)
			{
				LOGGER.error("Vpn not prepared" + msgE);
				serviceManagerState.setState(-1);
			}
		}

		if (mInterface != null && !moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED))
		{
			// Registers this service with StaticConfigProvider; onRevokeImpl sets it back to null.
			StaticConfigProvider.setConfig(this);

			// Name lookups for the web API client run on a helper thread joined for at most the
			// configured timeout; a lookup still unfinished at the timeout is reported as
			// UnknownHostException, as is a failed one. Sockets the client creates are protected
			// so they bypass the tunnel.
			AkamaiWebApiClient.setAddressFactory(new SocketAddressFactory()
			{
				@Override
				public InetAddress[] resolve(final String host) throws UnknownHostException
				{
					// One-element arrays let the lookup thread hand its result or exception back
					// to the waiting thread.
					final InetAddress[][] addresses = new InetAddress[][] { null };
					final Exception[] hex = new Exception[] { null };
					Thread t = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								addresses[0] = InetAddress.getAllByName(host);
							} catch (Exception e)
							{
								hex[0] = e;
							}
						}
					});
					t.start();
					try
					{
						t.join(MoboConfigInstance.get().getGlobal().getAkamaiWebApi().getDnsLookupTimeoutMS());
					} catch (InterruptedException iex)
					{
						LOGGER.warn("DNS lookup for " + host + " interrupted");
					}

					if (hex[0] != null)
					{
						throw new UnknownHostException("Unable to resolve " + host + ": " + hex[0].getMessage());
					} else if (addresses[0] == null)
					{
						throw new UnknownHostException("Unable to resolve " + host);
					}

					return addresses[0];
				}

				// A failed protection is only logged; the address is returned either way.
				public InetSocketAddress createAddress(Socket socket, String hostname, int port) throws UnknownHostException
				{
					try
					{
						if (!protectSocket(socket))
						{
							LOGGER.warn("Unable to protect socket for {}:{}", hostname, port);
						}
					} catch (Exception e)
					{
						LOGGER.warn("Unable to protect socket for " + hostname + ":" + port, e);
					}

					return new InetSocketAddress(hostname, port);
				}
			});

			pathManager.onVpnEstablished();

			// Packets to be sent are queued in this input stream.
			fileDescriptor = mInterface.getFileDescriptor();
			// Both descriptor forms must be set before startThread, because the reader thread
			// opens its streams on fileDescriptor and polls fileDescriptorInt.
			fileDescriptorInt = mInterface.getFd();

			startThread();

			LOGGER.warn("Vpn established");

			state = serviceManagerState.setState(4);

			LOGGER.debug("Start ProxyManager service");
			startAndBindService(); // start the proxy manager as soon as the VPN is up

			manageOverlays(true);

			currentConnectionType = connectionDetailsManager.getPreferredType();
			try
			{
				IntentParser foregrounder = this.foregrounder;
				Context applicationContext = getApplicationContext();
				String appName = clientContext.getAppName();
				IntentParser.notificationInfo.setAppName(appName);
				foregrounder.showNotification(applicationContext);
			} catch (AgentNotFoundException ex)
			{
				// no handlers available.
			}

			dcpLauncher.update(true, ssidPrefs.isDcpEnabled());

			NetworkUtils.dumpNetworkProperties(this, "After vpn established");

			List<String> requestedPermissions = CacheUtilities.getNeededPermissions(telephonyManager, gpsLocation, featureManager, prHelper);
			CacheUtilities.promptPermissions(getApplicationContext(), requestedPermissions, moboSharedPrefs);

			this.serviceManagerState.setVpnState(VpnState.STARTED);

			foregrounder.updateNotification(context);

			// The HTTP check of the tunnel runs only on models that use the resume delay.
			if (useResumeDelay)
			{
				enqueueVpnTest();
			}
		} else
		{
			LOGGER.error("Vpn not prepared, vpn revoked? " + moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED)
					+ ", mInterface is null? " + (mInterface == null));
			moboSharedPrefs.putBoolean(getPrefHasVpn(), false);

			if (moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED))
			{
				pause(false);
			}
		}
	}

	/**
	 * Adds the server only when TextUtils2 accepts the value as an IP address, and returns the
	 * same builder so calls can be chained.
	 */
	private Builder addDnsServer(Builder builder, String ip)
	{
		if (TextUtils2.isIpAddress(ip))
		{
			builder.addDnsServer(ip);
			LOGGER.warn("DNS: added {}", ip);
		}
		return builder;
	}

	protected void manageOverlays(boolean enable)
	{
		if (enable)
		{
			uiHelper.showDoubleTapOverlay();
			uiHelper.showBandwidthOverlay();
			return;
		}
		uiHelper.hideDoubleTapOverlay();
		uiHelper.hideBandwidthOverlay();
	}

	/**
	 * Reads memory info and, on devices with at least LARGEMEM_RAM_MIN total RAM, switches to
	 * large proxy buffers and MTU and raises a stored MTU below 8192 to 8192. The MTU used is the
	 * stored value capped by ProxyBufferSizes.getMaxMtu(), or the configured MTU when the stored
	 * value does not parse. The buffer pool is rebuilt only when missing or the MTU changed; its
	 * allocation timeout restarts the service and its immediate-allocation timeout is only logged.
	 */
	private void initBuffers()
	{
		if (activityManager == null)
		{
			activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			memoryInfo = new ActivityManager.MemoryInfo();
		}
		activityManager.getMemoryInfo(memoryInfo);
		LOGGER.warn("mem: avail={} low={} thresh={} total={}", memoryInfo.availMem, memoryInfo.lowMemory, memoryInfo.threshold, memoryInfo.totalMem);
		if (memoryInfo.totalMem >= LARGEMEM_RAM_MIN)
		{
			ProxyBufferSizes.useLargeProxyBuffer();
			ProxyBufferSizes.useLargeMtu();
			String base = moboSharedPrefs.getString(PreferenceKey.VPN_MTU);
			try
			{
				int cur = Integer.parseInt(base);
				if (cur < LARGEMEM_MTU_SIZE)
				{
					moboSharedPrefs.putString(PreferenceKey.VPN_MTU, Integer.toString(LARGEMEM_MTU_SIZE));
				}
			} catch (NumberFormatException nfex)
			{
				// On large-memory devices a stored MTU that does not parse throws
				// IllegalStateException here instead of reaching the fallback below.
				throw new IllegalStateException("Unexpected MTU: cur=" + base + " new=" + LARGEMEM_MTU_SIZE);
			}
		}
		ByteBufferPoolConfig config = MoboConfigInstance.get().getGlobal().getByteBufferPoolConfig();
		int newMTU;
		try
		{
			// Example: a stored 1500 on a device with 2 GiB RAM is raised to 8192 above and then
			// capped by getMaxMtu(); on a 512 MiB device it stays 1500 before the cap.
			newMTU = Math.min(Integer.parseInt(moboSharedPrefs.getString(PreferenceKey.VPN_MTU)), ProxyBufferSizes.getMaxMtu());
		} catch (Exception exNF)
		{
			LOGGER.warn("Unexpected MTU value, ignoring: " + moboSharedPrefs.getString(PreferenceKey.VPN_MTU));
			newMTU = MoboConfigInstance.get().getGlobal().getVpn().getMtu();
		}
		// The pool's minimum buffer size follows the MTU, so any MTU change needs a new pool.
		if (bufferPool == null || mtu != newMTU)
		{
			mtu = newMTU;
			config.setMinBufferSize(mtu);
			bufferPool = new BufferPool(config,
					new Callback()
					{
						@Override
						public void callback(Object param)
						{
							activityManager.getMemoryInfo(memoryInfo);
							LOGGER.warn("allocMaxTimeout: avail={} low={} thresh={} total={}", memoryInfo.availMem, memoryInfo.lowMemory, memoryInfo.threshold, memoryInfo.totalMem);
							restart("Timeout waiting for ByteBufferPool");
						}
					},
					new Callback()
					{
						@Override
						public void callback(Object param)
						{
							activityManager.getMemoryInfo(memoryInfo);
							LOGGER.warn("immMaxTimeout: avail={} low={} thresh={} total={}", memoryInfo.availMem, memoryInfo.lowMemory, memoryInfo.threshold, memoryInfo.totalMem);
						}
					});
		}
	}

	public static Intent prepareVpn(Context context, VpnState vpnState) throws VpnPrepareException
	{
		return prepareVpn(context, vpnState, false);
	}

	/**
	 * Unless force is set, throws when another app's VPN is active; otherwise returns
	 * VpnService.prepare's consent intent, which is null when the app is already prepared.
	 */
	public static Intent prepareVpn(Context context, VpnState vpnState, boolean force) throws VpnPrepareException
	{
		if (!force && !RadioStateFormatter.isVpnAvailable(context, LOGGER, vpnState))
		{
			throw new VpnPrepareException("a vpn has already been established by another application");
		}
		return VpnService.prepare(context);
	}

	/**
	 * Returns the first entry that parses as an IPv4 address, in list order, or null; entries that
	 * fail to parse are logged and skipped. InetAddress.getByName resolves entries that are host
	 * names rather than literals.
	 */
	private String findIpv4DnsEntry(List<String> servers)
	{
		for (String server : servers)
		{
			try
			{
				if (InetAddress.getByName(server) instanceof Inet4Address)
				{
					return server;
				}
			} catch (UnknownHostException ex)
			{
				LOGGER.warn("Bad DNS entry: " + server + " " + ex.toString());
			}
		}
		return null;
	}

	public int isReadable(int fd)
	{
		return VPNHelper.isReadable(fd);
	}

	@Override
	public void handleIncompatibleForegroundApps(ForegroundAppHandler handler)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			List<String> excluded = getExcludedAppsVpn();
			if (!excluded.isEmpty())
			{
				try
				{
					String foregroundApp = handler.getForegroundApp();
					for (String app : excluded)
					{
						if (app.equals(foregroundApp))
						{
							LOGGER.warn("Pausing for excluded foreground app: " + foregroundApp);
							broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 116).putExtra("string", foregroundApp));
							return;
						}
					}
				} catch (RuntimeException ex)
				{
					LOGGER.error("Unable to get f/g app for pausing: api={} {}", Integer.valueOf(Build.VERSION.SDK_INT), ex.getMessage());
				}
			}
		}
	}

	/**
	 * Opens a TCP channel, protects it from the tunnel so its traffic goes straight to the
	 * network, and makes it non-blocking. A SocketException is logged with the socket counts and
	 * requests a restart; the method then returns whatever channel was opened so far, which may be
	 * null.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public SocketChannel createChannel() throws IOException
	{
		SocketChannel channel = null;
		try
		{
			channel = SocketChannel.open();
			socketsOpened.incrementAndGet();
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
			}
			protect(channel.socket());
			channel.configureBlocking(false);
		} catch (SocketException ex)
		{
			String message = String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue());
			LOGGER.error(message);
			restart("Too many files open");
		}
		return channel;
	}

	/**
	 * Queries an option first and only logs if that fails, then returns VpnService.protect's
	 * result, which is false when the platform refused.
	 */
	@Override
	public boolean protectSocket(Socket socket)
	{
		try
		{
			socket.getReuseAddress();
		} catch (SocketException ex)
		{
			LOGGER.warn("protectSocket: error querying socket", ex);
		}
		return protect(socket);
	}

	/**
	 * Same as createChannel for UDP with caller-chosen blocking mode, except that a
	 * SocketException is rethrown after requesting the restart.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public DatagramChannel createDatagramChannel(boolean blocking) throws IOException
	{
		try
		{
			DatagramChannel channel = DatagramChannel.open();
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
			}
			protect(channel.socket());
			channel.configureBlocking(blocking);
			return channel;
		} catch (SocketException ex)
		{
			String message = String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue());
			LOGGER.error(message, ex);
			restart("Too many files open");
			throw ex;
		}
	}

	public void incrementOpenSocket()
	{
		socketsOpened.incrementAndGet();
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
		}
	}

	/**
	 * Drops any parked secure session for a socket channel, then closes the channel if it is still
	 * open; socketsClosed counts only channels this call actually closed.
	 */
	@Override
	public void close(Channel channel)
	{
		if (channel != null)
		{
			if (channel instanceof SocketChannel && dcpSessions.remove((SocketChannel) channel) != null)
			{
				LOGGER.debug("Removed dcpSession");
			}
			try
			{
				if (channel.isOpen())
				{
					channel.close();
					socketsClosed.incrementAndGet();
					LOGGER.debug("Closed channel: {}", channel);
				}
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
				}
			} catch (IOException ex)
			{
				LOGGER.error("Could not close.", ex);
			}
		}
	}

	/**
	 * Closes the channel and counts it as closed whenever close does not throw.
	 */
	@Override
	public void close(DatagramChannel channel)
	{
		if (channel != null)
		{
			try
			{
				channel.close();
				socketsClosed.incrementAndGet();
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
				}
			} catch (IOException ex)
			{
				LOGGER.error("Could not close.", ex);
			}
		}
	}

	/**
	 * Takes the state pushed by the receiver as-is and lets the subclass react through
	 * handleState.
	 */
	@Override
	public void onStateChanged(Context context, int state)
	{
		LOGGER.warn("CacheService onStateChanged: {}", Integer.valueOf(state));
		this.state = state;
		handleState();
	}

	/**
	 * Dispatches numeric commands. Work for 112, 113, 115 and 124 is queued on the executor, so it
	 * runs after earlier pauses and stops; 512 starts its own thread and the rest run on the
	 * caller's thread. Unknown commands, and 124, 400 and 401 when their condition fails, do
	 * nothing.
	 */
	@Override
	public void onCommand(Context context, int command, final int code, final String text)
	{
		LOGGER.warn("onCommand: {}", Integer.valueOf(command));
		switch (command)
		{
			case 111:
				LOGGER.debug("VPN_ENABLE, state=" + state);
				doVpnEnable();
				return;
			case 112:
				LOGGER.debug("VPN_DISABLE");
				submitExecutable(new Runnable()
				{
					@Override
					public void run()
					{
						LOGGER.warn("VPN_DISABLE run");
						stopMe();
					}
				});
				return;
			case 113:
				LOGGER.warn("onCommand VPN_PAUSE");
				submitExecutable(new Runnable()
				{
					@Override
					public void run()
					{
						// The code picks the pause: 114 resumes, 511 resumes without IPv6 for one
						// build, 514 marks safe DNS not ready before resuming, and any other value
						// pauses without resume and then runs handleState.
						if (code == 114)
						{
							LOGGER.warn("VPN_PAUSE with resume");
							pause(true, text);
							return;
						}
						if (code == 511)
						{
							LOGGER.warn("VPN_PAUSE with resume and disable IPv6");
							overrideIpv6Disabled = true;
							pause(true, text);
							return;
						}
						if (code == 514)
						{
							LOGGER.warn("VPN_PAUSE, safe DNS not ready");
							safeDnsReady = Boolean.FALSE;
							pause(true, text);
							return;
						}
						LOGGER.warn("VPN_PAUSE");
						pause(false, text);
						handleState();
					}
				});
				return;
			case 114:
				LOGGER.debug("VPN_RESUME");
				resume();
				return;
			case 115:
				submitExecutable(new Runnable()
				{
					@Override
					public void run()
					{
						restart(text);
					}
				});
				return;
			// A handler reset is queued only when a packet manager exists now, and checked again
			// when the task runs, since the stop task may have cleared it in between.
			case 124:
				LOGGER.warn("VPN_RESET_HANDLERS");
				if (pManager != null)
				{
					LOGGER.warn("Start resetHandlers thread.");
					submitExecutable(new Runnable()
					{
						@Override
						public void run()
						{
							if (pManager != null)
							{
								pManager.resetHandlers(true);
							}
							LOGGER.warn("exited resetHandlers thread.");
						}
					});
					return;
				}
				break;
			case 200:
			{
				LOGGER.debug("BLACKLIST_PROCEED: domain=" + text);
				// text carries the domain, the permanent flag and an optional request id, parsed
				// by BlacklistRequest.
				BlacklistRequest request = BlacklistRequest.parse(text);
				onBlacklistProceed(request.domain, request.permanent, request.requestId);
				return;
			}
			case 201:
			{
				LOGGER.debug("BLACKLIST_CANCEL: domain=" + text);
				BlacklistRequest request = BlacklistRequest.parse(text);
				onBlacklistCancel(request.domain, request.requestId);
				return;
			}
			case 254:
				LOGGER.error("Stopping self");
				stopSelf();
				break;
			case 255:
				// Each command 255 inverts the flag.
				isShutdownSleep ^= true;
				LOGGER.warn("setting VPN shutdown pause to: {}", Boolean.valueOf(isShutdownSleep));
				return;
			case 300:
				LOGGER.warn("Wifi privacy enabled: wifi security=" + text);
				doOnWifiPrivacychanged(true);
				wifiPrivacyNotificationShown = true;
				return;
			case 301:
				LOGGER.warn("Wifi privacy disabled.");
				doOnWifiPrivacychanged(false);
				wifiPrivacyNotificationShown = false;
				return;
			// DCP accessibility notices apply only while the Wi-Fi privacy notice set by command
			// 300 is shown.
			case 400:
				if (wifiPrivacyNotificationShown)
				{
					LOGGER.warn("Wifi privacy enabled: dcp is accessible");
					doDcpAccessibleNotification(true);
					return;
				}
				break;
			case 401:
				if (wifiPrivacyNotificationShown)
				{
					LOGGER.warn("Wifi privacy enabled: dcp is not accessible");
					doDcpAccessibleNotification(false);
					return;
				}
				break;
			case 512:
				sendPrAsync(text);
				return;
			case 515:
				LOGGER.warn("VPN: RESTRICT_BACKGROUND_CHANGED");
				svcState.reset();
				return;
			default:
				break;
		}
	}

	/**
	 * Sends the request described by the JSON on a new thread, protecting each socket passed to
	 * the sender's callback so it bypasses the tunnel, and stores the result's name; failures are
	 * only logged.
	 */
	private void sendPrAsync(final String json)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					PrSender.Result result = PrSender.send(jsonParser.fromJson(json, PrSender.Request.class),
							moboSharedPrefs.getString(PreferenceKey.MMC_OWNER_GUID),
							moboSharedPrefs.getString(PreferenceKey.MMC_AGENT_GUID),
							moboSharedPrefs, null, new Callback()
							{
								@Override
								public void callback(Object param)
								{
									Socket socket = (Socket) param;
									protectSocket(socket);
								}
							}, false);
					moboSharedPrefs.putString(PreferenceKey.LAST_PR_RESULT, result.name());
				} catch (Exception ex)
				{
					LOGGER.error("Unable to send PR: " + ex.getMessage());
				}
			}
		}).start();
	}

	/**
	 * From state 0 or 1 it runs the full init; from any other state it re-applies the state and,
	 * when the HASVPN preference is set, queues a resume.
	 */
	private void doVpnEnable()
	{
		if (state != 0 && state != 1)
		{
			serviceManagerState.setState(state);
			if (moboSharedPrefs.getBoolean(PreferenceKey.HASVPN))
			{
				resume();
			}
			return;
		}
		init();
	}

	/**
	 * With a request id the connector allows the domain for that pending request; without one the
	 * blacklist manager allows the domain.
	 */
	private void onBlacklistProceed(String domain, boolean permanent, Integer requestId)
	{
		if (requestId != null)
		{
			scheduler.allowDomain(requestId, domain);
			return;
		}
		domainBlacklistManager.allow(domain);
	}

	/**
	 * With a request id the connector blocks the domain for that pending request; without one the
	 * blacklist manager blocks it.
	 */
	private void onBlacklistCancel(String domain, Integer requestId)
	{
		if (requestId != null)
		{
			scheduler.blockDomain(requestId.intValue(), domain);
			return;
		}
		domainBlacklistManager.block(domain);
	}

	/**
	 * The first report is compared against -1: a first DORMANT clears active-since and calls
	 * markDormant, while a first non-dormant report changes nothing but the stored direction.
	 */
	private void onPSLDataActivity(int dataDirection)
	{
		// Active-since is cleared on entering dormancy and set on leaving it, and markDormant runs
		// on every dormant report.
		if (dataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT)
		{
			statHandler.markDormant();
			if (this.dataDirection != TelephonyManager.DATA_ACTIVITY_DORMANT)
			{
				statHandler.setActiveSince(null);
				LOGGER.info("Phone State TO DORMANT!");
			}
		} else if (this.dataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT)
		{
			statHandler.setActiveSince(new Date());
			LOGGER.info("Phone State FROM DORMANT!");
		}
		this.dataDirection = dataDirection;
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("PhoneStateListener CONNECTIVITY_CHANGE, Data Activity: " + RadioStateFormatter.describeDataActivity(dataDirection));
		}
	}

	/**
	 * On a connected cellular data state: updates the connection context, shows a debug toast with
	 * the DCP endpoint when updateConnection returns true and the debug conditions hold, stores
	 * the state and checks for a DNS change.
	 */
	private void onPSLDataConnectionStateChanged(int connectionState, int networkType)
	{
		// Other connection states are ignored.
		if (connectionState != TelephonyManager.DATA_CONNECTED)
		{
			return;
		}
		if (cacheEngineContext.updateConnection(ConnectionType.CELLULAR, RadioStateFormatter.getNetworkSubType(connectionState, networkType), WifiSecurityType.NOT_APPLICABLE, moboSharedPrefs, effectiveOptimizationLevel)
				&& state != 1 && moboSharedPrefs.isDebugEnabled()
				&& (LOGGER.isDebugEnabled() || !moboSharedPrefs.getString(PreferenceKey.DCP_SERVER_REGION).equals(ServerRegion.AUTO.toString())))
		{
			try
			{
				DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig();
				uiHelper.showToast("DCP: " + dcpConfig.getProxyHostname() + ":" + dcpConfig.getProxyPort() + "\n" + cacheEngineContext.getCurrentNetwork(), 1);
			} catch (AgentNotFoundException ex)
			{
				LOGGER.error(ex.getMessage());
			}
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("PhoneStateListener ConnectionStateChange,State: " + state + " ConnectionSubType: " + cacheEngineContext.getCurrentNetwork().getSubType());
		}
		if (this.connectionState == 5)
		{
			this.connectionState = connectionState;
		} else if (connectionState != this.connectionState)
		{
			this.connectionState = connectionState;
		}
		// While established and not bonding, a system IPv4 DNS different from primaryDns clears
		// primaryDns and sends command 120, so one change is reported once until the next
		// establish sets primaryDns again.
		String currentDns = findIpv4DnsEntry(CacheUtilities.getDns(getApplicationContext()));
		if (state == 4 && primaryDns != null && currentDns != null && !currentDns.equals(primaryDns) && !pathManager.isBondingEnabled())
		{
			LOGGER.debug("DNS changed: was={} now={} network={}", primaryDns, currentDns, cacheEngineContext.getCurrentNetwork());
			String previousDns = primaryDns;
			primaryDns = null;
			if (moboSharedPrefs.isDebugEnabled())
			{
				OverlayNotifier.showToastOnContext(getApplicationContext(), "DNS restart: was=" + previousDns + " now=" + currentDns + "\n" + cacheEngineContext.getCurrentNetwork(), 1);
			}
			ServiceManager.sendCommandWithCode(getApplicationContext(), 120);
		}
	}

	@Override
	public ValidAddress getValidAddress(boolean findAll)
	{
		return getValidAddress(findAll, null);
	}

	/**
	 * Scans the interface addresses NetworkUtils selects and keeps those AddressValidator accepts.
	 * With findAll false the first valid IPv4 address returns at once; with findAll true the last
	 * valid IPv4 address found wins. IPv6 addresses are skipped for blacklisted models, for
	 * cellular forwarding off Wi-Fi and when config disallows IPv6; a kept IPv6 address also fills
	 * an empty IPv4 slot. A SocketException ends the scan with what was found.
	 */
	@Override
	public ValidAddress getValidAddress(boolean findAll, ConnectionType type)
	{
		GlobalConfig.VpnConfig vpn = MoboConfigInstance.get().getGlobal().getVpn();
		boolean allowIpV6 = vpn.allowIpV6();
		if (!allowIpV6)
		{
			LOGGER.warn("Disallowing IPv6");
		}
		ValidAddress validAddress = new ValidAddress();
		try
		{
			for (NetworkInterface ni : NetworkUtils.getNetworkInterfaces(getApplicationContext(), type, connectionDetailsManager))
			{
				Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
				while (inetAddresses.hasMoreElements())
				{
					InetAddress address = inetAddresses.nextElement();
					if (AddressValidator.isValid(address, new String[] { VPN_ADDRESSv4, VPN_ADDRESSv6 }, new String[] { VPN_6TO4_ADDRESS, VPN_ADDRESSv6 }))
					{
						if (LOGGER.isDebugEnabled())
						{
							LOGGER.debug("Valid: " + address + " interface: " + ni);
						}
						if (address instanceof Inet4Address)
						{
							validAddress.setIpv4Address(address);
							if (!findAll)
							{
								return validAddress;
							}
							continue;
						}
						if (address instanceof Inet6Address)
						{
							if (MoboConfigInstance.get().getGlobal().isIpv6BlacklistedModel(Build.MODEL))
							{
								LOGGER.warn("IPv6 not allowed for " + Build.MODEL);
								continue;
							}
							if (effectiveOptimizationLevel.isCellularForwarding() && connectionDetailsManager.getPreferredType() != ConnectionType.WIFI)
							{
								LOGGER.warn("IPv6 not allowed due to cellular traffic forwarding");
								continue;
							}
							if (!allowIpV6)
							{
								LOGGER.warn("IPv6 not allowed, VpnConfig.allowIpV6={}, safe DNS={}", Boolean.valueOf(vpn.allowIpV6()),
										Boolean.valueOf(moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)));
								continue;
							}
							if (validAddress.getIpv4Address() == null)
							{
								validAddress.setIpv4Address(address);
							}
							validAddress.setIpv6Address((Inet6Address) address);
						}
						continue;
					}
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug("invalid: " + address + " interface: " + ni);
					}
				}
			}
		} catch (SocketException ex)
		{
			LOGGER.warn("BaseVpnCacheService.getValidAddress", ex);
		}
		return validAddress;
	}

	/**
	 * Runs on each config update: reconfigures the blacklist and data whitelist, updates
	 * cellular-only agents and starts the DNS heartbeat when none exists and the tunnel is active.
	 * The heartbeat check holds this object's lock, the same one startThread and the stop task use
	 * when they change dnsHeartbeat.
	 */
	@Override
	public void callback(MoboConfig config)
	{
		refreshDomainBlacklistConfiguration(config, this.domainBlacklist);
		CacheUtilities.handleDataWhitelistConfigChange(config, moboSharedPrefs, getApplicationContext(), DataWhitelistUpdateActivity.class, LOGGER);
		pathManager.setCellularOnlyAgents(config.getGlobal().getWifiBonding().getCellularOnlyAgents());
		synchronized (this)
		{
			if (dnsHeartbeat == null && isActive())
				startDnsHeartbeat();
		}
	}

	/**
	 * Reacts to specific keys: blacklist keys reconfigure the blacklist; blacklist-enabled or safe
	 * DNS changes with safe web on send command 120; load balancing or double tap changes shut
	 * down the packet manager's handlers; load balancing with exclusions enforced and debug on
	 * also sends 120 and returns before the trace check; TRACE_PACKETS opens or closes the pcap
	 * file.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		boolean blacklistEnabledChanged = key.equalsIgnoreCase(PreferenceKey.BLACKLIST_ENABLED.getKey());
		if (blacklistEnabledChanged || key.equalsIgnoreCase(PreferenceKey.BLACKLIST_LEVEL.getKey()))
		{
			refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
		}
		if ((blacklistEnabledChanged || key.equalsIgnoreCase(PreferenceKey.DNS_USE_SAFE_DNS.getKey())) && featureManager.isSafeWebEnabled())
		{
			ServiceManager.sendCommandWithCode(getApplicationContext(), 120);
		}
		if (key.equalsIgnoreCase(PreferenceKey.WIFI_LOADBAL_ENABLED.getKey()) || key.equalsIgnoreCase(PreferenceKey.DOUBLE_TAP.getKey()))
		{
			// Local copy so a stop clearing pManager cannot null it between the check and the
			// call.
			PacketManager packetManager = pManager;
			if (packetManager != null)
			{
				packetManager.shutdownWithMessage("Resetting DNS due to bonding changes");
			}
		}
		if (key.equalsIgnoreCase(PreferenceKey.WIFI_LOADBAL_ENABLED.getKey()) && isExcludedAppsVpnEnforced() && moboSharedPrefs.isDebugEnabled())
		{
			ServiceManager.sendCommandWithCode(getApplicationContext(), 120);
			return;
		}
		if (key.equalsIgnoreCase(PreferenceKey.TRACE_PACKETS.getKey()))
		{
			// Keeps the current value when the key has been removed.
			tracePackets = preferences.getBoolean(PreferenceKey.TRACE_PACKETS.getKey(), tracePackets);
			LOGGER.warn("Trace packets: {}", Boolean.valueOf(tracePackets));
			if (tracePackets)
			{
				try
				{
					pcapFileManager.open(makePcapFile());
				} catch (IOException ex)
				{
					LOGGER.error("Error creating pcap file");
				}
				return;
			}
			pcapFileManager.close();
		}
	}

	public SecureSession getSession(SocketChannel channel)
	{
		if (channel != null)
		{
			return dcpSessions.get(channel);
		}
		return null;
	}

	/**
	 * Parks a session for reuse: clears its interest ops so it is no longer selected, then stores
	 * it under its channel. A cancelled key drops the session instead, and a session without a key
	 * is not stored.
	 */
	public void recycle(SecureSession session)
	{
		if (session != null)
		{
			if (session.getSelectionKey() != null)
			{
				try
				{
					session.getSelectionKey().interestOps(0);
				} catch (CancelledKeyException ex)
				{
					LOGGER.warn("Cancelled key, discarding secureio session");
					return;
				}
			}
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Recycling ssl: " + session);
			}
			if (session.getSelectionKey() != null)
			{
				dcpSessions.put((SocketChannel) session.getSelectionKey().channel(), session);
			}
		}
	}

	public static boolean isVpnEnabled(SettingsStore prefs)
	{
		return prefs.getBoolean(PreferenceKey.HASVPN) && prefs.getBoolean(PreferenceKey.ENABLED);
	}

	/**
	 * Each UDP reader gets an 8192-byte buffer size and its id from UdpReader.nextId.
	 */
	@Override
	public UdpReader createUDPReader(InetSocketAddress source, InetSocketAddress destination)
	{
		return new UdpReader(8192, source, destination, this, UdpReader.nextId(), this, statHandler, cacheEngineContext, proxyPlatform);
	}

	/**
	 * Uses the configured DNS servers when any exist, otherwise the query's original destination;
	 * the new forwarder is also handed to the path manager as its DNS reader.
	 */
	@Override
	public DnsReader createDNSReader(InetSocketAddress source, InetSocketAddress destination)
	{
		List<InetSocketAddress> servers = DnsForwarder.getConfiguredServers(moboSharedPrefs);
		if (servers == null)
		{
			servers = new LinkedList<InetSocketAddress>();
			servers.add(destination);
		}
		DnsForwarder forwarder = new DnsForwarder(source, servers, moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS), this, this, proxyPlatform, pathManager,
				domainBlacklistManager, statHandler, cacheEngineContext, uiHelper);
		pathManager.setDnsReader(forwarder);
		return forwarder;
	}

	/**
	 * Losing all connectivity pauses without resume and shows notification 10 once until
	 * onConnectivity clears the flag; losing cellular while on Wi-Fi only notifies, also once.
	 * Flags are checked and set under svcState's lock so two callbacks do not both notify.
	 */
	@Override
	public void onNoConnectivity(ConnectionType type)
	{
		boolean notify = false;
		if (type == ConnectionType.ALL)
		{
			pause(false);
			synchronized (svcState)
			{
				if (!svcState.noConnectivityNotified)
				{
					svcState.noConnectivityNotified = true;
					notify = true;
				}
			}
			if (notify)
			{
				uiHelper.showNotification(10, "No " + (type == ConnectionType.WIFI ? "Wi-Fi" : "cellular") + " connectivity",
						"VPN disabled. Check if you have data enabled both for this app and on this device, then reenable");
			}
		} else if (type == ConnectionType.CELLULAR && proxyPlatform.getConnectionType() == ConnectionType.WIFI)
		{
			synchronized (svcState)
			{
				if (!svcState.noCellularNotified)
				{
					svcState.noCellularNotified = true;
					notify = true;
				}
			}
			if (notify)
			{
				uiHelper.showNotification(10, "No cellular connectivity", "Check if you have cellular data enabled for this app and on this device");
			}
		}
	}

	/**
	 * Clears the flag that was set and cancels notification 10: the all-connectivity flag for any
	 * type, the cellular flag only for a cellular return; otherwise the notification is left
	 * alone.
	 */
	@Override
	public void onConnectivity(ConnectionType type)
	{
		boolean cancel;
		synchronized (svcState)
		{
			cancel = true;
			if (svcState.noConnectivityNotified)
			{
				svcState.noConnectivityNotified = false;
			} else if (type == ConnectionType.CELLULAR && svcState.noCellularNotified)
			{
				svcState.noCellularNotified = false;
			} else
			{
				cancel = false;
			}
		}
		if (cancel)
		{
			uiHelper.cancelNotification(10);
		}
	}

	protected String getCurrentConnectionName()
	{
		if (connectionDetailsManager.getActiveType() == ConnectionType.WIFI)
		{
			return ssidPrefs.getSsid();
		}
		return "cellular";
	}

	/**
	 * On connect, a preferred type different from the one recorded at establish clears safe DNS
	 * readiness; with safe DNS and the web API enabled, a new registration is then queued unless
	 * the type is NONE.
	 */
	@Override
	public void onConnectionChange(ConnectionType type, boolean connected)
	{
		if (connected)
		{
			if (currentConnectionType != connectionDetailsManager.getPreferredType())
			{
				safeDnsReady = null;
			}
			if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS) && safeDnsReady == null
					&& MoboConfigInstance.get().getGlobal().isUseAkamaiWebApi() && type != ConnectionType.NONE)
			{
				submitSafeDnsUpdate();
			}
		}
	}

	public int getOpenSockets()
	{
		return socketsOpened.get() - socketsClosed.get();
	}

	private void broadcast(Intent i)
	{
		BroadcastHelper.send(this.getApplicationContext(), i);
	}

	/**
	 * Creates or replaces the shared executor under executorLock, then submits outside the lock; a
	 * rejected submission is logged and the task is dropped.
	 */
	private void submitExecutable(Runnable runnable)
	{
		LOGGER.warn("submitExecutable");
		synchronized (executorLock)
		{
			if (taskExecutor == null || taskExecutor.isShutdown() || taskExecutor.isTerminated())
			{
				LOGGER.warn("taskExecutor reInstantiating");
				taskExecutor = Executors.newSingleThreadExecutor();
			}
		}
		try
		{
			taskExecutor.submit(runnable);
		} catch (Exception ex)
		{
			LOGGER.error("taskExecutor submit: ", ex);
		}
	}

	/**
	 * After the configured delay, fetches the proxy test URL on a new thread; only a 200 response
	 * that HttpUtils accepts counts as OK. Results are logged and shown as toasts with debug on,
	 * and the connection is disconnected whenever one was opened.
	 */
	private void enqueueVpnTest()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				GlobalConfig global = MoboConfigInstance.get().getGlobal();
				try
				{
					Thread.sleep(global.getVpn().getVpnTestDelayMS());
				} catch (InterruptedException ex)
				{
					LOGGER.warn("Sleep interrupted", ex);
				}
				boolean debug = moboSharedPrefs.isDebugEnabled();
				HttpURLConnection connection = null;
				try
				{
					connection = HttpUtils.openConnection(new URL(global.getVpn().getProxyTestUrl()), global.getHealthCheckTimeoutMs(), global.getHealthCheckTimeoutMs());
					connection.getInputStream();
					int responseCode = connection.getResponseCode();
					if (responseCode == 200 && HttpUtils.isValidResponse(connection))
					{
						LOGGER.debug("VPN test: ok");
						if (debug)
						{
							uiHelper.showToast("VPN test: OK", 1);
						}
					} else
					{
						LOGGER.error("VPN test FAILED " + responseCode);
						if (debug)
						{
							uiHelper.showToast("VPN test: FAILED!!!", 1);
						}
					}
				} catch (IOException ex)
				{
					LOGGER.warn("Error testing vpn", ex);
				} finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Throws AgentNotFoundException while readiness is unknown, so callers can tell 'not known
	 * yet' apart from false.
	 */
	@Override
	public boolean isSafeDnsReady() throws AgentNotFoundException
	{
		if (safeDnsReady == null)
		{
			throw new AgentNotFoundException("Initializing");
		}
		return safeDnsReady;
	}

	/**
	 * Resets readiness to unknown and, only when the web API is enabled in config, installs the
	 * registration function used by submitSafeDnsUpdate.
	 */
	private void initSafeDns()
	{
		safeDnsReady = null;
		if (MoboConfigInstance.get().getGlobal().isUseAkamaiWebApi())
		{
			makeSafeDnsReadyFn = new HandlerFilter()
			{
				@Override
				public Object func(Object param)
				{
					return makeSafeDnsReady();
				}

				// Registers with the web API, passing whether IPv6 is available and, when bonding
				// on Wi-Fi, a cellular network provider. Success resets the attempt counter and
				// returns TRUE. Failure marks safe DNS not ready, pauses without resume, and while
				// fewer than 60 attempts have failed queues a task that waits a second and
				// broadcasts command 121. FALSE is also returned when no shared settings are
				// published.
				private Boolean makeSafeDnsReady()
				{
					LOGGER.warn("AKAM: Safe DNS: ready={}", safeDnsReady);
					AkamaiWebApiClient client = new AkamaiWebApiClient(MoboConfigInstance.get().getGlobal().getAkamaiWebApi());
					try
					{
						SharedSettingsHolder holder = new SharedSettingsHolder();
						if (holder.getSettings() != null)
						{
							client.register(holder.getSettings().getValidAddress(true).hasIpv6Address(), moboSharedPrefs, provideNetwork());
							makeSafeAttempts = 0;
							LOGGER.warn("AKAM: Safe DNS is ready");
							return Boolean.TRUE;
						}
					} catch (Exception ex)
					{
						safeDnsReady = Boolean.FALSE;
						LOGGER.error("Error initializing Akamai web API", ex);
						pause(false, true);
						if (++makeSafeAttempts < MAX_MAKESAFE_ATTEMPTS)
						{
							submitExecutable(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										Thread.sleep(1000L);
									} catch (InterruptedException iex)
									{
										// retry anyway
									}
									LOGGER.warn("Retrying VPN_RESUME_FROM_PAUSE");
									broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 121));
								}
							});
						} else
						{
							LOGGER.error("Unable to call IPtracker after {} attempts", Integer.valueOf(makeSafeAttempts));
						}
					}
					return Boolean.FALSE;
				}
			};
		}
	}

	/**
	 * Only with Wi-Fi preferred and bonding on: returns a provider whose sockets and name lookups
	 * go over the cellular network. Returns null otherwise or when no cellular network can be
	 * found.
	 */
	private NetworkProvider provideNetwork()
	{
		if (connectionDetailsManager.getPreferredType() == ConnectionType.WIFI && pathManager.isBondingEnabled())
		{
			try
			{
				final Network cellular = NetworkUtils.getNetwork(getApplicationContext(), ConnectionType.CELLULAR);
				return new NetworkProvider()
				{
					@Override
					public SocketBinder getSocketBinder()
					{
						return new SocketBinder()
						{
							@Override
							public void bindSocket(Socket socket, SocketAddress address)
							{
								// Binding a TCP socket needs API 21 and a datagram socket API 22;
								// on older builds a debug assertion fires and the socket stays
								// unbound.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								{
									try
									{
										cellular.bindSocket(socket);
									} catch (IOException ex)
									{
										LOGGER.warn("Unable to bind to cellular", ex);
									}
									return;
								}
								DebugFlags.assertTrue(false, "Bonding not supported");
							}

							@Override
							public void bindDatagramSocket(DatagramSocket socket, SocketAddress address)
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
								{
									try
									{
										cellular.bindSocket(socket);
									} catch (IOException ex)
									{
										LOGGER.warn("Unable to bind to cellular");
									}
									return;
								}
								DebugFlags.assertTrue(false, "Bonding not supported");
							}
						};
					}

					@Override
					public InetAddress[] getAllByName(String host) throws IOException
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							return cellular.getAllByName(host);
						}
						DebugFlags.assertTrue(false, "Bonding not supported");
						return InetAddress.getAllByName(host);
					}
				};
			} catch (AgentNotFoundException ex)
			{
				LOGGER.warn("Unable to get cellular network");
			}
		}
		return null;
	}

	/**
	 * Queues a registration only when safe DNS is on, a registration function exists and readiness
	 * is unknown, and returns true in that case. On success the task stores TRUE and broadcasts
	 * command 121; establish uses the return value to defer building the tunnel.
	 */
	public boolean submitSafeDnsUpdate()
	{
		if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS) && makeSafeDnsReadyFn != null && safeDnsReady == null)
		{
			submitExecutable(new Runnable()
			{
				@Override
				public void run()
				{
					if ((Boolean) makeSafeDnsReadyFn.func(null))
					{
						safeDnsReady = Boolean.TRUE;
						broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 121));
					}
				}
			});
			return true;
		}
		return false;
	}

	protected abstract void doDcpAccessibleNotification(boolean accessible);

	protected abstract void doOnWifiPrivacychanged(boolean enabled);

	public abstract PreferenceKey getPrefHasVpn();

	/**
	 * Does nothing in this class.
	 */
	public void tagSocket(SocketChannel channel, int tag)
	{
	}

	/**
	 * Licensed lifecycle: each callback runs the service's Impl method, and after a start command
	 * that did not enable, a pause without resume or a revoke, it stops the service unless
	 * shouldKeepRunning is true. The service is held through a WeakReference.
	 */
	public static class MoboForegroundServiceType implements ServiceType
	{
		protected final WeakReference<BaseVpnCacheService> service;

		public MoboForegroundServiceType(BaseVpnCacheService service)
		{
			this.service = new WeakReference<BaseVpnCacheService>(service);
		}

		@Override
		public final void create()
		{
			service.get().onCreateImpl();
		}

		/**
		 * Returns START_STICKY even when it has just stopped the service.
		 */
		@Override
		public int startCommand(Intent intent, int flags, int startId)
		{
			if (!service.get().onStartCommandImpl(intent, flags, startId) && !shouldKeepRunning())
			{
				stop();
			}
			return START_STICKY;
		}

		@Override
		public void start()
		{
			service.get().startImpl();
		}

		@Override
		public final void pause(boolean resume, String reason, boolean forceAll)
		{
			service.get().pauseImpl(resume, reason, forceAll);
			if (!resume && !shouldKeepRunning())
			{
				stop();
			}
		}

		@Override
		public final void revoke()
		{
			service.get().onRevokeImpl();
			if (!shouldKeepRunning())
			{
				stop();
			}
		}

		/**
		 * After cleanup, schedules a start of the client's service class one second later through
		 * AlarmManager when restart was called or the service should keep running; restartCalled
		 * is cleared first, so one restart request schedules one alarm.
		 */
		@Override
		public final void destroy()
		{
			service.get().onDestroyImpl();
			Context context = service.get();
			if (service.get().restartCalled || shouldKeepRunning())
			{
				service.get().restartCalled = false;
				LOGGER.warn("onDestroy: scheduling to restart service");
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(context.getApplicationContext(), service.get().clientContext.getServiceClass())
						.setClass(context.getApplicationContext(), service.get().clientContext.getServiceClass());
				PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), RESTART_CODE, intent, 0);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent);
			}
		}

		protected boolean shouldKeepRunning()
		{
			return !ConnectivityPoller.isActive();
		}

		protected final void stop()
		{
			service.get().stopOnly();
		}
	}

	/**
	 * Base of the service types used without a licence. It holds the service weakly and lets it
	 * create, pause, revoke and destroy as usual; subclasses decide what a start does.
	 */
	public abstract static class WeakServiceType implements ServiceType
	{
		protected final WeakReference<BaseVpnCacheService> serviceReference;

		protected WeakServiceType(BaseVpnCacheService service)
		{
			this.serviceReference = new WeakReference<BaseVpnCacheService>(service);
		}

		@Override
		public void create()
		{
			serviceReference.get().onCreateImpl();
		}

		/**
		 * Stops the service when it is not to stay; always returns 1, which is START_STICKY.
		 */
		@Override
		public int startCommand(Intent intent, int flags, int startId)
		{
			if (!serviceReference.get().onStartCommandImpl(intent, flags, startId))
			{
				stopServiceOnly();
			}
			return START_STICKY;
		}

		@Override
		public void start()
		{
			serviceReference.get().startImpl();
		}

		/**
		 * A pause without resume stops the service when connectivity is lost.
		 */
		@Override
		public void pause(boolean resume, String reason, boolean forceAll)
		{
			serviceReference.get().pauseImpl(resume, reason, forceAll);
			if (!resume && isConnectivityLost())
			{
				stopServiceOnly();
			}
		}

		/**
		 * Unlike the licensed type, revoke and destroy here only run the Impl methods and neither
		 * stop nor reschedule the service.
		 */
		@Override
		public void revoke()
		{
			serviceReference.get().onRevokeImpl();
		}

		@Override
		public void destroy()
		{
			serviceReference.get().onDestroyImpl();
		}

		public abstract boolean isConnectivityLost();

		protected final void stopServiceOnly()
		{
			serviceReference.get().stopOnly();
		}
	}

	/**
	 * Picks the notification text when none is passed: the background text unless the VPN is
	 * STARTED, then a cellular or Wi-Fi variant chosen by the first enabled feature (safe web,
	 * then optimisation on cellular; safe web, boost, then privacy on Wi-Fi), keeping the
	 * background text when none is enabled. Template variables are then filled from the stored
	 * context in every case.
	 */
	final class NotificationTextBuilder
	{
		private Context context;

		NotificationTextBuilder(Context context)
		{
			this.context = context;
		}

		final String buildNotificationText(String passedText)
		{
			String overlayText = passedText;
			if (overlayText == null)
			{
				overlayText = getApplicationContext().getString(R.string.notification_running_background);
				if (serviceManagerState.getVpnState() == VpnState.STARTED)
				{
					if (connectionDetailsManager.getPreferredType() == ConnectionType.CELLULAR)
					{
						if (featureManager.isSafeWebEnabled())
						{
							overlayText = getApplicationContext().getString(R.string.notification_running_cell_protected);
						} else if (featureManager.isOptimizationEnabled())
						{
							overlayText = getApplicationContext().getString(R.string.notification_running_cell_optimized);
						}
					} else
					{
						if (featureManager.isSafeWebEnabled())
						{
							overlayText = getApplicationContext().getString(R.string.notification_running_wifi_protected);
						} else if (featureManager.isWifiBoostEnabled())
						{
							overlayText = getApplicationContext().getString(R.string.notification_running_wifi_boosted);
						} else if (featureManager.isWifiPrivacyEnabled())
						{
							overlayText = getApplicationContext().getString(R.string.notification_running_wifi_secured);
						}
					}
				}
			}

			return OverlayNotifier.replaceTemplateVariables(overlayText, this.context);
		}
	}
}
