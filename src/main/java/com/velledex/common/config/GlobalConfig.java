package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.http.HttpHeaders;
import com.velledex.http.ResponseModel;
import com.velledex.settings.ServerRegion;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The global section of the config. Loaded by field, so the yml keys are the field names.
 */
public class GlobalConfig implements MoboConfigBase {
  private static final long serialVersionUID = 1L;

  private String logLevel = "WARN";
  private int maxLogFiles = 3;
  private String statsDebugFile;
  private String modelNameOverride;
  private String mmcClientDisableMessage = "";
  private int proxyPort = 8123;
  private int udpPort = 40000;
  private int vpnRestartDelay = 5000;
  private long vpnThreadWaitMS = 5000;
  private int healthCheckTimeoutMs = 10000;
  private long proxyManagerAlarmInterval = 60000;
  private long activityDetectionIntervalMillis = 60000;
  private long internalDcpPollingDelay = 60000;
  private int activeDaysInterval = 86400000;
  private long browserStatsSummaryInterval = 60;
  private long cacheUsageConsistencyCheckIntervalMS = 86400000;
  private long cacheUsageMaxLastAccessTimeAgeSeconds = 2592000;
  private int cacheWarnPercent = 90;
  private int dynamicCacheTotalSizePercentDefault = 10;
  private int dupMessageCheckWindowMinutes = 60;
  private int dupMessageCount = 3;
  private int maxEventLogQueueSize = 100;
  private int managementConsoleAgentVersion = 1;
  private String managementConsoleOwnerGuid;
  private int managementConsolePort = 80;
  private int managementConsoleSSLPort = 443;
  private long managementConsoleRequestInterval = 300000;
  private long mmcMinIntervalCellular = 3600;
  private boolean useSSL = true;
  private String pbk;
  private String pb1;
  private String pb2;
  private String pb3;
  private long secondsBeforeNewWifiSession = 3600;
  private int servicePlanCheckIntervalDays = 1;
  private long licenseCheckIntervalBeforeExpirationInMillis = 86400000;
  private long iTuneslicenseCheckIntervalBeforeExpirationInMillis = 86400000;
  private long licenseResubscribeAttemptIntervalInMillis = 3600000;
  private long communicationErrorRetryIntervalInMillis = 900000;
  private int wifiSessionsReportingPeriodDays = 30;
  private int blockedDomainsCutoffDays = 30;
  private int dataUsageAggregationScheduledLocalTime = 2;
  private int dataUsagePostProcessingIntervalMinutes = 60;
  private int dataUsageResourceTrackingTopSiteLimit = 10;
  private int dataUsageStatisticsCutoffDays = 90;
  private int userStatisticsWeeks = 12;
  private boolean allowWifiCompression = false;
  private boolean wifiPrivacy = false;
  private boolean wifiAllowed = true;
  private boolean cellularAllowed = true;
  private boolean collectionMode = false;
  private boolean allowTethering = false;
  private boolean callMmcWhenRoaming = false;
  private boolean collectUsername = false;
  private boolean duplicateResponseDetection = false;
  private boolean enableChromeDataCompressionProxyCaching = false;
  private boolean excludeSelfVpn = true;
  private boolean hideDataSaver = false;
  private boolean hideSafeWeb = false;
  private boolean hideSecureWifi = false;
  private boolean hideWifiBoost = false;
  private boolean perSiteShowing = true;
  private boolean postIpAddressToMmc = false;
  private boolean postPhoneNumberToMmc = false;
  private boolean postPhoneNumberToMmcWhenDisabled = false;
  private boolean postStatsToMmcOverWifiOnly = true;
  private boolean postSystemInfoToMmc = false;
  private boolean postWifiSessionsToMmc = false;
  private boolean promptAccessCoarseLocation = false;
  private boolean promptAccessFineLocation = false;
  private boolean promptReadPhoneState = false;
  private boolean saveToSdCard = false;
  private boolean sendDcpDisableBroadcast = false;
  private boolean showHiddenSettings = false;
  private boolean softwareUpdateWifiOnly = true;
  private boolean trackWifiAps = false;
  private boolean useAkamaiWebApi = false;
  private boolean useProcReader = false;
  private String[] customDNSProviderNames = {};
  private String[] ipv6BlacklistedModels = {};
  private String[] browserApps = {};
  private Map<String, String> excludedAppsVpn = new HashMap<String, String>();
  private Map<String, String> oemWhitelist = new HashMap<String, String>();
  private Map<String, String> supportedBillingMethods = new HashMap<String, String>();
  private String userDir;
  private VpnConfig vpn = new VpnConfig();
  private CaptivePortalCheckConfig[] captivePortalChecks = {};
  private AkamaiWebApiConfig akamaiWebApi = new AkamaiWebApiConfig();
  private MitmConfig mitmConfig = new MitmConfig();
  private DiagnosticsConfig diagnosticsConfig = new DiagnosticsConfig();
  private RestrictNetworkConfig restrictNetworkConfig = new RestrictNetworkConfig();
  private UsagePermissionPromptConfig usagePermissionPromptConfig = new UsagePermissionPromptConfig();
  private OptimizeWhitelistUpdateConfig optimizeWhitelistUpdateConfig = new OptimizeWhitelistUpdateConfig();
  private ActivationEmailConfig activationEmailConfig = new ActivationEmailConfig();
  private OptimizeConfig optimizeConfig = new OptimizeConfig();
  private OpenWifiDetectionConfig openWifiDetectionConfig = new OpenWifiDetectionConfig();
  private UdpBlockConfig udpBlockConfig = new UdpBlockConfig();
  private FeatureUIConfig featureUI = new FeatureUIConfig();
  private WifiBondingConfig wifiBonding = new WifiBondingConfig();
  private TrialConfig trial = new TrialConfig();
  private SetupWizardConfig setupWizardConfig = new SetupWizardConfig();
  private BlacklistConfig blacklistConfig = new BlacklistConfig();
  private ToggleEnabledUIConfig toggleEnabledUIConfig = new ToggleEnabledUIConfig();
  private NotificationsConfig notifications = new NotificationsConfig();
  private ByteBufferPoolConfig byteBufferPoolConfig = new ByteBufferPoolConfig();
  private BrandingConfig brandingConfig = new BrandingConfig();
  private BillingConfig billingConfig = new BillingConfig();
  private MenuConfig menuConfig = new MenuConfig();
  private ExternalLinks externalLinks = new ExternalLinks();
  private DnsConfig dns = new DnsConfig();
  private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();
  private DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate = new DataCompressionProxyForwardingAlternateConfig();
  private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();
  private DataWhitelistDomainConfig optimizeWhitelist;
  private RequestResponseConfig[] stubbedRequests = {};
  private RequestResponseConfig[] chromeDataCompressionProxyCanaryStubs = {};

