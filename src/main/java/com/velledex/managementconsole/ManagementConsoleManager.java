/*
 * Drives the agent's periodic exchange with the management console server. Each pass, runTasks
 * registers the agent when no GUID is stored, tracks days active and, when the scheduler allows,
 * calls postLogs. postLogs first fetches agent tasks from the server and runs them. It then zips
 * statistics, a browser summary, queued task results, system info and deduplicated log events into
 * one post, and puts those items back if the post fails. It goes on to post network access points,
 * domain statistics in batches of up to 50 rows, and wifi sessions, marking the rows as posted in
 * their data sources. Flags, the held domain batch and the last-post time live in fields that
 * these methods share without locks, apart from the synchronized blocks on the task-result list
 * and on pendingStatKeys.
 */
package com.velledex.managementconsole;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.MoboLoggingEventMessage;
import com.velledex.agent.messaging.MoboPostLogType;
import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.SystemInfoMessage;
import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.agent.messaging.model.AgentConfig;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ContentFormat;
import com.velledex.agent.messaging.model.DomainStatisticFromClient;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.ExpirationMode;
import com.velledex.agent.messaging.model.ExpirationPeriod;
import com.velledex.agent.messaging.model.Message;
import com.velledex.agent.messaging.model.MoboManagerResult;
import com.velledex.agent.messaging.model.NetworkAccessPointFromClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.Statistic;
import com.velledex.agent.messaging.model.StatisticResult;
import com.velledex.agent.messaging.model.UrlExpiration;
import com.velledex.agent.messaging.model.WifiSessionsFromClient;
import com.velledex.agent.messaging.model.WifiSessionsResult;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.SetupWizard;
import com.velledex.common.account.match.AccountManagerLookup;
import com.velledex.common.compression.Compressor;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.ErrorReporter;
import com.velledex.common.logging.ErrorReporterFactory;
import com.velledex.common.logging.LogEvent;
import com.velledex.common.logging.stats.ObjectStatKey;
import com.velledex.common.logging.stats.PageStatKey;
import com.velledex.common.logging.stats.StatAccount;
import com.velledex.common.logging.stats.StatKey;
import com.velledex.common.logging.stats.StatKeyEntry;
import com.velledex.common.logging.stats.StatSample;
import com.velledex.common.logging.stats.SyncStatKey;
import com.velledex.common.store.account.AccountKey;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.NetworkAccessPointDataSource;
import com.velledex.common.store.datasource.WifiSessionsDataSource;
import com.velledex.common.data.store.ObjectStoreException;
import com.velledex.common.store.odb.ObjectStoreHandle;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.store.prefs.PreferenceEntryKey;
import com.velledex.settings.PreferenceValue;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.store.rows.NetworkAccessPointRow;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.core.lang.BuildInfo;
import com.velledex.util.text.StringUtils;
import com.velledex.json.JsonParser;
import com.velledex.mmc.AppRestarter;
import com.velledex.cache.CacheAllocator;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.mmc.ClientVersion;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.mmc.support.DeviceGuidInfo;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.cache.tasks.AgentTaskHandler;
import com.velledex.mmc.tasks.AgentTaskRunner;
import com.velledex.mmc.tasks.DefaultAgentTaskHandler;
import com.velledex.mmc.tasks.ManagementConsole;
import com.velledex.settings.Clock;
import com.velledex.settings.Codec;
import com.velledex.settings.DateFormatter;
import com.velledex.settings.DebugFileWriter;
import com.velledex.settings.DeviceInfo;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.StringCipher;
import com.velledex.util.pair.DirectoryReaderFactory;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Implements ManagementConsole. postAgentMessages passes this instance to each AgentTaskRunner, so
 * tasks can reach the account manager, preferences and object store. Tasks can also queue results
 * through addAgentUtilTaskResult or request a full update through setForceUpdate.
 */
public final class ManagementConsoleManager implements ManagementConsole {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(ManagementConsoleManager.class.getSimpleName());

    private static final ErrorReporter errorReporter = ErrorReporterFactory.getReporter(ManagementConsoleManager.class);

	/**
	 * Static, so it is shared by every instance and replaced on each buildSystemInfo call.
	 */
	private static DeviceGuidInfo deviceGuidInfo = null;

    private final Clock clock;
	
	private static final Class<?>[] serializableClasses = new Class<?>[] { 
			ClientResult.class, 

			AgentConfig.class,
			UrlExpiration.class,
			ExpirationMode.class,
			ExpirationPeriod.class, };

	/**
	 * loadCredentialKeys returns cachedCredentialKeys when it is non-null, otherwise the lazily
	 * decrypted array; both fields are static, so all instances share them.
	 */
	static private String[] cachedCredentialKeys = null;
	static private String[] decryptedCredentialKeys = null;
	/**
	 * Guards the lazy fill of the credential key arrays in loadCredentialKeys.
	 */
	static private Object credentialLock = new Object();
	
	/**
	 * Static and shared by every instance; the constructor resets it to an empty string, and
	 * runTasks fetches it again whenever it is missing or empty.
	 */
	private static String phoneNumber;
	private static String deviceId;
	
	/**
	 * Uses the configured maximum only when it is positive. A value of 0 or less gives a capacity
	 * of 10, and a value of 200 gives 200.
	 */
	private static final int eventLogQueueSize 
		= (MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() > 0) 
			? MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() : 10;
	/**
	 * A bounded static deque drained by postLogs. requeueLogs puts unsent events back at the front
	 * with offerFirst and stops once the deque is full.
	 */
	private static final BlockingDeque<LogEvent> eventLogQueue = new LinkedBlockingDeque<LogEvent>(eventLogQueueSize);  	

	/**
	 * Set to true once, under the monitor passed to runTasks, when the first successful post after
	 * registration wakes the waiting threads.
	 */
	private Boolean registered = false;


	/**
	 * Starts as true, and while it stays true postLogs asks postAgentMessages to send the
	 * force-update header. It is cleared after a registration attempt returns in runTasks, or
	 * after the tasks from a JSON agent message have run.
	 */
	private final AtomicBoolean firstTimeStartup = new AtomicBoolean(true);
	/**
	 * Set through setForceUpdate. postAgentMessages clears it as soon as it has added the
	 * force-update header, before the server call, so a failed call does not resend the flag on
	 * its own.
	 */
	private final AtomicBoolean forceFullUpdate = new AtomicBoolean();
	
	/**
	 * Set by gatherDomainStatistics when a batch comes back full, which keeps the postStats loop
	 * in postLogs going for another batch.
	 */
	private boolean moreStatsToPost = false;
	/**
	 * Either 0 or 1. It is 1 when the current domain batch carries a resource-activity entry for
	 * days active, and updateDomainStatisticsPosted then records that entry once the post
	 * succeeds.
	 */
	private int resourceActivityPending = 0;
	/**
	 * The daysActive value sent in a resource-activity entry that has not been confirmed yet. 0
	 * means none is outstanding, and gatherDomainStatistics builds a new entry only while this is
	 * 0.
	 */
	private long pendingDaysActive = 0;
	private int statsPostCount = 0;
	/**
	 * Passed as text to getRowsToPost and parsed back to 50 to tell whether the batch came back
	 * full.
	 */
	private final String batchSize = "50";

	
	/**
	 * Queued task results, newest first, mirrored as JSON in the AGENT_UTIL_TASK_RESULT_QUEUE
	 * preference. The list itself is the lock for every read and write.
	 */
	private LinkedList<AgentUtilTaskResult> agentUtilTaskResults = new LinkedList<AgentUtilTaskResult>();

	/**
	 * Reused for every post in postLogs and postStats and cleared before each one. Keys are
	 * message type strings from MoboPostLogType.
	 */
	private final Map<String, List<? extends Message>> payloadMap = new HashMap<String, List<? extends Message>>();
	private final AccountUsageTracker accountUsageTracker = new AccountUsageTracker();
	private final ConnectivityMonitor connectivity;

	/**
	 * Changed only through setRegistrationState, which posts each new value on the event bus.
	 */
	private RegistrationState registrationState = RegistrationState.UNKNOWN;
	/**
	 * Compared directly against the difference of two clock.now() values in runTasks, so it must
	 * use the same unit as that clock.
	 */
	private final int activeDaysInterval = MoboConfigInstance.get().getGlobal().getActiveDaysInterval();

	
	/**
	 * Set when the phone number or device id in the mobile properties changed. postLogs then sends
	 * system info and clears the flag.
	 */
	private boolean mobilePropsUpdated = false;
	/**
	 * Keeps updateMobileProperties to a single saving call per instance from runTasks.
	 */
	private boolean mobilePropsChecked = false;
	
	

	/**
	 * Rows of the batch gathered last. updateDomainStatisticsPosted marks exactly these rows as
	 * posted after a successful post.
	 */
	private List<DomainStatisticRow> domainStatistics = null;
	/**
	 * The built batch, held until a post succeeds. After a failed post, postStats resends this
	 * object instead of gathering again.
	 */
	private DomainStatisticResult pendingDomainStats = null;
	/**
	 * Set to true by runTasks before each postLogs call. Only a successful or empty domain
	 * statistics post, or stats being disabled, clears it.
	 */
	private boolean statsPostFailed = false;
	
	/**
	 * Two hours in milliseconds (7,200,000), the boundary used to schedule periodic system info
	 * posts.
	 */
	private final long postIntervalMillis = 2 * 60 * 60 * 1000; 
	/**
	 * Starts at construction time, so the first periodic system info post waits for the next
	 * two-hour boundary, unless another trigger in postLogs fires first.
	 */
	private long lastSystemInfoPost = System.currentTimeMillis();
	/**
	 * Starts as true and is set again by runTasks before each postLogs call. postLogs clears it
	 * when the main post returns or there is nothing to send, and a true value after the post puts
	 * the payload back.
	 */
	private boolean postPending = true;

	/**
	 * Browser summary statistics put back after a failed post. They are guarded by the
	 * pendingStatKeys lock and returned by buildBrowserSummaryStats before any new summaries.
	 */
	private final List<StatisticResult> pendingStatistics = new LinkedList<StatisticResult>();

	private final StatsDebugStore statsStore;
	/**
	 * The start of the domain statistics window, read from preferences by postStats.
	 * collectNetworkAccessPoints and collectWifiSessions also use it as their server time.
	 */
	private long lastPostTime = 0;
	/**
	 * Time of the last summary boundary drained by buildBrowserSummaryStats; it starts at
	 * construction time.
	 */
	private volatile long lastSummaryTime = System.currentTimeMillis(); 

	/**
	 * Reusable buffer that postLogs drains the event queue into, sized to the queue's capacity.
	 */
	private final List<LogEvent> pendingLogEvents = new ArrayList<LogEvent>(eventLogQueueSize);

	/**
	 * The last distinct log event sent, with its time and the number of identical events seen
	 * since, used by postLogs to fold repeats into one summary.
	 */
	private MoboLoggingEventMessage lastLogEvent = null;
	private Date lastLogEventTime = null;
	private int duplicateCount = 0;
	/**
	 * The configured window in minutes turned into milliseconds; 5 minutes gives 300,000.
	 */
	private final int dupWindowMillis = MoboConfigInstance.get().getGlobal().getDupMessageCheckWindowMinutes() * 60 * 1000;
	
	/**
	 * Rows read for the current wifi session and access point posts, kept so the markPosted calls
	 * update exactly what was sent.
	 */
	List<WifiSessionRow> wifiSessionRows = null;
	List<NetworkAccessPointRow> networkAccessPointRows = null;
	
    private final MmcClient mmcClient;
    private final PreferencesManager preferencesManager;
    private final TelephonyManager2 telephonyManager;
    private final SettingsStore mobolizePrefs;
    private final CacheAllocator cacheAllocator;
    private final ObjectStoreManager objectStore;
    private final DomainBlacklist domainBlacklist;
    private final DomainStatisticDataSource domainStatSource;
    private final DomainBlacklistUpdater blacklistUpdater;
    private final AccountManager accountManager;
    private final AccountManagerLookup accountLookup;
    private final DirectoryReaderFactory directoryReaderFactory;
    private JsonParser jsonParser;
    private final PayloadSerializer payloadSerializer;

	private final Scheduler scheduler;
	private final IoIntervals ioIntervals;
	private final EventBus eventBus;
	private final WifiSessionsDataSource wifiSessionsSource;
	private final NetworkAccessPointDataSource networkAccessPointSource;
	private AgentPreferences agentPreferences = null;
	private final PrHelper problemReportHelper;
	private final FeatureManager safeWebChecker;
	/**
	 * The same list object as statsStore.pendingStatKeys. This class synchronizes on it when
	 * reading or clearing pending stats and the requeued browser summaries.
	 */
	private final LinkedList<StatKeyEntry> pendingStatKeys;
	private final CacheUsageTracker cacheUsageSource;

