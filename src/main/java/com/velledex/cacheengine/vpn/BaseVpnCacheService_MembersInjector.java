package com.velledex.cacheengine.vpn;

import com.velledex.cache.BandwidthEstimator;
import com.velledex.cache.CacheUsageStore;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.ActivationHandler;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.DcpLauncher;
import com.velledex.cacheengine.manager.LicenseChecker;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ProxyServiceManager;
import com.velledex.cacheengine.manager.ResponseEventHandlerFactory;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.json.JsonParser;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;
import com.velledex.proxyserver.DataCompressionProxyTestResults;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.ProcReader;
import com.velledex.settings.DataListener;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;
import com.velledex.util.ServiceWaitLock;

/**
 * Fills the @Inject fields of BaseVpnCacheService, one method a field as dagger names them; the
 * component's inject(BaseVpnCacheService) calls each with its binding.
 */
public final class BaseVpnCacheService_MembersInjector {

	private BaseVpnCacheService_MembersInjector() {
	}

	public static void injectActivationHandler(BaseVpnCacheService instance, ActivationHandler activationHandler) {
		instance.activationHandler = activationHandler;
	}

	public static void injectEventBus(BaseVpnCacheService instance, EventBus eventBus) {
		instance.eventBus = eventBus;
	}

	public static void injectTelephonyManager(BaseVpnCacheService instance, TelephonyManager2 telephonyManager) {
		instance.telephonyManager = telephonyManager;
	}

	public static void injectFeatureManager(BaseVpnCacheService instance, FeatureManager featureManager) {
		instance.featureManager = featureManager;
	}

	public static void injectMITMState(BaseVpnCacheService instance, MitmBaseAction mITMState) {
		instance.mITMState = mITMState;
	}

	public static void injectEffectiveOptimizationLevel(BaseVpnCacheService instance, NetworkInfo2 effectiveOptimizationLevel) {
		instance.effectiveOptimizationLevel = effectiveOptimizationLevel;
	}

	public static void injectPrHelper(BaseVpnCacheService instance, PrHelper prHelper) {
		instance.prHelper = prHelper;
	}

	public static void injectClientContext(BaseVpnCacheService instance, ClientContext clientContext) {
		instance.clientContext = clientContext;
	}

	public static void injectCacheEngineContext(BaseVpnCacheService instance, CacheEngineContext cacheEngineContext) {
		instance.cacheEngineContext = cacheEngineContext;
	}

	public static void injectConnectionClassManager(BaseVpnCacheService instance, BandwidthEstimator connectionClassManager) {
		instance.connectionClassManager = connectionClassManager;
	}

	public static void injectClientController(BaseVpnCacheService instance, PauseListener clientController) {
		instance.clientController = clientController;
	}

	public static void injectJsonParser(BaseVpnCacheService instance, JsonParser jsonParser) {
		instance.jsonParser = jsonParser;
	}

	public static void injectSsidPrefs(BaseVpnCacheService instance, CaptivePortalState ssidPrefs) {
		instance.ssidPrefs = ssidPrefs;
	}

	public static void injectProxyServiceManager(BaseVpnCacheService instance, ProxyServiceManager proxyServiceManager) {
		instance.proxyServiceManager = proxyServiceManager;
	}

	public static void injectBroadcastReceiverFactory(BaseVpnCacheService instance, LicenseChecker broadcastReceiverFactory) {
		instance.broadcastReceiverFactory = broadcastReceiverFactory;
	}

	public static void injectServiceManagerState(BaseVpnCacheService instance, ServiceManagerState serviceManagerState) {
		instance.serviceManagerState = serviceManagerState;
	}

	public static void injectProxyPlatform(BaseVpnCacheService instance, ForegroundAppHandler proxyPlatform) {
		instance.proxyPlatform = proxyPlatform;
	}

	public static void injectConnectionDetailsManager(BaseVpnCacheService instance, ConnectionPolicy connectionDetailsManager) {
		instance.connectionDetailsManager = connectionDetailsManager;
	}

	public static void injectStatHandler(BaseVpnCacheService instance, TrafficStatsRecorder statHandler) {
		instance.statHandler = statHandler;
	}

	public static void injectResponseEventHandlerFactory(BaseVpnCacheService instance, ResponseEventHandlerFactory responseEventHandlerFactory) {
		instance.responseEventHandlerFactory = responseEventHandlerFactory;
	}

	public static void injectDcpManager(BaseVpnCacheService instance, DataCompressionProxyManager dcpManager) {
		instance.dcpManager = dcpManager;
	}

	public static void injectDcpLauncher(BaseVpnCacheService instance, DcpLauncher dcpLauncher) {
		instance.dcpLauncher = dcpLauncher;
	}

	public static void injectDcpNotificationState(BaseVpnCacheService instance, DataCompressionProxyNotificationState dcpNotificationState) {
		instance.dcpNotificationState = dcpNotificationState;
	}

	public static void injectDcpTestResults(BaseVpnCacheService instance, DataCompressionProxyTestResults dcpTestResults) {
		instance.dcpTestResults = dcpTestResults;
	}

	public static void injectDomainBlacklist(BaseVpnCacheService instance, DomainBlacklist domainBlacklist) {
		instance.domainBlacklist = domainBlacklist;
	}

	public static void injectPathManager(BaseVpnCacheService instance, NetworkMonitor pathManager) {
		instance.pathManager = pathManager;
	}

	public static void injectGpsLocation(BaseVpnCacheService instance, DataListener gpsLocation) {
		instance.gpsLocation = gpsLocation;
	}

	public static void injectMoboSharedPrefs(BaseVpnCacheService instance, SettingsStore moboSharedPrefs) {
		instance.moboSharedPrefs = moboSharedPrefs;
	}

	public static void injectPlatformRestrictions(BaseVpnCacheService instance, PlatformRestrictions platformRestrictions) {
		instance.platformRestrictions = platformRestrictions;
	}

	public static void injectDataUsageFactory(BaseVpnCacheService instance, DataUsageDataSourceFactory dataUsageFactory) {
		instance.dataUsageFactory = dataUsageFactory;
	}

	public static void injectStartServiceWaitLock(BaseVpnCacheService instance, ServiceWaitLock startServiceWaitLock) {
		instance.startServiceWaitLock = startServiceWaitLock;
	}

	public static void injectBitrateManager(BaseVpnCacheService instance, CacheUsageStore bitrateManager) {
		instance.bitrateManager = bitrateManager;
	}

	public static void injectUiHelper(BaseVpnCacheService instance, CacheManager uiHelper) {
		instance.uiHelper = uiHelper;
	}

	public static void injectProcReader(BaseVpnCacheService instance, ProcReader procReader) {
		instance.procReader = procReader;
	}

	public static void injectCacheService(BaseVpnCacheService instance, com.velledex.cache.CacheUsageTracker cacheService) {
		instance.cacheService = cacheService;
	}

	public static void injectAccountManager(BaseVpnCacheService instance, com.velledex.cache.manager.AccountManager accountManager) {
		instance.accountManager = accountManager;
	}
}
