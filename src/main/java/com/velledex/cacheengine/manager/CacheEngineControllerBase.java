package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheAllocator;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.ServerQuotaManager;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cache.tasks.AgentTaskHandler;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.account.match.AccountManagerLookup;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.json.JsonDecoder;
import com.velledex.json.JsonParser;
import com.velledex.managementconsole.ConnectivityMonitor;
import com.velledex.managementconsole.IoIntervals;
import com.velledex.managementconsole.ManagementConsoleManager;
import com.velledex.managementconsole.MmcClient;
import com.velledex.managementconsole.PayloadSerializer;
import com.velledex.managementconsole.Scheduler;
import com.velledex.managementconsole.StatsDebugStore;
import com.velledex.mmc.tasks.DefaultAgentTaskHandler;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.ConnectionTypeHolder;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.WifiSecurityType;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.storage.CacheKeyTracker;
import com.velledex.usage.aggregation.DataUsageAggregator;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.util.Random;

import org.slf4j.Logger;

/**
 * Starts the client around the engine: its paths and config, the management-console client (which
 * uploads the stats and whose session the registration loop runs), the data-usage aggregation, and
 * the periodic check of whether the console lets the client run. A client the console disables is
 * stopped. The platform's part comes through the hooks.
 */
public abstract class CacheEngineControllerBase {

	protected final Logger log = LoggerProvider.INSTANCE.getLogger(getClass().getSimpleName());

	protected final SettingsStore settingsStore;
	protected final ClientContext clientContext;
	protected final ConnectivityMonitor connectivityMonitor;
	protected final ObjectStoreManager objectStoreManager;
	protected final TelephonyManager2 telephonyManager;
	protected final IoIntervals ioIntervals;
	protected final PayloadSerializer payloadSerializer;
	protected final Scheduler mmcScheduler;
	/** The problem-report helper the console's tasks use. */
	protected final PrHelper preferenceHelper;
	protected final TaskManager taskManager = new TaskManager();

	/** The data-usage database the aggregation writes and the console posts from. */
	protected final DataUsageDataSourceFactory statsStore;
	/** Where the proxy records usage samples until they are aggregated. */
	protected final DataUsageIntermediateStorage statsListener;
	/** The blocked domains, kept out of the aggregated statistics. */
	protected final DomainBlacklist statsFilter;
	protected final DataUsageAggregator statsScheduler = DataUsageAggregator.INSTANCE;
	protected GlobalConfig statsConfig;

	/** The console client: it uploads the stats, and the registration loop runs its passes. */
	protected ManagementConsoleManager statsUploader;
	protected ManagementConsoleManager mmcSession;
	protected PreferencesManager preferencesStore;
	protected AgentPreferences mmcProfile;

	private final ConnectionPolicy connectionPolicy;
	private final EventBus eventBus;
	private final EngineStarter engineStarter;
	private final DomainBlacklistUpdater domainBlacklistUpdater;
	private final JsonDecoder jsonParser;
	private final MmcClient mmcClient;
	private final CacheUsageTracker cacheService;
	private final FeatureManager featureManager;
	private final AccountManagerLookup accountLookup = new AccountManagerLookup() { };
	private boolean started;

	protected CacheEngineControllerBase(NetworkInfoProvider networkInfoProvider,
			ConnectivityMonitor connectivityMonitor,
			ClientContext clientContext,
			SettingsStore settingsStore,
			NetworkInfo2 networkInfo2,
			DevicePlatform engineSupport,
			ObjectStoreManager objectStoreManager,
			TelephonyManager2 telephonyManager,
			DataUsageDataSourceFactory dataUsageFactory,
			DataUsageIntermediateStorage dataUsageSource,
			CommandListener proxyListener,
			ConnectionPolicy connectionPolicy,
			Random random,
			EventBus eventBus,
			CacheKeyTracker cacheKey,
			EngineStarter engineStarter,
			DomainBlacklistUpdater domainBlacklistUpdater,
			JsonDecoder jsonParser,
			ServerQuotaManager serverQuotaManager,
			MmcClient mmcClient,
			Scheduler scheduler,
			IoIntervals ioIntervals,
			DomainBlacklist domainBlacklist,
			CacheManager cacheManager,
			MitmBaseAction mitmBaseAction,
			CacheUsageTracker cacheService,
			PayloadSerializer payloadSerializer,
			PrHelper prHelper,
			FeatureManager featureManager)
	{
		this.connectivityMonitor = connectivityMonitor;
		this.clientContext = clientContext;
		this.settingsStore = settingsStore;
		this.objectStoreManager = objectStoreManager;
		this.telephonyManager = telephonyManager;
		this.statsStore = dataUsageFactory;
		this.statsListener = dataUsageSource;
		this.connectionPolicy = connectionPolicy;
		this.eventBus = eventBus;
		this.engineStarter = engineStarter;
		this.domainBlacklistUpdater = domainBlacklistUpdater;
		this.jsonParser = jsonParser;
		this.mmcClient = mmcClient;
		this.mmcScheduler = scheduler;
		this.ioIntervals = ioIntervals;
		this.statsFilter = domainBlacklist;
		this.cacheService = cacheService;
		this.payloadSerializer = payloadSerializer;
		this.preferenceHelper = prHelper;
		this.featureManager = featureManager;
		statsScheduler.setServerQuotaManager(serverQuotaManager);
	}