    /**
     * Every collaborator except clock, payloadSerializer and safeWebChecker is checked, and a null
     * one throws NullPointerException with its own message before any field is assigned.
     */
    public ManagementConsoleManager(Clock clock,
			ConnectivityMonitor connectivity,
			PreferencesManager preferencesManager,
			final StatsDebugStore statsStore,
			final TelephonyManager2 telephonyManager,
			final SettingsStore mobolizePrefs,
			CacheAllocator configCacheAllocator,
			MmcClient mmcClient,
			final ObjectStoreManager objectStore,
			final DomainBlacklist domainBlacklist,
			final DomainStatisticDataSource domainStatSource,
			final DomainBlacklistUpdater blacklistUpdater,
			final AccountManager accountManager,
			final AccountManagerLookup accountLookup,
			final DirectoryReaderFactory directoryReaderFactory,
			final JsonParser jsonParser,
		    final Scheduler scheduler,
		    final IoIntervals ioIntervals,
		    EventBus eventBus,
		    final WifiSessionsDataSource wifiSessionsSource,
		    final NetworkAccessPointDataSource networkAccessPointSource,
		    final CacheUsageTracker cacheUsage,
		    final PayloadSerializer payloadSerializer,
		    final PrHelper problemReportHelper,
		    final FeatureManager safeWebChecker) throws NullPointerException {

    	if (connectivity == null) {
    		throw new NullPointerException("MmcContext cannot be null");
    	}
    	if (preferencesManager == null) {
    		throw new NullPointerException("PreferencesManagerAPI cannot be null");
    	}
    	if (statsStore == null) {
    		throw new NullPointerException("StatisticsResults cannot be null");
    	}
    	if (telephonyManager == null) {
    		throw new NullPointerException("TelephonyManager cannot be null");
    	}
    	if (mobolizePrefs == null) {
    		throw new NullPointerException("SettingsStore cannot be null");
    	}
    	if (configCacheAllocator == null) {
    		throw new NullPointerException("DynamicCacheAllocator cannot be null");
    	}
    	if (mmcClient == null) {
    		throw new NullPointerException("MmcCommunications cannot be null");
    	}
    	if (objectStore == null) {
    		throw new NullPointerException("ObjectStoreManagerAPI cannot be null");
    	}
    	if (domainBlacklist == null) {
    		throw new NullPointerException("DomainBlacklistAPI cannot be null");
    	}
    	if (domainStatSource == null) {
    		throw new NullPointerException("DomainStatisticDataSourceAPI cannot be null");
    	}
    	if (blacklistUpdater == null) {
    		throw new NullPointerException("DomainBlacklistUpdaterAPI cannot be null");
    	}
    	if (accountManager == null) {
    		throw new NullPointerException("AccountManagerAPI cannot be null");
    	}
    	if (accountLookup == null) {
    		throw new NullPointerException("AccountManagerLookupAPI cannot be null");
    	}
        if (directoryReaderFactory == null) {
        	throw new NullPointerException("DirectoryReaderFactoryAPI cannot be null");
        }    	
    	if (jsonParser == null) {
    		throw new NullPointerException("JsonParser cannot be null");
    	}
    	if (scheduler == null) {
			throw new NullPointerException("Scheduler cannot be null");
		}
    	if (ioIntervals == null) {
			throw new NullPointerException("MmcIoIntervals cannot be null");
		}
    	if (eventBus == null) {
			throw new NullPointerException("EventBus cannot be null");
		}
    	if (wifiSessionsSource == null) {
			throw new NullPointerException("WifiSessionsDataSourceAPI cannot be null");
		}
    	if (networkAccessPointSource == null) {
			throw new NullPointerException("NetworkAccessPointDataSource cannot be null");
		}
		if (cacheUsage == null) {
			throw new NullPointerException("CacheUsage cannot be null");
		}
		if (problemReportHelper == null) {
			throw new NullPointerException("ProblemReportHelper cannot be null");
		}
    	
    	this.clock = clock;
    	this.connectivity = connectivity;
    	this.mmcClient = mmcClient;
    	this.preferencesManager = preferencesManager;
    	this.statsStore = statsStore;
    	this.telephonyManager = telephonyManager;
    	this.mobolizePrefs = mobolizePrefs;
    	this.cacheAllocator = configCacheAllocator;

    	this.objectStore = objectStore;
    	this.domainBlacklist = domainBlacklist;
    	this.domainStatSource = domainStatSource;
    	this.blacklistUpdater = blacklistUpdater;
    	this.accountManager = accountManager;
    	this.accountLookup = accountLookup;
        this.directoryReaderFactory = directoryReaderFactory;
    	this.jsonParser = jsonParser;
    	this.payloadSerializer = payloadSerializer;
        this.scheduler = scheduler;
        this.ioIntervals = ioIntervals;
        this.eventBus = eventBus;
        this.wifiSessionsSource = wifiSessionsSource;
        this.networkAccessPointSource = networkAccessPointSource;
        this.problemReportHelper = problemReportHelper;

        // phoneNumber is static, so building a new instance also blanks it for any other instance,
        // and the next runTasks fetches it again.
        phoneNumber = "";
        // A first snapshot of the preferences. runTasks replaces it with a fresh one on each
        // connected pass.
        agentPreferences = this.preferencesManager.getActualPreferences();

        pendingStatKeys = this.statsStore.pendingStatKeys;
        this.cacheUsageSource = cacheUsage;
        this.safeWebChecker = safeWebChecker;
    }