  public String getLogLevel() {
    return logLevel;
  }

  public int getMaxLogFiles() {
    return maxLogFiles;
  }

  public String getStatsDebugFile() {
    return statsDebugFile;
  }

  public String getModelNameOverride() {
    return modelNameOverride;
  }

  public String getMmcClientDisableMessage() {
    return mmcClientDisableMessage;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public int getUdpPort() {
    return udpPort;
  }

  public int getVpnRestartDelay() {
    return vpnRestartDelay;
  }

  public long getVpnThreadWaitMS() {
    return vpnThreadWaitMS;
  }

  public int getHealthCheckTimeoutMs() {
    return healthCheckTimeoutMs;
  }

  public long getProxyManagerAlarmInterval() {
    return proxyManagerAlarmInterval;
  }

  public long getActivityDetectionIntervalMillis() {
    return activityDetectionIntervalMillis;
  }

  public long getInternalDcpPollingDelay() {
    return internalDcpPollingDelay;
  }

  public int getActiveDaysInterval() {
    return activeDaysInterval;
  }

  public long getBrowserStatsSummaryInterval() {
    return browserStatsSummaryInterval;
  }

  public long getCacheUsageConsistencyCheckIntervalMS() {
    return cacheUsageConsistencyCheckIntervalMS;
  }

  public long getCacheUsageMaxLastAccessTimeAgeSeconds() {
    return cacheUsageMaxLastAccessTimeAgeSeconds;
  }

  public int getCacheWarnPercent() {
    return cacheWarnPercent;
  }

  public int getDynamicCacheTotalSizePercentDefault() {
    return dynamicCacheTotalSizePercentDefault;
  }

  public int getDupMessageCheckWindowMinutes() {
    return dupMessageCheckWindowMinutes;
  }

  public int getDupMessageCount() {
    return dupMessageCount;
  }

  public int getMaxEventLogQueueSize() {
    return maxEventLogQueueSize;
  }

  public int getManagementConsoleAgentVersion() {
    return managementConsoleAgentVersion;
  }

  public String getManagementConsoleOwnerGuid() {
    return managementConsoleOwnerGuid;
  }

  public int getManagementConsolePort() {
    return managementConsolePort;
  }

  public int getManagementConsoleSSLPort() {
    return managementConsoleSSLPort;
  }

  public long getManagementConsoleRequestInterval() {
    return managementConsoleRequestInterval;
  }

  public long getMmcMinIntervalCellular() {
    return mmcMinIntervalCellular;
  }

  public boolean getUseSSL() {
    return useSSL;
  }

  public String getPbk() {
    return pbk;
  }

  public String getPb1() {
    return pb1;
  }

  public String getPb2() {
    return pb2;
  }

  public String getPb3() {
    return pb3;
  }

  public long getSecondsBeforeNewWifiSession() {
    return secondsBeforeNewWifiSession;
  }

  public int getServicePlanCheckIntervalDays() {
    return servicePlanCheckIntervalDays;
  }

  public long getLicenseCheckIntervalBeforeExpirationInMillis() {
    return licenseCheckIntervalBeforeExpirationInMillis;
  }

  public long getiTuneslicenseCheckIntervalBeforeExpirationInMillis() {
    return iTuneslicenseCheckIntervalBeforeExpirationInMillis;
  }

  public long getLicenseResubscribeAttemptIntervalInMillis() {
    return licenseResubscribeAttemptIntervalInMillis;
  }

  public long getCommunicationErrorRetryIntervalInMillis() {
    return communicationErrorRetryIntervalInMillis;
  }

  public int getWifiSessionsReportingPeriodDays() {
    return wifiSessionsReportingPeriodDays;
  }

  public int getBlockedDomainsCutoffDays() {
    return blockedDomainsCutoffDays;
  }

  public int getDataUsageAggregationScheduledLocalTime() {
    return dataUsageAggregationScheduledLocalTime;
  }

  public int getDataUsagePostProcessingIntervalMinutes() {
    return dataUsagePostProcessingIntervalMinutes;
  }

  public int getDataUsageResourceTrackingTopSiteLimit() {
    return dataUsageResourceTrackingTopSiteLimit;
  }

  public int getDataUsageStatisticsCutoffDays() {
    return dataUsageStatisticsCutoffDays;
  }

  public int getUserStatisticsWeeks() {
    return userStatisticsWeeks;
  }

  public boolean getAllowWifiCompression() {
    return allowWifiCompression;
  }

  public boolean isWifiPrivacy() {
    return wifiPrivacy;
  }

  public boolean isWifiAllowed() {
    return wifiAllowed;
  }

  public boolean isCellularAllowed() {
    return cellularAllowed;
  }

  public boolean isCollectionMode() {
    return collectionMode;
  }

  public boolean isAllowTethering() {
    return allowTethering;
  }

  public boolean isCallMmcWhenRoaming() {
    return callMmcWhenRoaming;
  }

  public boolean isCollectUsername() {
    return collectUsername;
  }

  public boolean isDuplicateResponseDetection() {
    return duplicateResponseDetection;
  }

  public boolean isEnableChromeDataCompressionProxyCaching() {
    return enableChromeDataCompressionProxyCaching;
  }

  public boolean isExcludeSelfVpn() {
    return excludeSelfVpn;
  }

  public boolean isHideDataSaver() {
    return hideDataSaver;
  }

  public boolean isHideSafeWeb() {
    return hideSafeWeb;
  }

  public boolean isHideSecureWifi() {
    return hideSecureWifi;
  }

  public boolean isHideWifiBoost() {
    return hideWifiBoost;
  }

  public boolean isPerSiteShowing() {
    return perSiteShowing;
  }

  public boolean isPostIpAddressToMmc() {
    return postIpAddressToMmc;
  }

  public boolean isPostPhoneNumberToMmc() {
    return postPhoneNumberToMmc;
  }

  public boolean isPostPhoneNumberToMmcWhenDisabled() {
    return postPhoneNumberToMmcWhenDisabled;
  }

  public boolean isPostStatsToMmcOverWifiOnly() {
    return postStatsToMmcOverWifiOnly;
  }

  public boolean isPostSystemInfoToMmc() {
    return postSystemInfoToMmc;
  }

  public boolean isPostWifiSessionsToMmc() {
    return postWifiSessionsToMmc;
  }

  public boolean isPromptAccessCoarseLocation() {
    return promptAccessCoarseLocation;
  }

  public boolean isPromptAccessFineLocation() {
    return promptAccessFineLocation;
  }

  public boolean isPromptReadPhoneState() {
    return promptReadPhoneState;
  }

  public boolean isSaveToSdCard() {
    return saveToSdCard;
  }

  public boolean isSendDcpDisableBroadcast() {
    return sendDcpDisableBroadcast;
  }

  public boolean isShowHiddenSettings() {
    return showHiddenSettings;
  }

  public boolean isSoftwareUpdateWifiOnly() {
    return softwareUpdateWifiOnly;
  }

  public boolean isTrackWifiAps() {
    return trackWifiAps;
  }

  public boolean isUseAkamaiWebApi() {
    return useAkamaiWebApi;
  }

  public boolean isUseProcReader() {
    return useProcReader;
  }

  public String[] getCustomDNSProviderNames() {
    return customDNSProviderNames;
  }

  public String[] getIpv6BlacklistedModels() {
    return ipv6BlacklistedModels;
  }

  public Map<String, String> getExcludedAppsVpn() {
    return excludedAppsVpn;
  }

  public Map<String, String> getOemWhitelist() {
    return oemWhitelist;
  }

  public Map<String, String> getSupportedBillingMethods() {
    return supportedBillingMethods;
  }

  /**
   * Throws while no user directory is configured, so the caller keeps its default one.
   */
  public String getUserDir() throws AgentNotFoundException {
    if (userDir == null || userDir.isEmpty()) {
      throw new AgentNotFoundException("No userDir configured");
    }
    return userDir;
  }

  public boolean isIpv6BlacklistedModel(String model) {
    for (String m : ipv6BlacklistedModels) {
      if (m.equalsIgnoreCase(model)) {
        return true;
      }
    }
    return false;
  }

  public boolean isBrowserApp(String app) {
    return Arrays.asList(browserApps).contains(app);
  }

  public void setHideDataSaver(boolean hideDataSaver) {
    this.hideDataSaver = hideDataSaver;
  }

  public void setHideSafeWeb(boolean hideSafeWeb) {
    this.hideSafeWeb = hideSafeWeb;
  }

  public void setHideSecureWifi(boolean hideSecureWifi) {
    this.hideSecureWifi = hideSecureWifi;
  }

  public void setShowHiddenSettings(boolean showHiddenSettings) {
    this.showHiddenSettings = showHiddenSettings;
  }

  public VpnConfig getVpn() {
    return vpn;
  }

  public CaptivePortalCheckConfig[] getCaptivePortalChecks() {
    return captivePortalChecks;
  }

  public AkamaiWebApiConfig getAkamaiWebApi() {
    return akamaiWebApi;
  }

  public MitmConfig getMitmConfig() {
    return mitmConfig;
  }

  public DiagnosticsConfig getDiagnosticsConfig() {
    return diagnosticsConfig;
  }

  public RestrictNetworkConfig getRestrictNetworkConfig() {
    return restrictNetworkConfig;
  }

  public UsagePermissionPromptConfig getUsagePermissionPromptConfig() {
    return usagePermissionPromptConfig;
  }

  public OptimizeWhitelistUpdateConfig getOptimizeWhitelistUpdateConfig() {
    return optimizeWhitelistUpdateConfig;
  }

  public ActivationEmailConfig getActivationEmailConfig() {
    return activationEmailConfig;
  }

  public OptimizeConfig getOptimizeConfig() {
    return optimizeConfig;
  }

  public OpenWifiDetectionConfig getOpenWifiDetectionConfig() {
    return openWifiDetectionConfig;
  }

  public UdpBlockConfig getUdpBlockConfig() {
    return udpBlockConfig;
  }

  public FeatureUIConfig getFeatureUI() {
    return featureUI;
  }

  public WifiBondingConfig getWifiBonding() {
    return wifiBonding;
  }

  public TrialConfig getTrial() {
    return trial;
  }

  public SetupWizardConfig getSetupWizardConfig() {
    return setupWizardConfig;
  }

  public BlacklistConfig getBlacklistConfig() {
    return blacklistConfig;
  }

  public ToggleEnabledUIConfig getToggleEnabledUIConfig() {
    return toggleEnabledUIConfig;
  }

  public NotificationsConfig getNotifications() {
    return notifications;
  }

  public ByteBufferPoolConfig getByteBufferPoolConfig() {
    return byteBufferPoolConfig;
  }

  public BrandingConfig getBrandingConfig() {
    return brandingConfig;
  }

  public BillingConfig getBillingConfig() {
    return billingConfig;
  }

  public MenuConfig getMenuConfig() {
    return menuConfig;
  }

  public ExternalLinks getExternalLinks() {
    return externalLinks;
  }

  public DnsConfig getDns() {
    return dns;
  }

  public DataCompressionProxyForwardingConfig getDcpForwarding() {
    return dcpForwarding;
  }

  public DataCompressionProxyForwardingAlternateConfig getDcpForwardingAlternate() {
    return dcpForwardingAlternate;
  }

  public WifiPrivacyOnlyProxyForwardingConfig getWifiPrivacyForwardingConfig() {
    return wifiPrivacyForwardingConfig;
  }

  public boolean isOptimizeWhitelistConfigured() {
    return optimizeWhitelist != null;
  }

  /**
   * Stored by the app to notice a changed whitelist; 0 while none is configured.
   */
  public int getDataWhitelistConfigHashCode() {
    return optimizeWhitelist == null ? 0 : optimizeWhitelist.hashCode();
  }

  public List<String> getDataWhitelistDescriptions() {
    return optimizeWhitelist == null ? new ArrayList<String>() : optimizeWhitelist.getDescriptions();
  }

  public RequestResponseConfig getStubbedRequestConfig(boolean allowRegExp, String method, String url, HttpHeaders headers)
      throws AgentNotFoundException {
    return findRequest(stubbedRequests, allowRegExp, method, url, headers);
  }

  public RequestResponseConfig getChromeDataCompressionProxyCanaryStubConfig(boolean allowRegExp, String method, String url,
      HttpHeaders headers) throws AgentNotFoundException {
    return findRequest(chromeDataCompressionProxyCanaryStubs, allowRegExp, method, url, headers);
  }

  private static RequestResponseConfig findRequest(RequestResponseConfig[] configs, boolean allowRegExp, String method,
      String url, HttpHeaders headers) throws AgentNotFoundException {
    try {
      URI uri = new URI(url);
      String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
      for (RequestResponseConfig config : configs) {
        if (config.isMatch(allowRegExp, uri.getHost(), path, method, headers)) {
          return config;
        }
      }
    } catch (URISyntaxException e) {
      // not a URL: nothing matches
    }
    throw new AgentNotFoundException("No configured response for " + method + " " + url);
  }

  /**
   * The forwarding that applies now, from this config's forwarding sections.
   */
  public DataCompressionProxyForwardingConfig getDataCompressionProxyForwardingConfig(ConnectionType connectionType,
      boolean isSecure, String securityType, String subType, boolean isWifi, boolean wifiPrivacy,
      ServerRegion serverRegion, boolean licenseActive, boolean allowWifiCompression, String wifiNetworksToSecure,
      String networkId, boolean protectSecureWifis, boolean placeShifting) {
    return selectForwarding(isWifi, isSecure, networkId, wifiPrivacy, serverRegion, licenseActive, allowWifiCompression,
        dcpForwarding, dcpForwardingAlternate, wifiPrivacyForwardingConfig, wifiNetworksToSecure, protectSecureWifis,
        placeShifting);
  }

  /**
   * The forwarding that applies now, from the given forwarding sections.
   */
  public DataCompressionProxyForwardingConfig calculateConfig(ConnectionType connectionType, boolean isSecure,
      String securityType, String networkName, String networkAddress, boolean wifiPrivacy, ServerRegion serverRegion,
      boolean licenseActive, boolean allowWifiCompression, DataCompressionProxyForwardingConfig dcpForwarding,
      DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate,
      WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwarding, String wifiNetworksToSecure,
      String knownNetworks, boolean protectSecureWifis, boolean placeShifting) {
    return selectForwarding(connectionType == ConnectionType.WIFI, isSecure, networkName, wifiPrivacy, serverRegion,
        licenseActive, allowWifiCompression, dcpForwarding, dcpForwardingAlternate, wifiPrivacyForwarding,
        wifiNetworksToSecure, protectSecureWifis, placeShifting);
  }

  /**
   * On Wi-Fi with Secure Wi-Fi on, a network that is open, or secured but protected too, or listed
   * in networksToSecure (comma-separated) gets the Wi-Fi privacy forwarding. Otherwise a licensed
   * app compresses through the main section (the alternate one while place shifting), on Wi-Fi only
   * when allowed. Else forwarding is off. The result is a copy in the given server region.
   */
  private static DataCompressionProxyForwardingConfig selectForwarding(boolean isWifi, boolean isSecure,
      String network, boolean wifiPrivacy, ServerRegion serverRegion, boolean licenseActive,
      boolean allowWifiCompression, DataCompressionProxyForwardingConfig main,
      DataCompressionProxyForwardingAlternateConfig alternate, WifiPrivacyOnlyProxyForwardingConfig privacy,
      String networksToSecure, boolean protectSecureWifis, boolean placeShifting) {
    DataCompressionProxyForwardingConfig result;
    boolean listed = network != null && networksToSecure != null
        && Arrays.asList(networksToSecure.split(",")).contains(network);
    if (isWifi && wifiPrivacy && (!isSecure || protectSecureWifis || listed)) {
      result = new WifiPrivacyOnlyProxyForwardingConfig(privacy);
    } else if (licenseActive && (!isWifi || allowWifiCompression)) {
      result = placeShifting ? new DataCompressionProxyForwardingAlternateConfig(alternate)
          : new DataCompressionProxyForwardingConfig(main);
    } else {
      result = new DataCompressionProxyForwardingConfig(main);
      result.setEnableForwarding(false);
    }
    if (serverRegion != null) {
      result.setServerRegion(serverRegion);
    }
    return result;
  }

  /**
   * Validates every section that has rules of its own.
   */
  @Override
  public void validate() throws IllegalArgumentException {
    featureUI.validate();
    wifiBonding.validate();
    trial.validate();
    setupWizardConfig.validate();
    brandingConfig.validate();
    billingConfig.validate();
    menuConfig.validate();
    externalLinks.validate();
    dns.validate();
    dcpForwarding.validate();
    dcpForwardingAlternate.validate();
    wifiPrivacyForwardingConfig.validate();
    if (optimizeWhitelist != null) {
      optimizeWhitelist.validate();
    }
    for (RequestResponseConfig config : stubbedRequests) {
      config.validate();
    }
    for (RequestResponseConfig config : chromeDataCompressionProxyCanaryStubs) {
      config.validate();
    }
  }

  public static class VpnConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int mtu = 1500;
    private String sessionName = "VPN";
    private String proxyTestUrl;
    private long vpnTestDelayMS = 1000;
    private boolean udpUseExplicitLocalAddress = false;
    private boolean alwaysAddDns = false;
    private boolean allowIpV6 = false;
    private long bondingPauseNetworkIdleMS = 30000;
    private long resumeAfterExitDelayMS = 0;
    private String[] resumeDelayModels = {};
    private DeferredPacketConfig deferredPacketConfig = new DeferredPacketConfig();

    public int getMtu() {
      return mtu;
    }

    public String getSessionName() {
      return sessionName;
    }

    public String getProxyTestUrl() {
      return proxyTestUrl;
    }

    public long getVpnTestDelayMS() {
      return vpnTestDelayMS;
    }

    public boolean isUdpUseExplicitLocalAddress() {
      return udpUseExplicitLocalAddress;
    }

    public boolean isAlwaysAddDns() {
      return alwaysAddDns;
    }

    public long getBondingPauseNetworkIdleMS() {
      return bondingPauseNetworkIdleMS;
    }

    public long getResumeAfterExitDelayMS() {
      return resumeAfterExitDelayMS;
    }

    public DeferredPacketConfig getDeferredPacketConfig() {
      return deferredPacketConfig;
    }

    public boolean allowIpV6() {
      return allowIpV6;
    }

    /**
     * The resume delay applies to the device models listed for it.
     */
    public boolean shouldUseResumeDelay(String model) {
      for (String m : resumeDelayModels) {
        if (m.equalsIgnoreCase(model)) {
          return true;
        }
      }
      return false;
    }

    public static class DeferredPacketConfig implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      private boolean deferPackets = false;
      private int concurrentHandlerLimit = 64;
      private long deferralDelayMS = 100;

      public boolean isDeferPackets() {
        return deferPackets;
      }

      public int getConcurrentHandlerLimit() {
        return concurrentHandlerLimit;
      }

      public long getDeferralDelayMS() {
        return deferralDelayMS;
      }
    }
  }

  public static class CaptivePortalCheckConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private int connectTimeout = 5000;
    private int requestTimeout = 5000;
    private boolean stopOnMatch = true;
    private int expectedStatusCode = 204;

    public String getUrl() {
      return url;
    }

    public int getConnectTimeout() {
      return connectTimeout;
    }

    public int getRequestTimeout() {
      return requestTimeout;
    }

    public boolean isStopOnMatch() {
      return stopOnMatch;
    }
  
    /**
     * The response a network without a captive portal gives: the expected status.
     */
    public boolean isMatch(ResponseModel response) {
      return response.line.statusCode == expectedStatusCode;
    }
  }

  public static class AkamaiWebApiConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private long dnsLookupTimeoutMS = 5000;

    public long getDnsLookupTimeoutMS() {
      return dnsLookupTimeoutMS;
    }
  }

  public static class MitmConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String mitmDialogHeading = "";
    private String mitmDialogBody = "";
    private String mitmDialogDisconnect = "Disconnect";
    private String mitmDialogDismiss = "Dismiss";

    public String getMitmDialogHeading() {
      return mitmDialogHeading;
    }

    public String getMitmDialogBody() {
      return mitmDialogBody;
    }

    public String getMitmDialogDisconnect() {
      return mitmDialogDisconnect;
    }

    public String getMitmDialogDismiss() {
      return mitmDialogDismiss;
    }
  }

  public static class DiagnosticsConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private boolean logInstalledPackages = false;
    private boolean logNetworkProperties = false;

    public boolean isLogInstalledPackages() {
      return logInstalledPackages;
    }

    public boolean isLogNetworkProperties() {
      return logNetworkProperties;
    }
  }

  public static class RestrictNetworkConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private boolean wifi = false;
    private boolean cellular = false;
    private String[] appWhitelist;
    private String[] appBlacklist;
    private String[] hostWhitelistRegex;
    private String[] hostBlacklistRegex;

    public boolean isWifi() {
      return wifi;
    }

    public boolean isCellular() {
      return cellular;
    }

    public String[] getAppWhitelist() {
      return appWhitelist;
    }

    public String[] getAppBlacklist() {
      return appBlacklist;
    }

    public String[] getHostWhitelistRegex() {
      return hostWhitelistRegex;
    }

    public String[] getHostBlacklistRegex() {
      return hostBlacklistRegex;
    }
  }

  public static class UsagePermissionPromptConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String dialogTitle = "";
    private String dialogText = "";

    public String getDialogTitle() {
      return dialogTitle;
    }

    public String getDialogText() {
      return dialogText;
    }
  }

  public static class OptimizeWhitelistUpdateConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private String notificationDialogTitle;

    public boolean getEnabled() {
      return enabled;
    }

    public String getNotificationDialogTitle() {
      return notificationDialogTitle;
    }
  }

  public static class ActivationEmailConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String[] recipients = {};

    public String[] getRecipients() {
      return recipients;
    }
  }

  public static class OptimizeConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int level = 0;

    public int getLevel() {
      return level;
    }
  }

  public static class OpenWifiDetectionConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
  }

  public static class UdpBlockConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int[] blockedPorts = {};
    private Map<String, int[]> blockedAppPorts = new HashMap<String, int[]>();

    public boolean isBlocked(int port) {
      for (int p : blockedPorts) {
        if (p == port) {
          return true;
        }
      }
      return false;
    }

    /**
     * An app's own ports are blocked as well as those blocked for every app.
     */
    public boolean isBlocked(String app, int port) {
      int[] ports = blockedAppPorts.get(app);
      if (ports != null) {
        for (int p : ports) {
          if (p == port) {
            return true;
          }
        }
      }
      return isBlocked(port);
    }
  }

  public static class NotificationsConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int addSecurityInsecureNetworkProceedWithoutTimes = 3;
    private int addSecuritySecureNetworkProceedWithoutTimes = 3;

    public int getAddSecurityInsecureNetworkProceedWithoutTimes() {
      return addSecurityInsecureNetworkProceedWithoutTimes;
    }

    public int getAddSecuritySecureNetworkProceedWithoutTimes() {
      return addSecuritySecureNetworkProceedWithoutTimes;
    }
  }
}