	/**
	 * Starts the client once; later calls do nothing. A failure is logged and shown.
	 */
	public final synchronized void start()
	{
		if (started)
		{
			return;
		}
		started = true;
		try
		{
			ensurePaths();
			installConfigFile();
			statsConfig = MoboConfigInstance.get().getGlobal();
			eventBus.register(this);
			onConnectionTypeChanged(null);

			preferencesStore = objectStoreManager.getPreferencesManager();
			AccountManager accountManager = objectStoreManager.getAccountManager();
			DirectoryReaderFactory directoryReaderFactory = createDirectoryReaderFactory();
			// The component's JSON decoder is its JsonParser, which the console also writes with.
			statsUploader = new ManagementConsoleManager(mmcScheduler.clock, connectivityMonitor, preferencesStore,
					new StatsDebugStore(), telephonyManager, settingsStore, new CacheAllocator(), mmcClient,
					objectStoreManager, statsFilter, statsStore.getDomainStatisticDataSource(), domainBlacklistUpdater,
					accountManager, accountLookup, directoryReaderFactory, (JsonParser) jsonParser, mmcScheduler,
					ioIntervals, eventBus, statsStore.getWifiSessionSource(), statsStore.getNetworkAccessPointDataSource(),
					cacheService, payloadSerializer, preferenceHelper, featureManager);
			mmcSession = statsUploader;
			setupStats(new DefaultAgentTaskHandler(accountManager, accountLookup, directoryReaderFactory, cacheService));
			startMmcRegistration(preferencesStore);
			taskManager.register(new ClientEnabledCheck(engineStarter, connectionPolicy, settingsStore, telephonyManager),
					ioIntervals.getSleepMillis());
			restrictTethering(true);
		}
		catch (RuntimeException e)
		{
			log.error("Cannot start the client", e);
			showError(String.valueOf(e.getMessage()));
		}
	}

	/** Keeps the console client's view of the connection current. */
	@Subscribe
	public final void onConnectionTypeChanged(ConnectionTypeHolder changed)
	{
		connectivityMonitor.connectionType = connectionPolicy.getActiveType();
		connectivityMonitor.connected = connectionPolicy.getActiveType() != ConnectionType.NONE;
	}

	/**
	 * The profile the agent registers under: its stored preferences, with the owner GUID stored in
	 * the settings, else the configured default.
	 */
	protected final AgentPreferences createMmcProfile(final PreferencesManager preferences)
	{
		AgentPreferences profile = preferences.getActualPreferences();
		String ownerGuid = settingsStore.getString(PreferenceKey.MMC_OWNER_GUID);
		if (ownerGuid == null || ownerGuid.isEmpty())
		{
			ownerGuid = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
		}
		profile.setOwnerGuid(ownerGuid);
		return profile;
	}

	/** The console disabled the client: the engine stops, and the stop is not reported back. */
	protected final void disableClient()
	{
		stopEngine(MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage(), false);
	}

	protected abstract void installConfigFile();

	protected abstract void ensurePaths();

	protected abstract void setupStats(AgentTaskHandler agentTaskHandler);

	protected abstract DirectoryReaderFactory createDirectoryReaderFactory();

	protected abstract WifiSecurityType getWifiSecurityType(ConnectionType connectionType);

	protected abstract void restrictTethering(boolean setActive);

	protected abstract void startMmcRegistration(PreferencesManager preferences);

	protected abstract void showError(String message);

	protected abstract void stopEngine(String message, boolean reportToMmc);
}