	/**
	 * Builds a new mutable map of request headers that every server call starts from; callers add
	 * or overwrite entries. Booleans are sent as "true" or "false", the phone number only when the
	 * config allows it, and the email only when it is non-empty.
	 */
	private Map<String, String> buildBasicParameterMap(AgentPreferences preferences) {
		String mmcAgentGuid = preferences.agentGuid;
		final int mmcAgentVersion = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion(); 
		String mmcDeviceGuid = DeviceGuidInfo.resolve(telephonyManager, mobolizePrefs).guid;
		String fcmToken = mobolizePrefs.getString(PreferenceKey.FCM_TOKEN);
		
		String agentBuild = telephonyManager.getBuildName();
		if (agentBuild == null) {
			agentBuild = "unknown";
		}
		String licenseInfo = new HashMap<String, String>().toString();
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(AgentRequestHeader.AGENT_GUID.getToken(), mmcAgentGuid);
		paramMap.put(AgentRequestHeader.DEVICE_GUID.getToken(), mmcDeviceGuid);
		paramMap.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(mmcAgentVersion));
		paramMap.put(AgentRequestHeader.AGENT_BUILD.getToken(), agentBuild);
		paramMap.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), licenseInfo);
		paramMap.put(AgentRequestHeader.FCM_TOKEN.getToken(), fcmToken);
		// The optimization level preference is sent as stored, even if it is null.
		paramMap.put(AgentRequestHeader.OPTIMIZATION_LEVEL.getToken(),
				mobolizePrefs.getString(PreferenceKey.OPTIMIZATION_LEVEL));
		paramMap.put(AgentRequestHeader.WIFI_PRIVACY.getToken(),
				mobolizePrefs
				.getBoolean(PreferenceKey.WIFI_PRIVACY) ? "true" : "false");
		paramMap.put(AgentRequestHeader.PROTECT_SECURE_WIFIS.getToken(), 
			mobolizePrefs.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS) ? "true" : "false");

		boolean alreadyEnabled = safeWebChecker.isSafeWebEnabled();
		
		paramMap.put(AgentRequestHeader.SAFE_WEB_ENABLED.getToken(), alreadyEnabled ? "true" : "false");
		paramMap.put(AgentRequestHeader.SAFE_WEB_LEVEL.getToken(), 
				String.valueOf(mobolizePrefs.getInt(PreferenceKey.BLACKLIST_LEVEL)));
		
		// Bonding is reported as enabled when either the load-balancing preference or the
		// double-tap preference is on.
		boolean wifiLoadbal = 
				mobolizePrefs.getBoolean(PreferenceKey.WIFI_LOADBAL_ENABLED) ||
				mobolizePrefs.getBoolean(PreferenceKey.DOUBLE_TAP);
		paramMap.put(AgentRequestHeader.WIFI_BONDING_ENABLED.getToken(), wifiLoadbal ? "true" : "false");
		
		if (MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc()) {
			paramMap.put(AgentRequestHeader.PHONE_NUMBER.getToken(), phoneNumber);
		}

		
		// A non-empty model name override replaces the host name. Otherwise the device name is
		// used, with " - " and the user's full name appended when a name is set. For example,
		// device "tab1" with full name X gives "tab1 - X".
		if (MoboConfigInstance.get().getGlobal().getModelNameOverride() != null && 
				!MoboConfigInstance.get().getGlobal().getModelNameOverride().isEmpty()) {
			paramMap.put(AgentRequestHeader.HOST_NAME.getToken(), 
					MoboConfigInstance.get().getGlobal().getModelNameOverride());
		}
		else {
			String hostname = telephonyManager.getDeviceName();
			String fullName = mobolizePrefs.getString(PreferenceKey.USERS_FULL_NAME);
			if (fullName != null && !fullName.isEmpty()) {
				hostname += " - " + fullName;
			}
			paramMap.put(AgentRequestHeader.HOST_NAME.getToken(), hostname);
		}

		String naiValue = mobolizePrefs.getString(PreferenceKey.USERS_EMAIL); 
		if (naiValue != null && !naiValue.isEmpty()) {
			paramMap.put(AgentRequestHeader.SPRINT_NAI.getToken(), naiValue);
		}

		log.warn("ManagementConsoleManager - buildBasicParameterMap - fcmToken={}", fcmToken);
		
		return paramMap;
	}

	/**
	 * Runs one pass of the loop and hands back the state with sleepMillis and retry set for the
	 * caller. The pass returns early, with the state unchanged, while user info is still required.
	 * It also returns early while phone-state permission is pending within the allowed wait, and
	 * while there is no connection. Otherwise it registers if needed, updates days active, posts
	 * when allowed, releases threads waiting on the monitor and starts the blacklist updater.
	 */
	public final TaskState runTasks(TaskState state, Object monitor) {
		Long bootTime = System.currentTimeMillis();
		log.debug("Run MMC Tasks elapsedTime started");

        if (SetupWizard.isUserInfoRequired(mobolizePrefs)) {
            log.warn("runTasks needsUserInfoCollected");
        	return state;
        }
        if (telephonyManager.needsPhoneStatePermission(agentPreferences.agentGuid)) {
		    log.warn("StatisticsManager needToWaitForPhoneStatePermission...");
			// The wait start is taken from the wall clock on the first pass that needs permission,
			// and later passes compare against it. With a 60,000 ms limit, a pass 30,000 ms after
			// the start sleeps and retries. A pass 61,000 ms after the start goes on to register
			// without the permission.
			if (state.permissionWaitStart == 0) {
				state.permissionWaitStart = new Date().getTime();
			}
			boolean waitedTooLong = scheduler.clock.now() - state.permissionWaitStart
					> scheduler.intervals.getPermissionWaitMillis();
			if (!waitedTooLong) {
                log.warn("StatisticsManager waiting for user permissions prompt. Override Sleep Time={}..", ioIntervals.getSleepMillis());
	            state.sleepMillis = ioIntervals.getSleepMillis();
	            state.retry = true;
	            return state;
			}
            log.warn("StatisticsManager Waited too long - register with MMC...");
        }

		// Fetches the phone number again whenever it is missing or empty, so a number that appears
		// later is picked up on the next pass.
		if (telephonyManager.isMissing(phoneNumber) || phoneNumber.equalsIgnoreCase("")) {
			phoneNumber = telephonyManager.getPhoneNumber(true);
		}
		if (telephonyManager.isMissing(deviceId) || deviceId.equalsIgnoreCase("")) {
			deviceId = telephonyManager.getDeviceId();
		}
        log.debug("Phone number: {}, Device Id: {}", phoneNumber, deviceId);

        // Runs once per instance, saving the preferences if the phone number or device id entries
        // changed; the result also triggers a system info post.
        if (!mobilePropsChecked) {
	        this.mobilePropsUpdated = updateMobileProperties(this.agentPreferences, true);
	        this.mobilePropsChecked = true;
        }
        
        // Clears retry and sets the default sleep to the I/O interval, so a pass that completes
        // normally sleeps for that interval.
        state.retry = false;
        if (state.sleepStart > 0 && log.isDebugEnabled()){
    		long lastSleep = new Date().getTime() - state.sleepStart;
            // Both figures are whole seconds taken modulo 60, so a 90-second sleep is logged as
            // 30.
            log.debug("StatisticsManager thread sleep time: {} seconds - slept for {} seconds", 
            		(state.getPlannedSleep(scheduler) / 1000) % 60, (lastSleep / 1000) % 60);
        }
        state.sleepMillis = getRetryDelay();
        state.sleepStart = 0;
        // A missing connection type is treated as NONE for the scheduler checks and the headers
        // below.
        ConnectionType connectionType = connectivity.connectionType;
        if (connectionType == null) {
        	connectionType = ConnectionType.NONE;
        	log.warn("ConnectionType is null, setting to NONE");
        }
        state.connectionType = connectionType;
        
        try {
            // Without a connection the pass ends with retry set and the normal I/O sleep.
            if (!connectivity.connected) {
            	state.retry = true;
            	state.sleepMillis = getRetryDelay();
                log.warn("Can't register now, retrying in {}: isConnected={} isNull={}/{}/{}", 
                	getRetryDelay(), connectivity.connected, telephonyManager.isMissing(deviceId),
                	telephonyManager.isMissing(phoneNumber), cachedCredentialKeys == null);
                return state;
            }
            telephonyManager.isMissing(deviceId);
            telephonyManager.isMissing(phoneNumber);
            agentPreferences = this.preferencesManager.getActualPreferences();

            boolean justRegistered;
            // Registration runs when either the agent GUID in the preferences object or the saved
            // MMC_AGENT_GUID preference is empty; a successful registerWithMmc writes both.
            if (StringUtils.isEmpty((CharSequence) preferencesManager.getActualPreferences().agentGuid)
					|| mobolizePrefs.getString(PreferenceKey.MMC_AGENT_GUID).isEmpty()) {
            	
                setRegistrationState(RegistrationState.NOT_REGISTERED);
                // First time, register
				log.warn("preferences.getManagementConsoleAgentGuid() is empty - registering with the MMC...");
				justRegistered = registerWithMmc();
				// Cleared once registration returns, whether or not it succeeded. Later agent
				// message fetches in this process then send the force-update header only when
				// setForceUpdate asked for it.
				firstTimeStartup.set(false);
            }
            else {
                setRegistrationState(RegistrationState.ALREADY_REGISTERED);
                justRegistered = false;
            }

            boolean daysChanged = false;
            long now = clock.now();
            // A lastActiveUpdate of 0 means no record yet, so the count starts at 1 with nothing
            // posted.
            if (agentPreferences.lastActiveUpdate == 0) {
				// Set initial record
            	agentPreferences.daysActive = 1;
            	agentPreferences.daysActiveLastPosted = 0;
            	agentPreferences.lastActiveUpdate = now;
            	daysChanged = true;
                log.debug("Set days active to {}", agentPreferences.daysActive);
            }
            else {
				// Have we been active long enough to put out new entry and saving the reset timer?
            	daysChanged = ((now - agentPreferences.lastActiveUpdate) > activeDaysInterval);
            	if (daysChanged) {
	            	agentPreferences.daysActive ++;
	            	agentPreferences.lastActiveUpdate = now;
	                log.debug("Increment days active to {}", agentPreferences.daysActive);
            	}
        		
            }
        	// Saves only when the count changed. A failed save is logged and the in-memory values
        	// stay, to be saved with a later change.
        	if (daysChanged) {
        		try {
        			preferencesManager.savePreferences(agentPreferences);
        		}
        		catch (Throwable t) {
        			log.error("Error updating days active", t);
        		}
        	}
            
            // Posting depends on the GUID in the refreshed preferences, so a failed registration
            // skips all posting this pass.
            boolean registeredOnline = !StringUtils.isEmpty((CharSequence) agentPreferences.agentGuid);
            if (registeredOnline) {
            	boolean hasPostedLogs = false;
            	// A fresh registration posts right away, even when the scheduler would not allow a
            	// post yet.
            	if (scheduler.isPostAllowed(connectionType, agentPreferences) || justRegistered) {
            		hasPostedLogs = true;
            		Long startTime = System.currentTimeMillis();
					try {
						// Both flags are set to true before posting so that any exception escaping
						// postLogs leaves them true and onPostFinished is told the post failed.
						// Only the success paths inside postLogs and postStats clear them.
						postPending = true;
						statsPostFailed = true;
						postLogs();
					} finally {
						// The scheduler is told the post succeeded only when both the main post
						// and the domain statistics post cleared their flags.
						scheduler.onPostFinished(!postPending && !statsPostFailed);
						log.debug("postLogs elapsedTime(ms)={}", System.currentTimeMillis() - startTime);
					}
            	}
            	// After an upgrade, when no post ran this pass and the blacklist version is empty,
            	// agent messages are fetched once so the initial blacklist arrives. The flag is
            	// cleared afterwards. If reading the version throws, the catch below handles it
            	// and the flag stays set for the next pass.
            	if (mobolizePrefs.getBoolean(PreferenceKey.UPGRADE_TO_BLACKLIST)) {
            		if (!hasPostedLogs) {
            			if (domainBlacklist.getVersion().isEmpty()) {
    	            		log.warn("Downloading initial blacklist after upgrade");
    	            		postAgentMessages(firstTimeStartup.get());
    	            	}
            		}
            		mobolizePrefs.putBoolean(PreferenceKey.UPGRADE_TO_BLACKLIST, false);
            	}
            }

			// Wake threads waiting for the first registration
			synchronized (monitor) {
				// Waiting threads wake only after the first pass in which the GUID is set and
				// postLogs cleared postPending, meaning its main post succeeded or had nothing to
				// send.
				if (!registered && !postPending && registeredOnline) {
					registered = true;
					monitor.notifyAll();
					log.info("Registered with mgmt server");
				}
			}

			// Checked on every pass, so a stopped updater is started again when the blacklist is
			// enabled.
			if (MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnabled()
					&& !blacklistUpdater.isRunning()) {
				blacklistUpdater.start();
			}
        }
        catch (AgentNotFoundException anfe) {
        	// Clears the GUID and retries after the loop's request interval (no sleep of its own):
        	// the next pass registers again.
        	log.error("Our GUID was not found, resetting it", anfe);
        	clearGuids();
        	state.retry = true;
        	state.sleepMillis = 0;
        }
		catch (OutOfMemoryError me) {
			log.error("Caught OOM, restarting...", me);
			mobolizePrefs.putString(PreferenceKey.UNEXPECTED_SHUTDOWN_REASON, "OOM");
			AppRestarter.restart();
		}
        catch (Throwable e) {
        	log.error("Unexpected error", e);
			state.retry = true;
			state.sleepMillis = state.immediateRetry ? 0 : Math.min(scheduler.getRetryDelay(connectionType), getRetryDelay());
        }

		log.debug("Run MMC Tasks elapsedTime(ms)={}", System.currentTimeMillis() - bootTime);

		return state;
	}

	/**
	 * Keeps the phone number and device id entries of the mobile properties in line with the
	 * static fields and returns true when anything changed. With both fields null it returns false
	 * and touches nothing. When the config forbids posting the phone number, both entries are
	 * removed. Otherwise a missing entry is added and one whose value is null or differs is
	 * replaced.
	 */
	private boolean updateMobileProperties(AgentPreferences preferences, boolean save) {
		if (phoneNumber == null && deviceId == null) {
			return false;
		}
		log.debug("updateMobileProperties - phoneNumber=" + phoneNumber + ", deviceId=" + deviceId);

		boolean changed = false;
		// When the map already exists it is edited in place, so removals and replacements take
		// effect on the preferences object before the assignment below.
		Map<PreferenceEntryKey,PreferenceValue> props = preferences.mobileProperties;
		if (props == null) {
			props = new HashMap<PreferenceEntryKey,PreferenceValue>();
		}
		PreferenceEntryKey pkPh = new PreferenceEntryKey("MobilePhoneNumber", "Mobile Phone");
		PreferenceEntryKey pkDi = new PreferenceEntryKey("MobileDeviceId", "Mobile Id");
		
		if (!MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc()) {
			if (props.containsKey(pkPh)) {
				props.remove(pkPh);
				changed = true;
				log.debug("updateMobileProperties - phoneNumber=" + phoneNumber + " REMOVED!");
			}
			if (props.containsKey(pkDi)) {
				props.remove(pkDi);
				changed = true;
				log.debug("updateMobileProperties - deviceId=" + deviceId + " REMOVED!");
			}
		}
		else {
			if (phoneNumber != null) {
				if (!props.containsKey(pkPh)) {
					props.put(pkPh, new PreferenceValue(phoneNumber));
					changed = true;
					log.debug("updateMobileProperties - phoneNumber=" + phoneNumber + " ADDED!");
				}
				else {
					PreferenceValue pvPh = props.get(pkPh);
					// A stored "123" against a current "456" replaces the value and marks a
					// change; an equal value leaves the map as it is.
					if (pvPh.value == null || !pvPh.value.equals(phoneNumber)) {
						props.put(pkPh, new PreferenceValue(phoneNumber));
						changed = true;
						log.debug("updateMobileProperties - phoneNumber CHANGED from="
								 + pvPh.value + " to=" + phoneNumber);
					}
				}
			}
			if (deviceId != null) {
				if (!props.containsKey(pkDi)) {
					props.put(pkDi, new PreferenceValue(deviceId));
					changed = true;
					log.debug("updateMobileProperties - deviceId=" + deviceId + " ADDED!");
				}
				else {
					PreferenceValue pvDi = props.get(pkDi);
					if (pvDi.value == null || !pvDi.value.equals(deviceId)) {
						props.put(pkDi, new PreferenceValue(deviceId));
						changed = true;
						log.debug("updateMobileProperties - deviceId CHANGED from="
								 + pvDi.value + " to=" + deviceId);
					}
				}
			}
		}
		// The map is attached to the preferences only when something changed. A failed save is
		// logged, and the method still reports the change.
		if (changed) {
			preferences.mobileProperties = props;
			if (save) {
	    		try {
	    			preferencesManager.savePreferences(preferences);
	    		} catch (ObjectStoreException e) {
	    			log.error("ODB error saving preferences", e);
	    			e.printStackTrace();
	    		}
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null on any failure so postStats asks again next time. A missing UPDATED header
	 * reads as false.
	 */
	private Boolean sendApproveDetailedStats() {
		Boolean updated = null;
		try {
			Map<String, String> queryParams = buildBasicParameterMap(agentPreferences);
			queryParams.put(AgentRequestHeader.OWNER_GUID.getToken(), MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid());
			
			// The approval request always carries a false force-update header along with the owner
			// GUID from the config.
			queryParams.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
			AgentControlMessage am = mmcClient.call("approveDetailedStats", 
					mobolizePrefs.getString(PreferenceKey.MMC_ADDRESS), queryParams, null, true);

			// A missing or non-200 response code is thrown and caught below, so the method returns
			// null and stores nothing.
			final String responseCode = am.getResponseCode();
			if (responseCode == null || responseCode.equals("")) {
				throw new RuntimeException("Missing response code.");
			}
			else if (!responseCode.equals("200")) {
				throw new RuntimeException("Exception on server side, error code: " + responseCode);
			}
			
			String updatedStr = (String) am.getHeader(AgentRequestHeader.UPDATED);
			// Boolean.valueOf gives false for a null header or any text other than "true" in any
			// case.
			updated = Boolean.valueOf(updatedStr);
		} catch (Throwable e) {
			updated = null;
			log.error("sendApproveDetailedStats - Unexpected error getting response", e);		
		}
		
		// The preference is written only when the server gave an answer, so a failure leaves it
		// unset and postStats asks again on its next run.
		if (updated != null) {
			log.info("sendApproveDetailedStats - setMmcApprovedDetailedStats response=" + updated.toString());
			mobolizePrefs.setApprovedDetailedStats(updated);
		}
		
		return updated;
	}
	
	/**
	 * Makes up to two attempts. An IOException uses up an attempt, except while the
	 * waiting-for-registration flag is set. In that case it sleeps 2 seconds and keeps retrying
	 * with attempt reset to 1. An interrupted sleep or a failed response ends the registration; an
	 * unknown agent retries without using up an attempt.
	 */
	private boolean registerWithMmc() {

		// Two attempts. Only an IOException uses one up, and only while the
		// waiting-for-registration preference is off.
		int attempt = 2;
		
		while (attempt > 0) {
			try {
				log.debug("Register with MMC elapsedTime started");
				Long startTime = System.currentTimeMillis();
				// The agent GUID header is sent empty, and the GUID to keep is taken from the
				// response.
				String mine = "";
				String deviceGuid = DeviceGuidInfo.resolve(telephonyManager, mobolizePrefs).guid;
				GlobalConfig config = MoboConfigInstance.get().getGlobal();
				// Each attempt reports this message through the error reporter and uses the owner
				// GUID from the config.
				errorReporter.report("No MCOG found, bad install? Using Acme default owner guid.");
				final String ownerGuid = config.getManagementConsoleOwnerGuid();
				log.warn("No MCOG found, initial install? Using Acme default owner guid from YML={}", ownerGuid);

				log.warn("attempting registration at {} with owner GUID={}, agent GUID={}, device GUID={}",
					mobolizePrefs.getString(PreferenceKey.MMC_ADDRESS), ownerGuid, mine, deviceGuid);

				String ip = "";
				Map<String, String> queryParams = null;

				// The IP address is looked up only when the usage-posting preference is on, and
				// sent only when the config allows it; otherwise the header is empty.
				if (mobolizePrefs!=null && mobolizePrefs.getBoolean(PreferenceKey.STATS_POST_USAGE)) {
					ip = MmcClient.getIpAddress();
				}

				// The basic map already holds the agent and device GUIDs; they are replaced here
				// with the empty agent GUID and the freshly resolved device GUID.
				queryParams = buildBasicParameterMap(agentPreferences);
				queryParams.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
				queryParams.put(AgentRequestHeader.AGENT_GUID.getToken(), mine);
				queryParams.put(AgentRequestHeader.DEVICE_GUID.getToken(), deviceGuid);
				if (MoboConfigInstance.get().getGlobal().isPostIpAddressToMmc()) {
					queryParams.put(AgentRequestHeader.IP_ADDRESS.getToken(), ip);
				}
				else {
					queryParams.put(AgentRequestHeader.IP_ADDRESS.getToken(), "");
				}
				queryParams.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
				queryParams.put(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD.getToken(), 
						telephonyManager.getBillingMethod());
				
				AgentControlMessage am = null;
				String guid = "";
				Long oid = null;
				try {
					Long regStart = System.currentTimeMillis();
					log.warn("Register with MMC before MMC call - elapsedTime(ms)={}", System.currentTimeMillis() - startTime);
					am = mmcClient.call("bootstrapCheckin", 
							mobolizePrefs.getString(PreferenceKey.MMC_ADDRESS), queryParams, null, true);
					log.debug("Register with MMC - MMC call elapsedTime(ms)={}", System.currentTimeMillis() - regStart);
				    // The headers are read before the checks so that the error message can show
				    // the GUID, the response code and the body text.
				    String updatedStr = (String) am.getHeader(AgentRequestHeader.UPDATED);
					guid = am.getAgentGuid();
				    oid = am.getAgentOid();
					final String responseCode = am.getResponseCode();

					// A response failing these checks is logged by the catch below, and the method
					// returns false without saving anything.
					if (updatedStr == null || updatedStr.equals(""))
						throw new RuntimeException("Updated flag missing (response: " + responseCode
							+ ", agentGuid:" + guid + ") server response:"
							+ ((am.getContentText() != null) ? am.getContentText() : ""));
					else if (responseCode == null || responseCode.equals(""))
						throw new RuntimeException("registerWithManagementConsole - Missing response code.");
					else if (!responseCode.equals("200"))
						throw new RuntimeException("registerWithManagementConsole - Exception on server side, error code: " + responseCode);
					
					// REGISTERED is posted on the event bus before the GUIDs are saved, so
					// listeners see it even if saving fails below.
					setRegistrationState(RegistrationState.REGISTERED);
					log.error("Registered GUIDs: me={}, owner={}, device={}",
						 guid, ownerGuid, deviceGuid);
				} catch (IOException ioe) {
				    // MMC registration failed
				    log.warn("MMC register failed: {}", ioe);
				    // Rethrown so the outer catch can count the attempt or wait for registration.
				    throw ioe;
				} catch (Throwable t) {
					final String errorMessage = t.getMessage();
					// A message containing "Agent not found" becomes AgentNotFoundException. The
					// outer catch then clears the GUID and loops again without using up an
					// attempt.
					if (errorMessage != null && errorMessage.indexOf("Agent not found") != -1) {
						throw new AgentNotFoundException(t);
					}
					
					log.error("registerWithManagementConsole - Unexpected error {}", t);
					return false;
				}

				// Failures while saving are only logged, and the method still returns true with
				// the GUIDs set in memory, so posting can go ahead this pass.
				try {
					agentPreferences.setAgentGuid(guid);
					agentPreferences.setOwnerGuid(ownerGuid);
					// Without an OID in the response, the stored AOID preference stays as it was.
					if (oid != null) {
						agentPreferences.agentOid = oid;
					}
					else {
						log.error("No AOID returned");
					}

					final String mcogSaved = mobolizePrefs.getString(PreferenceKey.MMC_OWNER_GUID);
					final String mcagSaved = mobolizePrefs.getString(PreferenceKey.MMC_AGENT_GUID);
					// Each preference is written only when its saved value differs from the new
					// one.
					if (!mcogSaved.equals(ownerGuid)) {
						mobolizePrefs.putString(PreferenceKey.MMC_OWNER_GUID, ownerGuid);
					}
					if (!mcagSaved.equals(guid)) {
						mobolizePrefs.putString(PreferenceKey.MMC_AGENT_GUID, guid);
					}
					if (oid != null) {
						mobolizePrefs.putLong(PreferenceKey.AOID, oid);
					}

					// Passed false because savePreferences follows on the next line. The returned
					// flag makes postLogs send system info.
					mobilePropsUpdated = updateMobileProperties(agentPreferences, false);
					preferencesManager.savePreferences(agentPreferences);
				} catch (ObjectStoreException ose) {
					log.error("registerWithManagementConsole - ODB error saving GUIDs", ose);
				} catch (Exception e) {
					log.error("registerWithManagementConsole - Unexpected error saving GUIDs", e);
				}
				log.debug("Register with MMC elapsedTime(ms)={}", System.currentTimeMillis() - startTime);
				log.warn("MMC registration successful: current GUIDs: me={}, owner={}, AOID={}",
						agentPreferences.agentGuid,
						agentPreferences.ownerGuid, agentPreferences.agentOid);
				return true;
			} catch (AgentNotFoundException anfe) {
				log.error("MMC registration failed - Our GUID was not found, resetting it: {}", anfe);
				clearGuids();
			} catch (IOException ioe) {
				log.error("MMC registration failed - error: {}", ioe.getMessage());
				// While the preference stays set, each IOException sleeps 2,000 ms and sets the
				// attempt count back to 1. With it off, two IOExceptions take the count from 2 to
				// 1 to 0 and the method returns false.
				if (mobolizePrefs.getBoolean(PreferenceKey.MMC_WAITING_FOR_REGISTRATION)) {
			            try {
			                Thread.sleep(2000);
			                attempt = 1;
			                continue;
			            }
			            catch (InterruptedException e) {
			                log.warn("interrupted, not retrying registration");
			                Thread.currentThread().interrupt();
			                return false;
			            }
				}
				--attempt;
			}
		}
		return false;
	}

	/**
	 * Posts only real changes, so the ALREADY_REGISTERED set on every pass reaches the event bus
	 * once.
	 */
	private void setRegistrationState(RegistrationState newState) {
		if (registrationState != newState) {
			registrationState = newState;
			eventBus.post(registrationState);
		}
	}
	/**
	 * Decrypts the three configured values with the configured key on first use, under
	 * credentialLock, and returns the same array to later callers.
	 */
	final static String[] loadCredentialKeys() {
		synchronized (credentialLock) {
			if (cachedCredentialKeys == null) {
				if (decryptedCredentialKeys == null) {
					decryptedCredentialKeys = new String[3];
					GlobalConfig config = MoboConfigInstance.get().getGlobal();
					String pk = config.getPbk();
					decryptedCredentialKeys[0] = StringCipher.decrypt(config.getPb1(), pk);
					decryptedCredentialKeys[1] = StringCipher.decrypt(config.getPb2(), pk);
					decryptedCredentialKeys[2] = StringCipher.decrypt(config.getPb3(), pk);
				}
				return decryptedCredentialKeys;
			}
			return cachedCredentialKeys;
		}
	}

	/**
	 * Asks the server for agent messages and runs the returned tasks. The request carries the
	 * server property hash, the blacklist version and, on startup or on request, the force-update
	 * and owner GUID headers. Timeouts and I/O errors are logged and dropped. A failure whose
	 * message contains "Agent not found" is rethrown as AgentNotFoundException, and any other
	 * failure is logged and ignored.
	 */
	private void postAgentMessages(boolean sendAll) throws AgentNotFoundException {
		Long startTime = System.currentTimeMillis();
		log.debug("Get Agent Messages from MMC elapsedTime started");

		Map<String, String> queryParams = buildBasicParameterMap(agentPreferences);

		// If we have to send all updates due to a startup or an OwnerGuid change then send the update flag.
		if (sendAll || forceFullUpdate.get()) {
			log.debug("First Time Startup.  Owner GUID: " + agentPreferences.ownerGuid);
			queryParams.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "true");
			queryParams.put(AgentRequestHeader.OWNER_GUID.getToken(), agentPreferences.ownerGuid);
			// Cleared before the call, so if the call fails the next fetch sends the force header
			// only when sendAll is true.
			setForceUpdate(false);
		}
		AgentPreferences preferences = preferencesManager.getActualPreferences();
		// Computed from a freshly read preferences object, and that same object is updated and
		// saved below.
		String hash = computeRequestHash(preferences.serverProperties);
		queryParams.put(AgentRequestHeader.SERVER_PROPERTY_HASH.getToken(), hash);

		// The version is sent only while the blacklist is enabled and the updater is idle; a null
		// or empty version is sent as the text "null".
		if (MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnabled()
				&& !blacklistUpdater.isRunning()) {
			try {
				String version = domainBlacklist.getVersion();
				if (version == null || version.isEmpty()) {
					version = "null";
				}
				log.debug("Sending blacklist version=" + version);

				queryParams.put(AgentRequestHeader.BLACKLIST_VERSION.getToken(), version);
			} catch (SQLException e) {
				log.warn("Error getting blacklist version", e);
			}
		}

		queryParams.put(AgentRequestHeader.CONTENT_FORMAT.getToken(),
			ContentFormat.JSON.name());

		ObjectStoreHandle step1Handle = null;
		try {
			Long fetchStart = System.currentTimeMillis();
			AgentControlMessage am = mmcClient.call("getAgentMessage", 
				mobolizePrefs.getString(PreferenceKey.MMC_ADDRESS), queryParams, null, true);
			log.debug("getAgentMessages() - MMC call elapsedTime(ms)={}", System.currentTimeMillis() - fetchStart);
			// Only JSON replies are processed; any other content type is skipped without error,
			// and firstTimeStartup stays set.
			if (am.getContentType().equals("application/json")) {
				log.trace("Got agent msg: len=" + am.getContentLength());

				AgentMessage result = jsonParser.fromJson(am.getContentText(), AgentMessage.class);
				if (log.isDebugEnabled()) {
					log.debug("Got agent tasks: " + result.getAgentTaskList());
				}

				// A server-side error is thrown here and handled by the Throwable catch below,
				// including the "Agent not found" check.
				if (result.getError() != null) {
					throw result.getError();
				}

				// An object store handle is held while the config is saved and the tasks run, and
				// the finally block hands it back.
				step1Handle = objectStore.getHandle();
				AgentConfig cfg = result.getAgentConfig();
				if (cfg != null) {
					long newOid = cfg.getAgentOid();
					long oldOid = mobolizePrefs.getLong(PreferenceKey.AOID);
					preferences.agentOid = newOid;
					// A stored AOID of -1 is taken as unset and simply written. Any other
					// difference overwrites the stored value and is logged as an error.
					if (oldOid == -1) {
						log.warn("Agent OID: " + newOid);
						mobolizePrefs.putLong(PreferenceKey.AOID, newOid);
					} else if (newOid != oldOid) {
						log.error("getAgentMessages - Agent OID changed from " + oldOid + " to " + newOid);
						mobolizePrefs.putLong(PreferenceKey.AOID, newOid);
					}

					preferencesManager.savePreferences(preferences);
				}
				AgentTaskHandler agentTaskContext = createTaskContext();
				AgentTaskRunner taskRunner = new AgentTaskRunner(this, cfg, agentTaskContext,
					preferences,
					preferencesManager,
					mobolizePrefs, directoryReaderFactory,
					blacklistUpdater, jsonParser, cacheUsageSource);

				// Tasks run on the client's executor, and this manager is their console.
				taskRunner.run(result.getAgentTaskList(), mmcClient.executor);

				// Only clears firstTimeStartup, so later fetches drop the force-update header.
				resetPostPending();
			}
		} catch (TimeoutException e) {
			// MMC call timeout
			log.info("getAgentMessages: " + e);
		} catch (IOException ioe) {
			log.warn("getAgentMessages", ioe);
		} catch (Throwable t) {
			final String errorMessage = t.getMessage();
			if (errorMessage != null && errorMessage.indexOf("Agent not found") != -1) {
				throw new AgentNotFoundException(t);
			}
			log.error("getAgentMessages - Unexpected error getting msgs, ignoring. {}", t);

		} finally {
			if (step1Handle != null) {
				try {
					objectStore.putHandle(step1Handle);
				} catch (ObjectStoreException e) {
					// A failure to return the handle is ignored unless assertions are enabled, in
					// which case it raises AssertionError.
					assert (false);
				}
			}
			log.debug("Get Agent Messages from management console. elapsedTime(ms)={}", System.currentTimeMillis()
					- startTime);
		}
	}

	// Hash of the server properties, sorted by key
	private static String computeRequestHash(Map<String, String> props) {
		if (props == null) props = Collections.emptyMap();
		SortedMap<String, String> sm = new TreeMap<String, String>(props);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Writer w = new OutputStreamWriter(baos, Charset.forName("UTF-8"));
		for (Map.Entry<String, String> me: sm.entrySet()) {
			try {
				w.write(me.getKey() == null ? "" : me.getKey());
				w.write(me.getValue() == null ? "" : me.getValue());
			} catch (IOException e) {
				// impossible:
			}
		}
		try { w.flush(); } catch (IOException e) { } // impossible
		return Codec.toHex(Codec.digest(baos.toByteArray()));
	}

	/**
	 * Reads up to 50 unposted rows up to endTime and turns them into a result starting at
	 * startTime. It adds a resource-activity entry when days active grew since the last confirmed
	 * post and no entry is outstanding. It returns null when the data source fails, or when there
	 * are no rows and no entry to send.
	 */
	private DomainStatisticResult gatherDomainStatistics(long startTime, long endTime) {
		if (domainStatSource == null) {
			log.warn("DomainStatistic data source is NOT configured, skipping processing");
			return null;
		}

		try {
			domainStatSource.ensureOpen();

			if (domainStatistics != null) {
				domainStatistics.clear();
			}

			domainStatistics = domainStatSource.getRowsToPost(endTime, batchSize);
		} catch (SQLException e) {
			log.error("Gathering stats for DomainStatisticDataSource", e);
			moreStatsToPost = false;
			return null;
		}

		// A full batch of 50 rows means more may be waiting; 37 rows ends the postStats loop after
		// this post.
		if (domainStatistics.size() == Integer.parseInt(batchSize))
			moreStatsToPost = true;
		else
			moreStatsToPost = false;
		
		// daysActive 5, daysActiveLastPosted 4 and pendingDaysActive 0 give 1. While an earlier
		// entry is still unconfirmed, pendingDaysActive is non-zero and this gives 0.
		resourceActivityPending = (agentPreferences.daysActive > agentPreferences.daysActiveLastPosted && pendingDaysActive == 0) ? 1 : 0;
		
		if (MoboConfigInstance.get().getGlobal().isTrackWifiAps()) {
			NetworkAccessPointRow ap = null;
			for (DomainStatisticRow domainStatisticRow : domainStatistics) {
				// The looked-up access point is reused while consecutive rows share its id. A
				// failed lookup leaves that row's access point fields unchanged.
				if (ap == null || ap.id != domainStatisticRow.networkAccessPointId) {
					try {
						ap = networkAccessPointSource.findById(domainStatisticRow.networkAccessPointId);
					} catch (SQLException e) {
						log.error("Error getting Network Access Point for id={}", domainStatisticRow.networkAccessPointId, e);
						ap = null;
					}
				}
				if (ap != null) {
					domainStatisticRow.apType = ap.apType;
					domainStatisticRow.apNetworkAccessPointId = ap.networkAccessPointId;
					domainStatisticRow.networkId = ap.networkId;
				}
			}
		}

		DomainStatisticResult result = null;
		List<DomainStatisticFromClient> domainStatisticsToPost = 
			new ArrayList<DomainStatisticFromClient> (domainStatistics.size() + resourceActivityPending);
		if (domainStatistics.size() > 0 || resourceActivityPending > 0) {
			result = new DomainStatisticResult();
			result.setAgentGuid(agentPreferences.agentGuid);
			result.setServerDateTimeMillis(startTime);
			// pendingDaysActive holds this value until updateDomainStatisticsPosted confirms the
			// post.
			if (resourceActivityPending > 0) {
				pendingDaysActive = agentPreferences.daysActive;
				log.debug("Writing Resource Activity to the MMC - Days Active: {}", pendingDaysActive);
				DomainStatisticFromClient ds = new DomainStatisticFromClient();
				ds.setNumberDaysActive(pendingDaysActive);
				ds.setUpdateDate(agentPreferences.lastActiveUpdate);
				ds.setCreateDate(System.currentTimeMillis());
				ds.setResourceActivityEntry(true);
				ds.setDateTimeMillis(endTime);
				
				domainStatisticsToPost.add(ds);
			}

			if (domainStatistics.size() > 0) {
				// Per-row entries are sent only when usage posting is on and the server approved
				// detailed stats. Otherwise the rows go through DomainStatisticsBuilder below.
				if (mobolizePrefs != null && mobolizePrefs.getBoolean(PreferenceKey.STATS_POST_USAGE) 
						&& 	mobolizePrefs.getApprovedDetailedStats() != null && mobolizePrefs.getApprovedDetailedStats()) {
		
					for (DomainStatisticRow ds : domainStatistics) {
						DomainStatisticFromClient dsrs = new DomainStatisticFromClient();
						dsrs.setDomain(ds.domain);
						dsrs.setStatSource(ds.source);
						dsrs.setConnectionType(ds.connectionType);
						dsrs.setConnectionSubType(ds.connectionSubType);
						dsrs.setTunnelled(ds.tunnelled);
						dsrs.setOperatingMode(ds.operatingMode);
						dsrs.setDomainCached(ds.domainCached);
						dsrs.setOptimizationLevel(ds.optimizationLevel);
						dsrs.setServerRegionHost(ds.serverRegionHost);
						dsrs.setServerRegionPort(ds.serverRegionPort);
						dsrs.setDateTimeMillis(endTime);
						// Counters are sent as the part not yet posted: inboundBytes 10,000 with
						// inboundBytesPosted 7,500 sends 2,500. Rates and levels such as
						// videoThrottleRate, signalLevel, bondMode and activeNetwork are sent as
						// they are.
						dsrs.setBytesInTotal(ds.inboundBytes - ds.inboundBytesPosted);
						dsrs.setBytesInCachable(ds.bytesInCachable - ds.bytesInCachablePosted);
						dsrs.setBytesOutTotal(ds.outboundBytes - ds.outboundBytesPosted);
						dsrs.setBytesOutCachable(ds.bytesOutCachable - ds.bytesOutCachablePosted);
						dsrs.setBytesOutFromCache(ds.cachedBytes - ds.cachedBytesPosted);
						dsrs.setBytesInFromCache(ds.bytesInFromCache - ds.bytesInFromCachePosted);
						dsrs.setBytesInFromNetworkChunkedProcessed(ds.bytesInFromNetworkChunkedProcessed - ds.bytesInFromNetworkChunkedProcessedPosted);			
						dsrs.setRequests(ds.requestCount - ds.syncedRequestCount);
						dsrs.setRequestsFromCache(ds.cachedCount - ds.cachedCountPosted);
						dsrs.setRequestsCachable(ds.requestsCachable - ds.requestsCachablePosted);
						dsrs.setResponsesChunkedProcessed(ds.responsesChunkedProcessed - ds.responsesChunkedProcessedPosted);
						dsrs.setOpenConnectionCount(ds.openConnectionCount - ds.openConnectionCountPosted);
						dsrs.setOpenConnectionDuration(ds.openConnectionTime - ds.openConnectionTimePosted);
						dsrs.setDurationMillis(ds.totalResponseTime - ds.totalResponseTimePosted);
						dsrs.setDurationMillisFromCache(ds.durationMillisFromCache - ds.durationMillisFromCachePosted);
						dsrs.setOriginalContentLengthFromNetwork(ds.originalContentLengthFromNetwork - ds.originalContentLengthFromNetworkPosted);
						dsrs.setCompressedContentLengthFromNetwork(ds.compressedBytes - ds.compressedBytesPosted);
						dsrs.setCompressedRequestsTotal(ds.compressedCount - ds.compressedCountPosted);
						dsrs.setCompressedRequestsLargerThanOriginal(ds.compressedRequestsLargerThanOriginal - ds.compressedRequestsLargerThanOriginalPosted);
						dsrs.setBytesOutEncrypted(ds.bytesOutEncrypted - ds.bytesOutEncryptedPosted);
						dsrs.setBytesInEncrypted(ds.bytesInEncrypted - ds.bytesInEncryptedPosted);
						dsrs.setBytesOutNonEncrypted(ds.bytesOutNonEncrypted - ds.bytesOutNonEncryptedPosted);
						dsrs.setBytesInNonEncrypted(ds.bytesInNonEncrypted - ds.bytesInNonEncryptedPosted);
						dsrs.setRequestsThrottled(ds.requestsThrottled - ds.requestsThrottledPosted);
						dsrs.setVideoSavings(ds.videoSavings - ds.videoSavingsPosted);
						dsrs.setVideoThrottleRate(ds.videoThrottleRate);
						dsrs.setDoubletapConnections(ds.doubletapConnections - ds.doubletapConnectionsPosted);
						dsrs.setUpdateDate(ds.updateDate);
						dsrs.setCreateDate(ds.createdTime);
						dsrs.setResourceActivityEntry(false);
		
						// The access point fields are sent only when wifi session posting is
						// configured; otherwise they are nulled.
						if (MoboConfigInstance.get().getGlobal().isPostWifiSessionsToMmc()) {
							dsrs.setApType(ds.apType);
							dsrs.setNetworkAccessPointId(ds.apNetworkAccessPointId);
							dsrs.setNetworkId(ds.networkId);
						}
						else {
							dsrs.setApType(null);
							dsrs.setNetworkAccessPointId(null);
							dsrs.setNetworkId(null);
						}
						
						dsrs.setActiveNetwork(ds.activeNetwork);
						dsrs.setDoubletapWinners(ds.doubletapWinners - ds.doubletapWinnersPosted);
						dsrs.setSignalLevel(ds.signalLevel);
						dsrs.setBondMode(ds.bondMode);
						dsrs.setLoadBalanceThresholdDiff(ds.loadBalanceThresholdDiff - ds.loadBalanceThresholdDiffPosted);
						dsrs.setConnections(ds.connections - ds.connectionsPosted);
						dsrs.setDoubletapSwitches(ds.doubletapSwitches - ds.doubletapSwitchesPosted);
	
						if (log.isDebugEnabled()) {
							log.debug(dsrs.toString());
						}
						domainStatisticsToPost.add(dsrs);
					}
				}
				else {
					// Without approval, the rows are handed to DomainStatisticsBuilder and the
					// values of its summaries map are posted instead of one entry per row.
					DomainStatisticsBuilder dsb = new DomainStatisticsBuilder();
					dsb.addRows(domainStatistics, endTime);
					domainStatisticsToPost.addAll(dsb.summaries.values());
				}	
				
			}

			result.setDomainStatisticList(domainStatisticsToPost);
			log.debug("Posting Domain Statistics to MMC={}, Start Date={},  End Date={}", domainStatisticsToPost.size(), startTime, endTime);
		}

		return result;
	}

	/**
	 * Returns every queued task result, newest first, or null rather than an empty list when there
	 * are none. The persisted queue is loaded when the list is empty. Both the list and the
	 * preference are cleared, so each result is posted once unless postLogs puts it back after a
	 * failure.
	 */
	private List<AgentUtilTaskResult> drainAgentUtilResults() {
		List<AgentUtilTaskResult> taskResults = new ArrayList<AgentUtilTaskResult>();

		synchronized (agentUtilTaskResults) {
			if (agentUtilTaskResults.size() == 0) {
				loadAgentUtilResults();
			}

			if (agentUtilTaskResults.size() > 0) {
				for (AgentUtilTaskResult atr : agentUtilTaskResults) {
					log.debug("Adding taskResult: " + atr);
					taskResults.add(atr);
				}
				agentUtilTaskResults.clear();
				mobolizePrefs.remove(PreferenceKey.AGENT_UTIL_TASK_RESULT_QUEUE);
			} else {
				taskResults = null;
			}
		}

		return taskResults;
	}

	/**
	 * Replaces the in-memory list with the persisted JSON queue; a missing preference leaves the
	 * list as it is. Callers hold the list's lock.
	 */
	private void loadAgentUtilResults() {
		String queue = mobolizePrefs.getString(PreferenceKey.AGENT_UTIL_TASK_RESULT_QUEUE);
		if (queue == null) {
			return;
		}
		
		agentUtilTaskResults.clear();
		agentUtilTaskResults.addAll(jsonParser.fromJsonList(queue, AgentUtilTaskResult.class));
	}

	/**
	 * Adds one summary event once the repeat count reaches the configured threshold. It copies the
	 * last event's fields, stamps the current time and prefixes the message with the count. With a
	 * threshold of 3, a count of 2 adds nothing, and a count of 5 for message M adds "DUPLICATES
	 * (5) - M".
	 */
	private static List<MoboLoggingEventMessage> appendDuplicateSummary(List<MoboLoggingEventMessage> items, 
			MoboLoggingEventMessage le, int count) {
		if (count < MoboConfigInstance.get().getGlobal().getDupMessageCount()) {
			return items;
		}
		
		LogEvent summErrorMessageLogEvent = new LogEvent();
		summErrorMessageLogEvent.level = le.getLogEvent().level;
		summErrorMessageLogEvent.threadName = le.getLogEvent().threadName;
		summErrorMessageLogEvent.source = le.getLogEvent().source;
		summErrorMessageLogEvent.loggerName = le.getLogEvent().loggerName;
		summErrorMessageLogEvent.throwableText = le.getLogEvent().throwableText;
		summErrorMessageLogEvent.timestamp = System.currentTimeMillis();
		summErrorMessageLogEvent.message = "DUPLICATES (" + count + ") - " + le.getLogEvent().message;
		
		items.add(MoboLoggingEventMessage.create(le.getAgentGuid(), summErrorMessageLogEvent));
		
		return items;
	}

	/**
	 * A non-null result code of "OK" marks the result as successful, and any other code marks it
	 * as failed. The new result goes to the front, and when the list already holds more than 1000
	 * the oldest is dropped first, so it never grows past 1001. The whole list is written back to
	 * the preference on every call.
	 */
	@Override
	public final void addAgentUtilTaskResult(AgentUtilTaskResult taskResult) {
		if (taskResult.getResultCode() != null) {
			taskResult.setSuccessFlag(taskResult.getResultCode().equals("OK"));
		}
		synchronized (agentUtilTaskResults) {
			if (agentUtilTaskResults.size() == 0) {
				loadAgentUtilResults();
			}
			if (agentUtilTaskResults.size() > 1000) {
				AgentUtilTaskResult dropped = agentUtilTaskResults.removeLast();
				log.warn("addAgentUtilTaskResult: max queue size exceeded, removed={}", dropped);
			}
			agentUtilTaskResults.addFirst(taskResult);
			String json = jsonParser.toJson(agentUtilTaskResults);
			mobolizePrefs.putString(PreferenceKey.AGENT_UTIL_TASK_RESULT_QUEUE, json);
		}
	}

	/**
	 * Fetches and runs agent tasks, then sends stats, the browser summary, task results, system
	 * info and log events in one zipped post, putting them back if the post fails. It then writes
	 * the stats debug file, posts access points and posts domain statistics batch by batch, then
	 * wifi sessions. With stats disabled it records the current time as the last post time
	 * instead.
	 */
	private void postLogs() throws AgentNotFoundException {

        log.warn("postLogs() elapsedTime started - Network Connected: {}, Connection Type: {}", connectivity.connected, connectivity.connectionType);

        postAgentMessages(firstTimeStartup.get());

		List<AgentUtilTaskResult> taskResults = 
			drainAgentUtilResults();

		StatsPayload payload = collectStats();
		MoboManagerResult summaryStats = collectBrowserSummary();
		
		pendingLogEvents.clear();
		// Drains everything queued so far; events offered after this point wait for the next run.
		eventLogQueue.drainTo(pendingLogEvents);

		List<MoboLoggingEventMessage> logEvents = new ArrayList<MoboLoggingEventMessage>(pendingLogEvents.size());
		
		// Once the last distinct event is older than the window, its repeat summary is flushed and
		// it is forgotten, so the next identical event is sent again. With a 300,000 ms window, an
		// event last seen 400,000 ms ago is flushed here.
		if (lastLogEvent != null && lastLogEventTime != null) {
			if ((new Date()).getTime() - lastLogEventTime.getTime() > dupWindowMillis) {
				logEvents = appendDuplicateSummary(logEvents, lastLogEvent, duplicateCount);
				lastLogEvent = null;
				lastLogEventTime = null;
				duplicateCount = 0;
			} 
		}
		String agentGuid = preferencesManager.getActualPreferences().agentGuid;
		// Events identical to the last one only raise the count; lastLogEventTime moves only when
		// a new event arrives. A, A, A, B sends A, then a summary of A with a count of 2 if the
		// threshold allows, then B.
		for (LogEvent event : pendingLogEvents) {
			MoboLoggingEventMessage mreSend = MoboLoggingEventMessage.create(agentGuid, event);
			boolean dup = (lastLogEvent == null) ? false : mreSend.equals(lastLogEvent);
			
			if (dup) {
				duplicateCount++;
			}
			else {
				if (duplicateCount > 0) {
					logEvents = appendDuplicateSummary(logEvents, lastLogEvent, duplicateCount);
				}
				lastLogEvent = mreSend;
				lastLogEventTime = new Date();
				duplicateCount = 0;

				logEvents.add(mreSend);
			}
		}
		
		payloadMap.clear();
		AgentPreferences preferences = preferencesManager.getActualPreferences();

		if (payload != null) {
			log.debug("Posting statistics to server: ");
			payloadMap.put(MoboPostLogType.STATS.getMessageTypeString(),
				Arrays.asList(payload.result));
		}
		if (summaryStats != null) {
		    log.debug("Posting browser summary to server.");
			payloadMap.put(MoboPostLogType.NON_MOBO_SUMMARY.getMessageTypeString(),
				Arrays.asList(summaryStats));
		}

		if (taskResults != null) {
			log.debug("Posting Agent task results to server: " + taskResults.size());
			payloadMap.put(MoboPostLogType.AGENT_UTIL.getMessageTypeString(), taskResults);
		}

		// The current time is rounded down to the two-hour boundary: 7,300,000 becomes 7,200,000.
		// System info is sent when the config allows it and task results are present, when a
		// boundary has passed since the last send, or when the mobile properties changed.
		long thePostTime = System.currentTimeMillis() / postIntervalMillis * postIntervalMillis;
		if ((MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc() && taskResults!= null)
			|| lastSystemInfoPost < thePostTime || mobilePropsUpdated) {
			mobilePropsUpdated = false;

			try {
				SystemInfoMessage systemInfoMessage = new SystemInfoMessage();
				systemInfoMessage.setSystemInfo(buildSystemInfo(objectStore, preferencesManager, mobolizePrefs));
				systemInfoMessage.setServerDateTimeMillis(System.currentTimeMillis());
				List<SystemInfoMessage> systemInfoList = new ArrayList<SystemInfoMessage>(1);
				systemInfoList.add(systemInfoMessage);
				payloadMap.put(MoboPostLogType.SYSTEM_INFO.getMessageTypeString(), systemInfoList);

			} catch (RuntimeException re) {
				log.warn("Problem occurred while retrieving system info: " + re.getMessage(), re);
			}

			// The boundary is recorded even if building system info failed, so the next
			// boundary-driven attempt waits for the following boundary.
			lastSystemInfoPost = thePostTime;
		}

		if (logEvents != null && logEvents.size() > 0) {
			log.debug("Posting Log Events to server: ");
			payloadMap.put(MoboPostLogType.LOG_EVENT.getMessageTypeString(), logEvents);
		}

		try {
			// An empty payload counts as success and clears postPending without calling the
			// server.
			if (payloadMap.size() > 0) {
				log.warn("Java Version={}, isJ2objc={}", BuildInfo.javaVersion, System.getProperty("environment.j2objc"));
				ConnectionType ct = connectivity.connectionType;
				if (ct == null) {
					ct = ConnectionType.NONE;
				}
				byte[] zipped = Compressor.zip(payloadSerializer.serialize(payloadMap));
				int len = zipped.length;
				Map<String, String> queryParams = buildBasicParameterMap(preferences);
				queryParams.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
				queryParams.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(len));
				queryParams.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), ct.toString());
				Long startTime = System.currentTimeMillis();
				mmcClient.call("postLogs", mobolizePrefs.getString(PreferenceKey.MMC_ADDRESS), queryParams, zipped, false);
				postPending = false;
				log.debug("postLogs() - Writing payload complete: bytes={}, MMC call elapsedTime(ms)={}",
					 len, System.currentTimeMillis() - startTime);
			} else {
				postPending = false;
			}
		} catch (IOException ioe) {
			log.warn("Error posting logs.", ioe);
		} catch (Throwable t) {
		    log.error("Unexpected error posting logs", t);
			// An OutOfMemoryError is rethrown after logging; runTasks catches it, records the
			// reason and restarts the app.
			if (t instanceof OutOfMemoryError) { 
				log.error("OutOfMemoryERror posting logs, payloadMap size: " + payloadMap.size(), t);
				throw new OutOfMemoryError(t.getMessage());
			}
		} finally {
			// On failure the stats batch, the browser summary, the task results and the log events
			// are put back for the next run. System info is not put back.
			if (postPending) {
				log.warn("postLogs failed - try again in " + getRetryDelay() / 1000 + " seconds ");
				if (payload != null) {
					requeueStatsBatch(payload.batch);
				}
				if (summaryStats != null) {
					requeueStatistics(summaryStats);
				}
				if (logEvents != null && logEvents.size() > 0) {
					requeueLogs(logEvents);
				}
				if (taskResults != null) {
					// Task results are re-added from the oldest to the newest, and each addFirst
					// lands at the front. [C, B, A] therefore returns to the front in the same
					// order, ahead of any results added since.
					for (int i = taskResults.size() - 1; i >= 0; --i) {
						addAgentUtilTaskResult(taskResults.get(i));
					}
				}
			}
		}

		// The debug file path is set under the writer's lock, and the debug stats are written
		// whatever the outcome of the post.
		File statsDebugFile = StatsDebugStore.resolveDebugFile(MoboConfigInstance.get().getGlobal().getStatsDebugFile());
		DebugFileWriter debugFileWriter = statsStore.debugFileWriter;
		debugFileWriter.lock.lock();
		try {
			debugFileWriter.file = statsDebugFile;
		} finally {
			debugFileWriter.lock.unlock();
		}
		try {
			statsStore.debugFileWriter.write(statsStore.debugStats);
		} catch (IOException ioe) {
			StatsDebugStore.log.warn("Unable to write to stats debug file: " + statsStore.debugFileWriter.file);
		}

		// A single clock reading is the end time for this run's domain statistics, and it is also
		// the posted time written to the access point, domain and wifi rows.
		long mmcPostTime = clock.now();

		if (MoboConfigInstance.get().getGlobal().isTrackWifiAps()) {
	        log.debug("postNetworkAccessPoints");
			
			ConnectionType ct = connectivity.connectionType;
			if (ct == null) {
				ct = ConnectionType.NONE;
			}
			// Access points are posted only when not roaming, and only when on wifi or when
			// wifi-only posting is off; the scheduler then has the final say.
			if (ct != ConnectionType.ROAMING && (ct == ConnectionType.WIFI || !MoboConfigInstance.get().getGlobal().isPostStatsToMmcOverWifiOnly())) {
			
				preferencesManager.getActualPreferences();
	  
				log.debug("postNetworkAccessPoints started - Network Connected: " + connectivity.connected);
	
				NetworkAccessPointResult apResult = collectNetworkAccessPoints();
	
				if (apResult != null) {
					log.debug("Posting Network Access Points to server: " + apResult.getNetworkAccessPointList().size());
					payloadMap.clear();
					payloadMap.put(MoboPostLogType.WIFI_SESSIONS.getMessageTypeString(),
						Arrays.asList(apResult));
	
					boolean postedAps = false;
					try {
						// Wrap network access points in a message
						ClientMessage ms = new ClientMessage();
						List<NetworkAccessPointResult> ms_ws = new ArrayList<NetworkAccessPointResult>();
						ms_ws.add(apResult);
						ms.setItemList(ms_ws);
	
						byte[] zipped = Compressor.zip(jsonParser.toJson(ms));
						int len = zipped.length;
						Map<String, String> queryParams = buildBasicParameterMap(agentPreferences);
						queryParams.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
						queryParams.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(len));
						queryParams.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), ct.toString());
	
						if (scheduler.isPostAllowed(ct, agentPreferences)) {	
							if(!DeviceInfo.isJ2objc()){
								mmcClient.post("postNetworkAccessPoints", queryParams, zipped, false, mobolizePrefs, log);
							} else{
								mmcClient.postDirect("postNetworkAccessPoints", queryParams, zipped, mobolizePrefs);
							}
							
							postedAps = true;
							
							log.debug("Writing NetworkAccessPoints payload complete: bytes=" + len + ", Connection Type=" + ct.toString());
						} else {
							log.debug("postNetworkAccessPoints() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
						}
						
	
					} catch (Throwable t) {
						log.error("Unexpected error posting Wifi Sessions", t);
						if (t instanceof OutOfMemoryError) { 
							throw new OutOfMemoryError(t.getMessage());
						}
					} finally {
						// Rows are marked as posted only when the post call returned; after a
						// failure they stay unposted and are read again next run.
						if (postedAps) {
							log.debug("postNetworkAccessPoints finally");
							if (apResult.getNetworkAccessPointList().size() > 0) {
								int dbSaveCount = 
									NetworkAccessPointUpdater.markPosted(networkAccessPointRows, mmcPostTime, networkAccessPointSource, log);
								log.debug("Update NetworkAccessPoints in database: " + dbSaveCount);
							}
						} 						
					}
				}
			} else {
				log.debug("postNetworkAccessPoints() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
			}
		}
		
		// With stats enabled, the early returns below end postLogs after the stats and wifi steps.
		// With stats disabled, the else branch clears statsPostFailed and moves the last post time
		// forward.
		if (getStatsEnabled()) {
			// Posts batches until postStats reports that nothing more is waiting or a post
			// failed.
			while (postStats(mmcPostTime)) {
				continue;
			}
			log.debug("postWifiSessionsToMmc={}", MoboConfigInstance.get().getGlobal().isPostWifiSessionsToMmc());
			
			// Wifi sessions are posted only when the config enables them; otherwise postLogs ends
			// after the domain statistics.
			if (!MoboConfigInstance.get().getGlobal().isPostWifiSessionsToMmc()) {
				return;
			}
			
			ConnectionType ct = connectivity.connectionType;
			if (ct == null) {
				ct = ConnectionType.NONE;
			}
			// Same network conditions as for access points: never while roaming, and only on wifi
			// when wifi-only posting is on.
			if (ct != ConnectionType.ROAMING && (ct == ConnectionType.WIFI || !MoboConfigInstance.get().getGlobal().isPostStatsToMmcOverWifiOnly())) {

				preferencesManager.getActualPreferences();
	  
				log.debug("postWifiSessions started - Network Connected: " + connectivity.connected);
	
				WifiSessionsResult wsResult = collectWifiSessions(mmcPostTime);
	
				if (wsResult != null) {
					log.warn("Posting Wifi Sessions to server: number of rows={}", wsResult.getWifiSessionsList().size());
					payloadMap.clear();
					payloadMap.put(MoboPostLogType.WIFI_SESSIONS.getMessageTypeString(),
						Arrays.asList(wsResult));
	
					boolean postedSessions = false;
					try {
						// Wrap Wifi Session in a message
						ClientMessage ms = new ClientMessage();
						List<WifiSessionsResult> ms_ws = new ArrayList<WifiSessionsResult>();
						ms_ws.add(wsResult);
						ms.setItemList(ms_ws);
	
						byte[] zipped = Compressor.zip(jsonParser.toJson(ms));
						int len = zipped.length;
						Map<String, String> queryParams = buildBasicParameterMap(agentPreferences);
						queryParams.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
						queryParams.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(len));
						queryParams.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), ct.toString());
	
						if (scheduler.isPostAllowed(ct, agentPreferences)) {
						    if (!DeviceInfo.isJ2objc()) {
						        mmcClient.post("postWifiSessions", queryParams, zipped, false, mobolizePrefs, log);
						    } else {
						        mmcClient.postDirect("postWifiSessions", queryParams, zipped, mobolizePrefs);
						    }
							postedSessions = true;
							log.debug("Writing Wifi Sessions payload complete: bytes={}, Connection Type={}", len, ct.toString());
						}
						else {
							log.debug("postWifiSessions() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
						}
	
					} catch (Throwable t) {
						log.error("Unexpected error posting Wifi Sessions", t);
						if (t instanceof OutOfMemoryError) { 
							throw new OutOfMemoryError(t.getMessage());
						}
					} finally {
						// The raw rows read by collectWifiSessions are marked as posted, not the
						// summarized entries that were sent.
						if (postedSessions) {
							log.debug("postWifiSessions finally");
							if (wsResult.getWifiSessionsList().size() > 0) {
								int dbSaveCount = 
									WifiSessionSummarizer.markPosted(wifiSessionRows, mmcPostTime, wifiSessionsSource, log);
								log.debug("Update Wifi Sessions in database: {}", dbSaveCount);
							}
						} 						
					}
				}
			}
			else {
				log.debug("postWifiSessions() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
				return;
			}
		} else {
			// The failure flag is cleared so the scheduler sees success, and the last post time
			// moves to now. Rows recorded while stats were off therefore fall before the window
			// used once stats are enabled again.
			statsPostFailed = false;
			
			log.debug("Updating MMC last post time: " + mmcPostTime);
			AgentPreferences prefs = preferencesManager.getActualPreferences();
			prefs.lastMmcPostTime = mmcPostTime;
			try {
				preferencesManager.savePreferences(prefs);
			} catch (Throwable t) {
				log.error("Error updating last MMC post time", t);
			}

			log.debug("getStatsEnabled() is false...");
		}
	}

	/**
	 * Puts the events back at the front in reverse order, so they keep their order ahead of newer
	 * ones. Duplicate summaries are put back too, as plain events. It stops at the first rejected
	 * offer: with capacity 10, 8 queued and 4 to put back, the last two fit and the first two are
	 * lost.
	 */
	private static void requeueLogs(List<MoboLoggingEventMessage> logs) {
		for (int i = logs.size()-1; i >= 0; --i) {
			if (!eventLogQueue.offerFirst(logs.get(i).getLogEvent())) {
				return;
			}
		}
	}

	/**
	 * Puts each stat entry back through statsStore.requeue and adds each account's usage and
	 * maximum back into the tracker.
	 */
	private void requeueStatsBatch(StatsBatch b) {
		for (StatKeyEntry e: b.entries) {
			statsStore.requeue(e);
		}
		for (AccountKey acct: b.accountUsage.keySet()) {
			AccountUsageStat asvu = b.accountUsage.get(acct);
			accountUsageTracker.addUsage(acct, asvu.getUsage(), asvu.getMaxUsage());
		}
	}

	/**
	 * Held under the pendingStatKeys lock, like the reads in buildBrowserSummaryStats, which
	 * returns these before any new summaries.
	 */
	private void requeueStatistics(MoboManagerResult stats) {
		synchronized (pendingStatKeys) {
			pendingStatistics.addAll(stats.getStatisticResultList());
		}
	}

	/**
	 * Posts one domain statistics batch and returns true only when another full batch is waiting
	 * and this post succeeded. When the network conditions or the scheduler forbid posting, it
	 * returns false and leaves statsPostFailed as the caller set it. A batch that fails is held in
	 * pendingDomainStats and sent again on the next call.
	 */
	private boolean postStats(long mmcPostTime) {
		ConnectionType ct = connectivity.connectionType;
		if (ct == null) {
			ct = ConnectionType.NONE;
		}
		if ((ct == ConnectionType.ROAMING && !MoboConfigInstance.get().getGlobal().isCallMmcWhenRoaming())
				|| (ct!=ConnectionType.WIFI && MoboConfigInstance.get().getGlobal().isPostStatsToMmcOverWifiOnly())) {
			log.debug("postStats() skipped - 'isPostStatsToMmcOverWifiOnly = true' and not connected to WiFi");
			return false;
		}
		
		
		// Asks the server for approval while no answer is stored and usage posting is on; a failed
		// request leaves it unset for the next call.
		if (mobolizePrefs.getApprovedDetailedStats() == null && mobolizePrefs.getBoolean(PreferenceKey.STATS_POST_USAGE)) {
			sendApproveDetailedStats();
		}

		// The saved last post time starts the window, and mmcPostTime ends it.
		this.lastPostTime = preferencesManager.getActualPreferences().lastMmcPostTime;

		log.debug("postStats - Network Connected: {} Start: {} End: {} Days Active: {} Days Active Last Posted: {}",
				connectivity.connected,
				DateFormatter.formatDate(lastPostTime, "yyyy-MM-dd HH:mm:ss.SS"),
				DateFormatter.formatDate(mmcPostTime, "yyyy-MM-dd HH:mm:ss.SS"),
				agentPreferences.daysActive,
				agentPreferences.daysActiveLastPosted);

		if (pendingDomainStats == null) {
			pendingDomainStats = gatherDomainStatistics(lastPostTime, mmcPostTime);
		}

		long mmcLastPost = mmcPostTime;
		if (pendingDomainStats != null) {
			log.debug("Posting Domain Statistics to server: {}", pendingDomainStats.getDomainStatisticList().size());
			payloadMap.clear();
			payloadMap.put(MoboPostLogType.DOMAIN_STATISTICS.getMessageTypeString(),
				Arrays.asList(pendingDomainStats));

			boolean postedStats = false;
			
			try {
				// Wrap Domain Statistics in a message
				ClientMessage ms = new ClientMessage();
				List<DomainStatisticResult> ms_ws = new ArrayList<DomainStatisticResult>();
				ms_ws.add(pendingDomainStats);
				ms.setItemList(ms_ws);

				byte[] zipped = Compressor.zip(jsonParser.toJson(ms));
				int len = zipped.length;
				Map<String, String> queryParams = buildBasicParameterMap(agentPreferences);
				queryParams.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
				queryParams.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(len));
				queryParams.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), ct.toString());

				// A refusal here keeps the batch in pendingDomainStats and ends the loop, without
				// clearing the failure flag.
				if (!scheduler.isPostAllowed(ct, agentPreferences)) {
					moreStatsToPost = false;
					log.debug("postStats() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
					return moreStatsToPost;
				}
				if (!DeviceInfo.isJ2objc()) {
					mmcClient.post("postStats", queryParams, zipped, false, mobolizePrefs, log);
				} else {
					mmcClient.postDirect("postStats", queryParams, zipped, mobolizePrefs);
				}
				postedStats = true;
				// When more rows wait, the new last post time is the updateDate of the last entry
				// in the list, for example 1,000,500; otherwise it is mmcPostTime.
				mmcLastPost = (moreStatsToPost) ? pendingDomainStats.getDomainStatisticList().get(pendingDomainStats.getDomainStatisticList().size() -1).getUpdateDate(): mmcPostTime;
				log.debug("Writing Domain Statistics payload complete: bytes={}, moreStatsToPost={}, Connection Type={}",
					len, moreStatsToPost, ct.toString());

			} catch (Throwable t) {
				log.error("Unexpected error posting Domain Statistics", t);
				if (t instanceof OutOfMemoryError) { 
					throw new OutOfMemoryError(t.getMessage());
				}
			} finally {
				// On success the rows are marked as posted and the batch is dropped, so the next
				// call gathers fresh rows.
				if (postedStats) {
					statsPostFailed = false;
					
					if (pendingDomainStats.getDomainStatisticList().size() > 0) {
						int dbSaveCount = updateDomainStatisticsPosted(mmcPostTime);
						log.debug("Update Domain Statistics in database: " + dbSaveCount + " post count: " + ++statsPostCount);
					} 
						
					pendingDomainStats = null;
				}

			}
		} else {
			statsPostFailed = false;
		}
		
		// The last post time is saved only on success; after a failure the next call posts the
		// same held batch.
		if (statsPostFailed) {
			log.warn("postStats failed - try again in {}", getRetryDelay() / 1000 + " seconds ");
		}
		else {
			log.debug("Updating MMC last post time: {}", mmcLastPost);
			AgentPreferences prefs = preferencesManager.getActualPreferences();
			prefs.lastMmcPostTime = mmcLastPost;

			try {
				preferencesManager.savePreferences(prefs);
			} catch (Throwable t) {
				log.error("Error updating global stats", t);
			}
		}
		
		return moreStatsToPost && !statsPostFailed;
	}

	/**
	 * If the posted batch carried a resource-activity entry, its days-active value becomes
	 * daysActiveLastPosted and the pending value returns to 0. The batch's rows are then marked as
	 * posted at mmcPostTime. The count of updated rows comes from the data source, or 0 when the
	 * update fails.
	 */
	private int updateDomainStatisticsPosted(long mmcPostTime) {
		int result = 0;
		if (domainStatSource == null) {
			log.warn("DomainStatistic date source not configured, skipping processing");
			return result;
		}

		if (resourceActivityPending > 0) {
			agentPreferences = preferencesManager.getActualPreferences();
			agentPreferences.daysActiveLastPosted = pendingDaysActive;
			pendingDaysActive = 0;
			try {
				preferencesManager.savePreferences(agentPreferences);
			} catch (ObjectStoreException ose) {
				log.error("ODB error saving preferences", ose);
			}
		}
		
		try {
			domainStatSource.ensureOpen();
			// DeviceInfo.isJ2objc() selects markPostedBatch; otherwise markPosted is used.
			result = DeviceInfo.isJ2objc() ?
				domainStatSource.markPostedBatch(domainStatistics, mmcPostTime)
				: domainStatSource.markPosted(domainStatistics, mmcPostTime);
		} catch (SQLException e) {
			log.error("Updating Post to MMC date for DomainStatisticDataSource", e);
		}

		return result;
	}

	/**
	 * With stats disabled, it drops all pending stat keys and account usage and returns null.
	 * Otherwise it turns each pending page, object or sync entry that has an account into a
	 * StatisticResult. Skipped entries are left out of the batch and are not put back after a
	 * failed post. It returns null when there are neither stats nor account usage to send.
	 */
	private StatsPayload collectStats() {
		if (!getStatsEnabled()) {
			synchronized (pendingStatKeys) {
				pendingStatKeys.clear();
			}
			accountUsageTracker.reset();
			return null;
		}

		StatsBatch batch = new StatsBatch();
		MoboManagerResult payload = new MoboManagerResult();
		payload.setAgentGuid(agentPreferences.agentGuid);

        List<StatisticResult> statsResults = new ArrayList<StatisticResult>();
        long now = System.currentTimeMillis();
        Map<Object, Long> syncLastStats = new HashMap<Object, Long>();
        synchronized (pendingStatKeys) {
            for (StatKeyEntry e : pendingStatKeys) {
                StatKey statKey = e.statKey;
                StatAccount statAccount;
                StatisticResult statResult = new StatisticResult();
                AccountStat accountStat = new AccountStat();
                String statKeyUrl;
                String statKeyTypeString;

                if (statKey instanceof PageStatKey) {
                    PageStatKey pageStatKey = (PageStatKey) statKey;
                    statAccount = pageStatKey.account;
                    statKeyUrl = pageStatKey.getUrl();
                    statKeyTypeString = "page";
                } else if (statKey instanceof ObjectStatKey) {
                    ObjectStatKey objectStatKey = (ObjectStatKey) statKey;
                    statAccount = objectStatKey.account;
                    statKeyUrl = objectStatKey.getUrl();
                    statKeyTypeString = "object";
                } else if (statKey instanceof SyncStatKey) {
                    SyncStatKey syncStatKey = (SyncStatKey) statKey;
                    statAccount = syncStatKey.account;
                    statKeyUrl = syncStatKey.getUrl();
                    statKeyTypeString = "sync";
                } else {
                    log.warn("Unmapped statKey type: " + statKey.getClass().getName());
                    continue;
                }

                if (statAccount == null) {
                    log.warn("Cant find account for statKey: " + statKey);
                    continue;
                }
                batch.entries.add(e);


                log.trace("Adding stat: uid=" + statAccount.uid +
                    ", appType=" + statAccount.appType +
                    ", online=" + statAccount.online +
                    ", usedCache=" + statAccount.usedCache +
                    ", user=" + statAccount.user +
                    ", url=" + statAccount.url +
                    ", readCacheMode=" + statAccount.readCacheMode +
                    ", statSource=" + statAccount.statSource +
                    ", statSourceVersion=" + statAccount.statSourceVersion +
                    ", statKeyType=" + statKeyTypeString);

                accountStat.setUrl(statAccount.url);
                accountStat.setAppType(statAccount.appType);
                accountStat.setUid(statAccount.uid);
                accountStat.setOnline(statAccount.online);
                accountStat.setUsedCache(statAccount.usedCache);
                accountStat.setUser(statAccount.user);
                accountStat.setReadCacheMode(statAccount.readCacheMode);
                accountStat.setStatSource(statAccount.statSource);
                // A stat source without a version is given the current client version.
                accountStat.setStatSourceVersion((statAccount.statSource != null && statAccount.statSourceVersion == null) ?
                    ClientVersion.current().toString() : statAccount.statSourceVersion);

                statResult.setStatKeyType(statKeyTypeString);
                statResult.setAccountStat(accountStat);
                statResult.setUrl(statKeyUrl);
                for (StatSample ss : e.samples) {
                    Statistic stat = new Statistic();
                    stat.setStartTimeMillis(ss.startTime);
                    stat.setEndTimeMillis(ss.endTime);

                    if (statKey instanceof SyncStatKey) {
                            // keep only the newest sample per sync key
                            long syncLastTime = ss.endTime;
                            Long lst = syncLastStats.get(statKey.getKey());

                            if (lst != null) {
                                if (lst > syncLastTime) continue;
                                syncLastStats.put(statKey.getKey(), syncLastTime);
                            } else {
                                syncLastStats.put(statKey.getKey(), syncLastTime);
                            }
                            log.info("Added sync stat: " + statKey.getUrl());
                    }
                    Map<String, String> statValueMap = null;
                    if (ss.getValues() != null) {
                        statValueMap = new HashMap<String, String>();
                        for (String key : ss.getValues().keySet()) {
                            statValueMap.put(key, ss.getValues().get(key));
                        }
                        stat.setStatValueMap(statValueMap);
                    }
                    stat.setStatValueMap(statValueMap);
                    statResult.getStatisticList().add(stat);
                }

                // A sync key left with no samples is not sent.
                if (!(statKey instanceof SyncStatKey) || statResult.getStatisticList().size() != 0) {
                    statsResults.add(statResult);
                }
            }
            // Pending keys are cleared under the same lock; the batch still holds the entries so a
            // failed post can requeue them.
            pendingStatKeys.clear();
        }
        if (statsResults.size() > 0) {
            payload.setStatisticResultList(statsResults);
        }
        Map<AccountStat, AccountUsageStat> accountUsageResults = new HashMap<AccountStat, AccountUsageStat>();
        accountUsageTracker.collect(batch, accountUsageResults, now);
        if (accountUsageResults.size() > 0) {
            payload.setAccountUsageResultMap(accountUsageResults);
        }
        if (statsResults.size() > 0 || accountUsageResults.size() > 0) {
            // Disk space is cachePercent of free space plus reserved bytes. 8,000,000,000 free,
            // 2,000,000,000 reserved and 25 percent give 2,500,000,000.
            long availableSpace = new File(AppDirectories.USER_DIR.toString()).getFreeSpace() + cacheAllocator.reservedBytes.longValue();
            payload.setDiskSpace(cacheAllocator.cachePercent * availableSpace / 100L);
            return new StatsPayload(batch, payload);
        }
		return null;
	}

	/**
	 * With stats disabled, it empties every summary bucket under the store's lock and returns
	 * null. Otherwise it wraps the statistics from buildBrowserSummaryStats in a result, or
	 * returns null when there are none.
	 */
	private MoboManagerResult collectBrowserSummary() {

		if (!getStatsEnabled()) {
			synchronized (pendingStatKeys) {
				StatsSummaryStore summaryStore = statsStore.summaryStore;
				summaryStore.lock.lock();
				try {
					for (StatsSummaryStore.Bucket bucket : summaryStore.buckets.values()) {
						bucket.entries.clear();
					}
				} finally {
					summaryStore.lock.unlock();
				}
				return null;
			}
		}

		List<StatisticResult> statsResults = new ArrayList<StatisticResult>();
		synchronized(pendingStatKeys) {
			statsResults.addAll(buildBrowserSummaryStats());
		}

		if (statsResults.size() > 0) {
			MoboManagerResult payload = new MoboManagerResult();
			payload.setAgentGuid(agentPreferences.agentGuid);
			payload.setStatisticResultList(statsResults);

			return payload;
		}
		return null;
	}
	
	/**
	 * Statistics put back after a failed post are returned first, and the summary store is not
	 * drained on that call. Otherwise the store is drained at most once per interval boundary.
	 * With a 15-minute interval (900,000 ms) and now at 2,000,000, the boundary is 1,800,000. It
	 * is drained if the last summary came earlier, and calls before 2,700,000 then return an empty
	 * list.
	 */
	private List<StatisticResult> buildBrowserSummaryStats() {

		if (pendingStatistics.size() > 0) {
			
			List<StatisticResult> statsList = new ArrayList<StatisticResult>(pendingStatistics);
			pendingStatistics.clear();
			
			return statsList;
		}
		else {
			final long summaryInterval = MoboConfigInstance.get().getGlobal().getBrowserStatsSummaryInterval() * 60 * 1000L;
			long theSummaryTime = System.currentTimeMillis() / summaryInterval * summaryInterval;
	
			if (lastSummaryTime < theSummaryTime) {
				List<StatsSummaryStore.SummaryRow> statsRows = statsStore.summaryStore.drainSummaries();
				List<StatisticResult> statsList = new LinkedList<StatisticResult>();
				StatisticResult sr_sr;
				
				for(StatsSummaryStore.SummaryRow r: statsRows) {
					sr_sr = new StatisticResult();
					AccountStat sr_as = new AccountStat();
					// Every summary row carries the same account uid from the account manager,
					// with an empty URL.
					sr_as.setUid(accountManager.getNonMobolizedAccount().uid);
					sr_as.setOnline((r.networkState == StatsSummaryStore.NetworkState.ONLINE));
					sr_as.setUsedCache((r.cacheResult == StatsSummaryStore.CacheResult.CACHE_HIT));
					sr_as.setReadCacheMode(r.readCacheMode);
					sr_as.setStatSource(r.statSource);
					sr_as.setStatSourceVersion(r.statSourceVersion);
	
					sr_as.setUrl("");
					sr_as.setReadCacheMode(r.readCacheMode);
					sr_as.setStatSource(r.statSource);
					sr_as.setStatSourceVersion(r.statSourceVersion);
						
					sr_sr.setAccountStat(sr_as);
					sr_sr.setUrl("");
	
					Statistic s = new Statistic();
					s.setStartTimeMillis(r.startTime);
					s.setEndTimeMillis(r.endTime);
	
					// Each row becomes one Statistic holding its total bytes, count, total
					// duration and maximum duration, and the key type is sent in lower case.
					s.addStatValue("BYTES_TOTAL", Long.toString(r.bytesTotal));
					s.addStatValue("COUNT", Long.toString(r.count));
					s.addStatValue("DURATION_TOTAL", Long.toString(r.durationTotal));
					s.addStatValue("DURATION_MAXIMUM", Long.toString(r.durationMax));
	
					List<Statistic> sList = new LinkedList<Statistic>();
					sList.add(s);
	
					sr_sr.setStatisticList(sList);
					sr_sr.setStatKeyType(r.keyType.toString().toLowerCase());
	
					statsList.add(sr_sr);
				}
				
				lastSummaryTime = theSummaryTime;
		
				return statsList;
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Reads the unposted access point rows into networkAccessPointRows, so the post in postLogs
	 * can mark them afterwards. It returns null when the read fails or there are no rows.
	 */
	private NetworkAccessPointResult collectNetworkAccessPoints() {
		if (networkAccessPointSource == null) {
			log.warn("NetworkAccessPoint data source is NOT configured, skipping processing");
			return null;
		}

		try {
			networkAccessPointSource.ensureOpen();

			networkAccessPointRows = networkAccessPointSource.getRowsToPost();

		} catch (SQLException e) {
			log.error("Gathering rows for networkAccessPointDataSource", e);
			return null;
		}

		List<NetworkAccessPointFromClient> networkAccessPointOutgoing = new ArrayList<NetworkAccessPointFromClient>();
		NetworkAccessPointResult result = null;

		if (networkAccessPointRows.size() > 0) {
			result = new NetworkAccessPointResult();
			result.setAgentGuid(agentPreferences.agentGuid);
			// The server time is the last post time read by postStats. The rows are kept in the
			// field for marking after the post.
			result.setServerDateTimeMillis(lastPostTime);

			for (NetworkAccessPointRow apr : networkAccessPointRows) {
				NetworkAccessPointFromClient apfc = new NetworkAccessPointFromClient();
				apfc.setApType(apr.apType);
				apfc.setNetworkAccessPointId(apr.networkAccessPointId);
				apfc.setNetworkId(apr.networkId);
				apfc.setCellType(apr.cellType);
				apfc.setLatitude(apr.latitude);
				apfc.setLongitude(apr.longitude);
				apfc.setMoreInfoClient(apr.moreInfoClient);

				networkAccessPointOutgoing.add(apfc);
			}
			result.setNetworkAccessPointList(networkAccessPointOutgoing);
			log.warn("Posting Network Access Points to MMC: " + networkAccessPointOutgoing.size());
		}

		return result;
	}

	/**
	 * Reads the unposted wifi session rows into wifiSessionRows and sends the entries
	 * WifiSessionSummarizer builds from them up to end. It returns null when the read fails or
	 * there are no rows.
	 */
	private WifiSessionsResult collectWifiSessions(long end) {
		if (wifiSessionsSource == null) {
			log.error("WifiSessions data source is NOT configured, skipping processing");
			return null;
		}
		try {
			wifiSessionsSource.ensureOpen();
			wifiSessionRows = wifiSessionsSource.getRowsToPost();
		} catch (SQLException e) {
			log.error("Gathering sessions for WifiSessionsDataSource", e);
			return null;
		}

		List<WifiSessionsFromClient> sessionOutgoing = new ArrayList<WifiSessionsFromClient>();
		WifiSessionsResult result = null;

		if (wifiSessionRows.size() > 0) {
			result = new WifiSessionsResult();
			result.setAgentGuid(agentPreferences.agentGuid);
			result.setServerDateTimeMillis(lastPostTime);
			sessionOutgoing = WifiSessionSummarizer.summarize(wifiSessionRows, end, log);
			result.setWifiSessionsList(sessionOutgoing);
	
			log.warn("Posting Wifi Sessions to MMC: raw={} summarized={}", wifiSessionRows.size(), sessionOutgoing.size());
		}

		return result;
	}

	/**
	 * Blanks the agent GUID so the next runTasks pass registers again. A failed save is reported
	 * and logged, but the blank GUID in memory still triggers registration.
	 */
	private void clearGuids() {
		agentPreferences.setAgentGuid("");

		try {
			preferencesManager.savePreferences(agentPreferences);
		} catch (ObjectStoreException ose) {
			errorReporter.reportException("Error updating MCOG/MCAG in preferences", ose);
			log.error("Error updating MCOG/MCAG in preferences", ose);
		}
	}

	/**
	 * Fills in the client version and device GUID type, the GUIDs and preferences (saving the
	 * preferences), the object store size and the Java and OS system properties. The user name is
	 * added only when the config collects it. It also replaces the static deviceGuidInfo.
	 */
	private static MoboSystemInfo buildSystemInfo(ObjectStoreManager odb, 
			PreferencesManager prefsApi, SettingsStore store) {
		MoboSystemInfo si = new MoboSystemInfo();

		si.setClientVersion(ClientVersion.current().toString());
		Map<String, String> licenseInfo = new HashMap<String, String>();
		
		deviceGuidInfo = DeviceGuidInfo.resolveFromIds(deviceId, phoneNumber, store);
		licenseInfo.put("DEVICE_GUID_TYPE", deviceGuidInfo.guidType.toString());
		
		si.setLicenseInfo(licenseInfo);
		

		if (prefsApi != null) {
			try {
				AgentPreferences pref = prefsApi.getActualPreferences();
				si.setAgentGuid(pref.agentGuid);
				si.setOwnerGuid(pref.ownerGuid);
                si.setPreferences(pref);
				// A failed save is logged and reported, and the info is still returned with the
				// values read before the save.
				prefsApi.savePreferences(pref);
			} catch (ObjectStoreException e) {
				log.error("Unable to update global preferences", e);
				errorReporter.reportException("Unable to update global preferences", e);
			}
		}

		if (odb != null) {
			try {
				// A failure to read the size leaves it unset and is only logged.
				si.setOdbSize(odb.getSize());
			} catch (RuntimeException re) {

				log.warn("Unable to determine object store size.", re);
			}
		}

		si.setIeVersion("IE Version");
		si.setOfficeVersion("Office Version");

		si.setJavaVersion(System.getProperty("java.version"));
		si.setOsName(System.getProperty("os.name"));
		si.setOsArch(System.getProperty("os.arch"));
		si.setOsVersion(System.getProperty("os.version"));

		if (MoboConfigInstance.get().getGlobal().isCollectUsername()) {
			si.setLoginUserName(System.getProperty("user.name"));
		}

		return si;
	}

	/**
	 * The I/O sleep interval, used as the default and retry sleep in runTasks and in the retry log
	 * messages.
	 */
	private long getRetryDelay() {
		return ioIntervals.getSleepMillis();
	}

	/**
	 * A new task handler is built for each agent message fetch.
	 */
	private AgentTaskHandler createTaskContext() {
		return new DefaultAgentTaskHandler(accountManager, accountLookup,
				directoryReaderFactory, cacheUsageSource);
	}

	@Override
	public final AccountManager getAccountManager() {
		return accountManager;
	}

	@Override
	public final PrHelper getProblemReportHelper() {
		return problemReportHelper;
	}

	@Override
	public final PreferencesManager getPreferencesManager() {
		return preferencesManager;
	}

	@Override
	public final ObjectStoreManager getObjectStore() {
		return objectStore;
	}

	private void resetPostPending() {
		firstTimeStartup.set(false);
	}

	/**
	 * The next postAgentMessages call sends the force-update and owner GUID headers, then clears
	 * this flag.
	 */
	@Override
	public final void setForceUpdate(boolean restart) {
		forceFullUpdate.set(restart);
	}

	@Override
	public final void setMmcClientDisabled(boolean disableMmcClient) {
		mobolizePrefs.putBoolean(PreferenceKey.MMC_CLIENT_DISABLED, disableMmcClient);
	}

	@Override
	public final String getOwnerGuid() {
		return preferencesManager.getActualPreferences().ownerGuid;
	}

	/**
	 * True only when the preference reads "true" in any case. It is read and logged on every call,
	 * and postLogs may call it several times per run.
	 */
	private boolean getStatsEnabled() {
		String statsEnabled = mobolizePrefs.getString(PreferenceKey.STATS_ENABLED);
		log.debug("MobolizePreference.STATS_ENABLED={}", statsEnabled);
		return (statsEnabled.equalsIgnoreCase("true"));
	}
}
