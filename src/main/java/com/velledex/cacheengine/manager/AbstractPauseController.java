/*
 * Decides whether the service should run or pause after power-save, doze, captive-portal, hotspot,
 * resume, preference, network and system-event changes, and calls subclass hooks to match. Those
 * setters and callbacks call handleStateChange; preference changes do so only for watched keys.
 * handleStateChange gets a WifiStatus from the subclass, updates the NetworkTypeTracker and
 * computes a connection-level pause flag in handleConnectionChange. It then reports network type
 * changes and combines the flag with the stored power, doze, app, captive-portal and revocation
 * conditions in updatePausingState. State is shared through the boolean fields and through
 * SettingsStore keys such as SSID, BSSID and LAST_NETWORK_TYPE, which later steps read back after
 * earlier steps write them.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.client.ClientContext;
import com.velledex.common.client.ClientType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.ConnectionTypeHolder;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.NetworkInfo2;
import com.velledex.core.PreferenceChange;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ConnectionState;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TextUtils2;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.settings.WifiSecurityType;
import com.velledex.settings.SystemEvents.SystemEventType;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.TelephonyManager2;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.cacheengine.manager.ProxyController;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public abstract class AbstractPauseController implements ServiceManagerState {
  /**
   * Static so that the nested static NetworkTypeTracker can log through the same logger.
   */
  protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(AbstractPauseController.class.getSimpleName());

  // lifecycle dependencies injected or initialized in constructor
  protected final AutoSecureController serviceManager;
  protected final SettingsStore preferences;
  public final CaptivePortalState wifiInfo;
  protected final ConnectionPolicy connectivity;
  protected final NetworkInfoProvider networkMonitor;
  protected final NetworkInfo2 sessionTracker;
  protected final ClientContext deviceState;
  protected final DataUsageDataSourceFactory configStore;
  protected final TelephonyManager2 telephonyManager;
  protected final TrafficRedirector trafficRedirector;
  protected final ProxyController proxyController;
  /**
   * Receives a ConnectionTypeHolder when the network type changes and each new ConnectionState
   * from updateRedirectState.
   */
  protected EventBus eventPublisher;
  protected final WifiPauser wifiPauser;
  protected final NetworkTypeTracker networkTypeTracker;
  /**
   * Its recordingEnabled flag follows the captive portal flag, and it records the SSID and type on
   * each network type change.
   */
  protected MitmBaseAction connectionRecorder;
  /**
   * Told the active connection type on each onNetworkChanged call, before the state is
   * re-evaluated.
   */
  private final NetworkMonitor vpnRouter;
  protected TrialSurveyManager trialChecker;
  /**
   * Cancels notification id 11 while the service is enabled, and shows the disabled notification
   * when the service is off and a new connection appears.
   */
  protected final CacheManager pauseNotifier;

  // lifecycle state
  protected boolean powerSaveMode = false;
  /**
   * Counts toward pausing only while foregroundService is false; see isDozeModeActive.
   */
  protected boolean dozeMode = false;
  /**
   * While true, updatePausingState never resumes, even when every other check passes.
   */
  protected boolean pauseAndResume = false;
  protected boolean wifiConnected = false;
  protected boolean vpnDisconnected = false;
  protected boolean captivePortal = false;
  protected boolean foregroundService;
  /**
   * Holds the last value given to updateNetworkType; changing it does not re-evaluate the pause
   * state.
   */
  protected int networkType;
  /**
   * Null until the first setHotspotEnabled call; handleConnectionChange treats null as hotspot
   * off.
   */
  protected Boolean hotspotEnabled;
  protected long lastTimestamp = 0L;
  /**
   * Starts STOPPED and changes only through updateRedirectState.
   */
  protected ConnectionState state = ConnectionState.STOPPED;
  private PauseListener listener;


  /**
   * Preferences whose changes trigger a re-evaluation of the pausing state.
   * Settings not in this set are ignored.
   */

  protected Set<String> watchedPreferences = new HashSet<String>() {
    {
      add(PreferenceKey.ENABLED.key);
      add(PreferenceKey.LICENSE_ACTIVE.key);
      add(PreferenceKey.PAUSE_APP.key);
      add(PreferenceKey.OPTIMIZATION_LEVEL.key);
      add(PreferenceKey.WIFI_PRIVACY.key);
      add(PreferenceKey.BLACKLIST_ENABLED.key);
      add(PreferenceKey.DNS_USE_SAFE_DNS.key);
      add(PreferenceKey.ALLOW_WIFI_COMPRESSION.key);
      add(PreferenceKey.VPN_REVOKED.key);
      add(PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC.key);
      add(PreferenceKey.DCP_MAX_SERVER_QUOTA.key);
      add(PreferenceKey.DCP_SERVER_REGION.key);
      add(PreferenceKey.PROTECT_SECURE_WIFIS.key);
      add(PreferenceKey.WIFI_LOADBAL_ENABLED.key);
      add(PreferenceKey.DOUBLE_TAP.key);
    }
  };

  /**
   * The last connection seen, compared with equals against a new connection so that the disabled
   * notification appears once per new connection rather than on every evaluation. It stays
   * unchanged while disconnected, so a reconnect to the same network does not notify again.
   */
  private ConnectionTypeInfo lastConnectionInfo = null;

  /**
   * Stores the dependencies and builds a NetworkTypeTracker on the same SettingsStore. It calls
   * initialize() last, inside the superclass constructor, so an override runs before the subclass
   * constructor body has assigned the subclass's own fields.
   */
  protected AbstractPauseController(
      AutoSecureController serviceManager,
      SettingsStore preferences,
      CaptivePortalState wifiInfo,
      ConnectionPolicy connectivity,
      NetworkInfoProvider networkMonitor,
      NetworkInfo2 sessionTracker,
      ClientContext deviceState,
      DataUsageDataSourceFactory configStore,
      TelephonyManager2 telephonyManager,
      TrafficRedirector trafficRedirector,
      ProxyController proxyController,
      EventBus eventPublisher,
      WifiPauser wifiPauser,
      MitmBaseAction connectionRecorder,
      NetworkMonitor vpnRouter,
      TrialSurveyManager trialChecker,
      CacheManager pauseNotifier) {
    this.serviceManager = serviceManager;
    this.preferences = preferences;
    this.wifiInfo = wifiInfo;
    this.connectivity = connectivity;
    this.networkMonitor = networkMonitor;
    this.sessionTracker = sessionTracker;
    this.deviceState = deviceState;
    this.configStore = configStore;
    this.telephonyManager = telephonyManager;
    this.trafficRedirector = trafficRedirector;
    this.proxyController = proxyController;
    this.eventPublisher = eventPublisher;
    this.wifiPauser = wifiPauser;
    networkTypeTracker = new NetworkTypeTracker(preferences);
    this.connectionRecorder = connectionRecorder;
    this.vpnRouter = vpnRouter;
    this.trialChecker = trialChecker;
    this.pauseNotifier = pauseNotifier;
    initialize();
  }

  @Override
  public final void setListener(PauseListener l) {
    listener = l;
  }

  @Override
  public final void setPowerSaveMode(boolean power) {
    powerSaveMode = power;
    handleStateChange(false, null, SystemEventType.POWER_SAVE_MODE_CHANGE);
  }

  @Override
  public final void setDozeMode(boolean doze) {
    dozeMode = doze;
    if (!doze) {
      wifiPauser.setPauseState(false, null);
    }
    handleStateChange(false, null, SystemEventType.DOZE_MODE_CHANGE);
  }

  @Override
  public final void setPauseAndResume(boolean dozeResume) {
    pauseAndResume = dozeResume;
    handleStateChange(false, null, SystemEventType.SERVICE_CHANGE);
  }

  @Override
  public final int updateNetworkType(int currentNetworkType) {
    networkType = currentNetworkType;
    setNetworkType(currentNetworkType);
    return currentNetworkType;
  }

  @Override
  public final int getNetworkType() {
    return networkType;
  }

  @Override
  public final void setCaptivePortal(boolean captivePortal) {
    this.captivePortal = captivePortal;
    handleStateChange(false, null, captivePortal ? SystemEventType.CAPTIVE_PORTAL_CAPTIVE : SystemEventType.CAPTIVE_PORTAL_LOGGED_IN);
    if (captivePortal) {
      connectionRecorder.recordingEnabled = true;
    } else {
      connectionRecorder.recordingEnabled = false;
    }
  }

  @Override
  public final boolean isCaptivePortal() {
    return captivePortal;
  }

  /**
   * Called when a setting is changed
   */
  @Override
  public final void onPreferenceChanged(PreferenceChange pref) {
    // When ENABLED is switched off while connectivity is enabled, the current connection is saved
    // first. The next handleConnectionChange on that same connection then finds it equal and shows
    // no disabled notification. ENABLED is also a watched key, so the re-evaluation below runs
    // after this snapshot.
    if (pref.key.equals(PreferenceKey.ENABLED.key) && !preferences.getBoolean(PreferenceKey.ENABLED) && connectivity.isEnabled()) {
      lastConnectionInfo = new ConnectionTypeInfo(
          connectivity.getActiveType(),
          WifiSecurityType.NOT_APPLICABLE,
          connectivity.getActiveType() == ConnectionType.WIFI
          ? wifiInfo.getSsid()
          : connectivity.getPreferredType().name());
    }

    if (watchedPreferences.contains(pref.key)) {
      logger.warn("onSharedPreferenceChange: preference=" + pref.key);
      handleStateChange(false, null, SystemEventType.SETTINGS_CHANGE);
    }
  }

  /**
   * Evaluates the pausing state for the event without pausing or resuming the service
   *
   * @param event event associated with the state check
   * @return result of connection state check
   */

  @Override
  public final boolean onSystemEventSync(SystemEventType event) {
    // Passing true skips pauseService, resumeService, pauseForApp and onResume.
    // handleConnectionChange still runs all of its preference writes and notification calls, and
    // serviceManager.setPausingState is still called. A true result means pause.
    return handleStateChange(true, null, event);
  }

  /**
   * Evaluates the pausing state for the event and pauses or resumes the service accordingly
   *
   * @param event event associated with the state check
   * @return result of connection state check
   */

  @Override
  public final boolean onSystemEventAsync(SystemEventType event) {
    return handleStateChange(false, null, event);
  }

  @Override
  public final void setHotspotEnabled(final boolean enabled) {
    // Re-evaluates only on the first call or when the value actually changes; the null check comes
    // first because comparing a null Boolean with a boolean would unbox it.
    if (hotspotEnabled == null || hotspotEnabled != enabled) {
      hotspotEnabled = enabled;
      handleStateChange(false, null, SystemEventType.CONNECTION_CHANGE);
    }
  }

  @Override
  public void onNetworkChanged(final Object handle) {
    // The only caller that passes a non-null handle through to getConnectionInfo.
    vpnRouter.setConnectionType(connectivity.getActiveType());
    handleStateChange(false, handle, SystemEventType.CONNECTION_CHANGE);
  }

  @Override
  public void onServiceEvent(Object service) {

  }


  /**
   * The base version ignores both arguments and clears SWF_TEMPORARILY_DISABLED_FOR_SSID whenever
   * networkMonitor reports the current network as secure. It runs after the SSID preference has
   * been updated for this evaluation.
   */
  protected void updateSwfForSsid(WifiStatus wifiStatus, boolean ssidChanged) {
    if (networkMonitor.getCurrentNetwork().isSecure()) {
      preferences.putBoolean(PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, false);
    }
  }

  /**
   * Returns true when the connection alone calls for a pause, updating SSID, BSSID, session and
   * notification state on the way. An earlier pause decision survives the later checks unless
   * shouldPauseForSsid turns it off; shouldPauseForVpn and the cellular check only run while the
   * result is still false. A false result here does not mean resume, because updatePausingState
   * applies its own checks.
   */
  private boolean handleConnectionChange(WifiStatus status, SystemEventType event) {
    boolean pauseForConnectionState;
    String storedSsid;
    String ssid;
    ConnectionTypeInfo connectionTypeInfo = null;
    boolean shouldWarn = false;
    logger.warn("Connection change, service manager state: {} for {}", status, event);
    // Read once and used for both the Wi-Fi-allowed and the cellular-allowed checks.
    GlobalConfig config = MoboConfigInstance.get().getGlobal();

    // Pause for trial being over
    if (TrialSurveyManager.isTrialExpired()) {
      // Returns before anything is written, so no session tracking, SSID or BSSID bookkeeping,
      // notification or hook runs while the trial is expired.
      logger.warn("Trial: pausing due to passing trial end date");
      pauseForConnectionState = true;
      return pauseForConnectionState;
    }

    // Get and save connection info
    if (status.isConnected()) {
      // Built only when connected. For Wi-Fi the last field is the SSID, for other types the type
      // name, so a switch between two Wi-Fi networks also counts as a new connection.
      connectionTypeInfo = new ConnectionTypeInfo(
          status.getConnectionType(),
          WifiSecurityType.NOT_APPLICABLE,
          status.getConnectionType() == ConnectionType.WIFI
          ? wifiInfo.getSsid()
          : status.getConnectionType().name());
    }

    // Record the current SSID, or a timestamp when Wi-Fi is not enabled
    if (status.isWifiEnabled()) {
      proxyController.setNetworkName(wifiInfo.getSsid());
    } else {
      proxyController.setTimestamp(System.currentTimeMillis());
    }

    // Track network sessions
    sessionTracker.trackSession(status.getSessionKey());

    // Handle connection change for service status
    if (preferences.getBoolean(PreferenceKey.ENABLED)) {
      // Cancelled on every evaluation while the service is enabled, whatever the outcome below.
      pauseNotifier.cancelNotification(11);

      // With no network the service pauses, the stored SSID is cleared and wifiConnected is reset.
      if (!status.hasNetwork()) {
        // Pause for loss of network connectivity
        logger.warn("No network, pausing vpn");
        preferences.putString(PreferenceKey.SSID, null);

        wifiConnected = false;
        pauseForConnectionState = true;
      } else {
        // Determine connection states
        logger.warn("networkInfo type: {} type name: {}", status.getNetworkType(), status.getTypeName());
        boolean hotspotShouldUpdate = false;
        boolean isWifiAPState = status.isHotspotOn();
        // && binds tighter than ||, so this pauses when the hotspot flag is non-null and true, or
        // when the status reports the AP state on.
        if (hotspotEnabled != null && hotspotEnabled || isWifiAPState) {
          // Pause while a hotspot is on
          logger.warn("Hotspot on, pausing vpn WIFI_AP_CHANGE AP state: {} wifiManager.isWifiAP state: {}", hotspotEnabled, isWifiAPState);
          hotspotShouldUpdate = false;
          pauseForConnectionState = true;
        } else if (status.isWifiEnabled()) {
          if (status.isAuthenticating() && status.isBlocked()) {
            // Pause for failed authentication
            hotspotShouldUpdate = false;
            pauseForConnectionState = true;
          } else if (status.isWifiLinked()) {
            hotspotShouldUpdate = false;
            onConnectionEvent(event);
            pauseForConnectionState = false;
            if (!config.isWifiAllowed()) {
              logger.warn("Wifi not allowed, pausing vpn");
              pauseForConnectionState = true;
            }
          } else {
            pauseForConnectionState = false;
            hotspotShouldUpdate = true;
          }
        } else {
          // Wi-Fi is disabled here, so wifiConnected is reset and the stored SSID cleared before
          // the blocked check below.
          pauseForConnectionState = false;
          hotspotShouldUpdate = true;
          preferences.putString(PreferenceKey.SSID, null);
          wifiConnected = false;

        }
        // For unlinked Wi-Fi or a non-Wi-Fi network, the result is simply whether the status is
        // blocked; for example, mobile data that is not blocked gives false.
        if (hotspotShouldUpdate) {
          preferences.putString(PreferenceKey.SSID, null);
          if (status.isBlocked()) {
            pauseForConnectionState = true;
          } else {
            pauseForConnectionState = false;
          }
        }
      }
    } else {
      // Service disabled: notify once per new connection if configured
      if (connectionTypeInfo != null && MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig().isNotifyOnDisable(connectionTypeInfo.connectionType)) {
        if (lastConnectionInfo == null || !lastConnectionInfo.equals(connectionTypeInfo)) {
          pauseNotifier.showVpnDisabledNotification();
        }
      } else {
        pauseNotifier.cancelNotification(11);
      }
      // False here still ends in a pause, because updatePausingState pauses whenever ENABLED is
      // false.
      pauseForConnectionState = false;
    }

    // Save latest connection info
    if (connectionTypeInfo != null) {
      lastConnectionInfo = connectionTypeInfo;
    }

    logger.warn("wifi: connected=" + wifiConnected + ", enabled=" + status.isWifiEnabled() + ", suppState=" + status.getSupplicantState());

    logger.warn("wifiEnabled? {}, suppState: {} ", status.isWifiOn(), status.getSupplicantState());

    // Clear the stored SSID when Wi-Fi is invalidated or the network type is 0
    storedSsid = TextUtils2.nullToEmpty(preferences.getString(PreferenceKey.SSID));
    ssid = TextUtils2.nullToEmpty(wifiInfo.getSsid());
    if ((status.isWifiOn() && status.isInvalidated())
        || (status.getNetworkType() == 0 && status.hasNetwork())) {
      // This condition only decides whether to log; the SSID is cleared in either case within this
      // branch.
      if (!storedSsid.isEmpty() || !ssid.equals(storedSsid)) {
        logger.warn("Clearing SSID");
      }
      preferences.putString(PreferenceKey.SSID, null);
    }

    // Update BSSID, NETWORK_ACCESS_POINT_ID changes
    boolean newBSSIDEvent = false;
    String bssid = null;
    // BSSIDs are tracked only for enabled, connected Wi-Fi of network type 1, compared
    // case-insensitively with the stored value. A null BSSID or one under 8 characters clears the
    // stored identifiers and suppresses the update; any other status clears them too.
    if (status.isWifiEnabled() && status.isConnected() && status.getNetworkType() == 1) {
      bssid = wifiInfo.getBssid();
      newBSSIDEvent = !TextUtils2.nullToEmpty(bssid).equalsIgnoreCase(TextUtils2.nullToEmpty(preferences.getString(PreferenceKey.BSSID)));

      // Reset the access point id for an invalid BSSID
      if (bssid == null || bssid.length() < 8) {
        logger.error("Invalid bssid={}, ssid={}", bssid, ssid);
        clearNetworkIdentifiers();
        newBSSIDEvent = false;
      }
    } else {
      clearNetworkIdentifiers();
    }

    if (newBSSIDEvent) {
      // The subclass writes the new identifiers, which the log line then reads back from
      // preferences.
      updateBssid(bssid, ssid);
      logger.warn("New bssid={}, networkAccessPointID={}", preferences.getString(PreferenceKey.BSSID), preferences.getLong(PreferenceKey.NETWORK_ACCESS_POINT_ID));
    }

    // Compares against the SSID as it stands after the possible clearing above. For example, with
    // "Home" stored but cleared at the step above and a current ssid of "Home", the stored value
    // reads as empty and ssidChanged is true.
    boolean ssidChanged = !ssid.equalsIgnoreCase(TextUtils2.nullToEmpty(preferences.getString(PreferenceKey.SSID)));
    if (status.isWifiOn() && status.isWifiLinked() && status.getNetworkType() == 1 && status.isConnected()) {
      boolean vpnChanged = false;
      // vpnDisconnected latches, so only the first drop on a network sets vpnChanged; a new SSID
      // resets the latch.
      if (status.isVpnConnected() && status.isVpnDropped()) {
        logger.warn("Vpn disconnected");
        if (!vpnDisconnected) {
          vpnDisconnected = true;
          vpnChanged = true;
        }
      }
      if (ssidChanged) {
        logger.warn("New SSID={}, previous SSID={}", ssid, preferences.getString(PreferenceKey.SSID));
        vpnDisconnected = false;
      }

      // On a new SSID or the first VPN drop, wifiConnected and SECURITY_DIALOG_SHOWN are reset and
      // the SSID is stored. DISABLED_EXCESSIVE_RESTARTS is cleared only for an SSID change.
      if (ssidChanged || vpnChanged) {
        wifiConnected = false;
        preferences.putBoolean(PreferenceKey.SECURITY_DIALOG_SHOWN, false);
        preferences.putString(PreferenceKey.SSID, ssid);
        if (ssidChanged && preferences.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)) {
          logger.warn("Clearing {} for network change", PreferenceKey.DISABLED_EXCESSIVE_RESTARTS.key);
          preferences.putBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, false);
        }
      }

      logger.warn("wifi state: ssid=" + ssid + " ssidChanged=" + ssidChanged + " shouldWarn=" + wifiInfo.shouldWarnSsid(ssid) + " iscaptive=" + connectivity.isConnected());
      // A warning needs the SSID to be flagged by shouldWarnSsid, to have just changed and
      // connectivity.isConnected() to be false.
      if (wifiInfo.shouldWarnSsid(ssid)
          && ssidChanged
          && !connectivity.isConnected()) {
        shouldWarn = true;
      }
    }

    // Runs on every evaluation that gets past the trial check, whether or not the service is
    // enabled.
    connectivity.setEnabled(true);

    // Make sure SWF isn't paused when secured
    updateSwfForSsid(status, ssidChanged);

    // Subclass refresh, called after all the SSID and BSSID preferences for this evaluation are
    // written.
    refreshNetwork();

    if (shouldWarn) {
      logger.warn("TESTEST, wifiConnected");
    }
    if (shouldWarn) {
      // Without an active license the unsecured session is recorded; in both cases wifiConnected
      // becomes true and the onConnectionRestricted hook runs.
      if (!preferences.getBoolean(PreferenceKey.LICENSE_ACTIVE)) {
        logger.warn("shouldPauseForConnectionState - new UnSecured Session SSID={}", ssid);
        wifiInfo.recordUnsecuredSession(ssid);
      }
      wifiConnected = true;
      onConnectionRestricted(event);
    }
    pauseForConnectionState = shouldPauseForSsid(pauseForConnectionState, ssid);
    if (!pauseForConnectionState) {
      pauseForConnectionState = shouldPauseForVpn();
    }
    if (!pauseForConnectionState) {
      // Pauses when the config forbids cellular and networkMonitor's current network is not Wi-Fi.
      boolean shouldPauseForCellular = !config.isCellularAllowed() && networkMonitor.getCurrentNetwork().connectionType != ConnectionType.WIFI;
      if (shouldPauseForCellular) {
        logger.warn("Cellular not allowed, pausing");
      }
      pauseForConnectionState = shouldPauseForCellular;
    }
    // onNetworkBlocked runs only when the final result is pause and the status is blocked.
    if (pauseForConnectionState && status.isBlocked()) {
      logger.error("NETWORK BLOCKED");
      onNetworkBlocked();
    }
    logger.warn("shouldPause: {}", pauseForConnectionState);
    return pauseForConnectionState;
  }

  /**
   * The base version returns the incoming decision unchanged. An override runs before the VPN and
   * cellular checks and can turn an earlier pause into false.
   */
  protected boolean shouldPauseForSsid(boolean pauseForConnectionState, String ssid) {
    return pauseForConnectionState;
  }

  /**
   * The base version never pauses for the VPN.
   */
  protected boolean shouldPauseForVpn() {
    return false;
  }

  /**
   * Resets BSSID to null and NETWORK_ACCESS_POINT_ID to 0, so the next valid BSSID counts as new.
   */
  private void clearNetworkIdentifiers() {
    preferences.putString(PreferenceKey.BSSID, null);
    preferences.putLong(PreferenceKey.NETWORK_ACCESS_POINT_ID, 0L);
  }

  /**
   * The status is fetched once and shared by every step. The tracker is updated before
   * handleConnectionChange, and reportConnectionChange runs after it so that hasNetworkTypeChanged
   * reads the status update just stored. Returns true for pause.
   */
  private boolean handleStateChange(boolean asyncResume, Object handle, SystemEventType event) {
    WifiStatus status = getConnectionInfo(handle);
    updateNetworkTracker(status);
    boolean pause = handleConnectionChange(status, event);
    reportConnectionChange();
    return updatePausingState(pause, asyncResume);
  }

  /**
   * Reports connection type changes to the connection recorder service
   */

  private void reportConnectionChange() {
    // hasNetworkTypeChanged also saves the current type, so each change is recorded and posted
    // once; a second call for the same status reports no change.
    if (networkTypeTracker.hasNetworkTypeChanged()) {
      ConnectionType networkType = connectivity.getActiveType();
      connectionRecorder.record(wifiInfo.getSsid(), networkType);
      eventPublisher.post(new ConnectionTypeHolder(networkType));
    }
  }

  /**
   * Starts from pause and returns false only on the single resume path. That path needs ENABLED,
   * no pausing app, no power-save, effective doze or connection pause, no captive-portal pause,
   * pauseAndResume false, serviceManager.setPausingState(true) returning false and VPN_REVOKED
   * false. serviceManager.setPausingState is called even for a sync check.
   */
  private boolean updatePausingState(boolean pauseForConnectionState, boolean asyncResume) {
    boolean pausing = true;
    boolean serviceActive = preferences.getBoolean(PreferenceKey.ENABLED);
    if (serviceActive) {
      String pausingApp = getPausingApp();
      boolean servicePaused = false;
      boolean vpnRevoked = false;
      boolean captivePortalPausing = false;

      // A pausing app overrides every other check, and the result stays pause.
      if (pausingApp != null) {
        logger.warn("setPausingState: pausingApp=" + pausingApp);
        if (!asyncResume) {
          pauseForApp(pausingApp);
        }
      } else {
        if (!shouldPauseForPowerSave()
            && !isDozeModeActive()
            && !pauseForConnectionState) {
          captivePortalPausing = isCaptivePortalPausing();
          if (!captivePortalPausing && !pauseAndResume) {
            // Resume unless the service manager keeps the service paused or the VPN was revoked
            servicePaused = serviceManager.setPausingState(true);
            if (!servicePaused) {
              vpnRevoked = preferences.getBoolean(PreferenceKey.VPN_REVOKED);
              if (!vpnRevoked) {
                logger.debug("setPausingState: RESUME");
                pausing = false;
                if (!asyncResume) {
                  onResume();
                  resumeService();
                }
                // Returning here skips the pause log and pauseService.
                return pausing;
              }
            }
          }
        }

        logger.warn("setPausingState: PAUSE: powerSaveMode=" + powerSaveMode + " dozeMode=" + dozeMode + " foregroundService=" + foregroundService +
            " pauseForConnectionState=" + pauseForConnectionState + " pauseForCaptivePortal=" + captivePortalPausing + " pauseAndResume=" + pauseAndResume +
            " isServicePaused=" + servicePaused + " isVpnRevoked=" + vpnRevoked);

        if (!asyncResume) {
          pauseService();
        }
      }
    } else {
      // With the service disabled it returns pause without calling any pause hook.
      logger.warn("ENABLED false, pause");
    }

    return pausing;
  }

  /**
   * Overridable; the base version returns the stored flag.
   */
  protected boolean shouldPauseForPowerSave() {
    return powerSaveMode;
  }

  /**
   * Doze is ignored while a foreground service is running.
   */
  private boolean isDozeModeActive() {
    return dozeMode && !foregroundService;
  }

  /**
   * Hook called when a new SSID triggers a warning, after wifiConnected is set; the base does
   * nothing.
   */
  protected void onConnectionRestricted(SystemEventType event) {

  }

  /**
   * Hook called when the result is pause and the network is blocked; the base does nothing.
   */
  protected void onNetworkBlocked() {
  }

  /**
   * Called when Wi-Fi is linked, before the Wi-Fi allowed check
   */

  protected void onConnectionEvent(SystemEventType event) {

  }

  @Override
  public void onPause() {

  }

  @Override
  public boolean isAutoResumeEnabled() {
    return false;
  }

  protected void onStart() {

  }

  /**
   * Called just before resumeService on the resume path, and never for sync checks.
   */
  protected void onResume() {

  }

  /**
   * Passes the current connection status to the network type tracker.
   */

  private void updateNetworkTracker(WifiStatus status) {
    networkTypeTracker.update(status);
  }

  /**
   * Any non-null PAUSE_APP value makes updatePausingState pause for that app.
   */
  private String getPausingApp() {
    return preferences.getString(PreferenceKey.PAUSE_APP);
  }

  /**
   * Captive portals cause a pause only for the VPN client type; other client types ignore the
   * flag.
   */
  private boolean isCaptivePortalPausing() {
    boolean pauseForCaptivePortal = false;
    if (deviceState.getClientType() == ClientType.VPN) {
      pauseForCaptivePortal = captivePortal;
      logger.warn("Pausing for CP: " + captivePortal);
    }
    return pauseForCaptivePortal;
  }

  /**
   * Called from the base constructor, before the subclass's own fields are assigned.
   */
  protected abstract void initialize();

  /**
   * Receives each value passed to updateNetworkType.
   */
  protected abstract void setNetworkType(int networkType);

  protected abstract void pauseService();

  protected abstract void pauseForApp(String app);

  /**
   * handle is null except when called from onNetworkChanged; the returned status feeds both the
   * tracker and handleConnectionChange.
   */
  protected abstract WifiStatus getConnectionInfo(Object handle);

  /**
   * Called only when a valid BSSID differs from the stored one.
   */
  protected abstract void updateBssid(String bssid, String ssid);

  /**
   * Called after onResume, only on the resume path and not for sync checks.
   */
  protected abstract void resumeService();

  /**
   * Called on every evaluation that gets past the trial check.
   */
  protected abstract void refreshNetwork();

  @Override
  public final void setForegroundService(boolean enabled) {
    foregroundService = enabled;
  }

  @Override
  public final ConnectionState getRedirectState() {
    return state;
  }

  @Override
  public final ConnectionState updateRedirectState(ConnectionState newState) {
    if ((newState == ConnectionState.STARTING && state == ConnectionState.STARTED) || state == newState) {
      return state;
    } else {
      state = newState;
      eventPublisher.post(state);
      proxyController.setRedirectState(state);
      logger.warn("NetworkTrafficRedirectingState: {}", state);
      return state;
    }
  }

  @Override
  public final HandlerFilter<Void, ConnectionState> createStateFilter() {

    return new HandlerFilter<Void, ConnectionState>() {
      @Override
      public final ConnectionState func(Void aVoid) {
        return getRedirectState();
      }
    };
  }

  /**
   * Keeps the last network type in the LAST_NETWORK_TYPE preference, with -1 after a disconnect.
   * It acts only while the status is ready, meaning non-null with the VPN connected and not
   * paused.
   */
  public static final class NetworkTypeTracker {

    private final SettingsStore preferences;
    private WifiStatus currentNetwork;

    public NetworkTypeTracker(SettingsStore preferences) {
      this.preferences = preferences;
    }

    /**
     * A disconnect stores -1. The first connected update with no stored value stores the current
     * type, so the first change check does not report a change.
     */
    public final void update(WifiStatus network) {
      currentNetwork = network;
      if (isNetworkReady()) {
        if (!currentNetwork.isConnected()) {
          logger.warn("Disconnected from network type {}", getLastNetworkType());
          saveNetworkType(-1);
        } else if (!preferences.contains(PreferenceKey.LAST_NETWORK_TYPE)) {
          saveNetworkType(currentNetwork.getNetworkType());
          logger.warn("Initialized network type {}", getLastNetworkType());
        }
      }
    }

    /**
     * Compares the current type with the stored one and then stores the current type. For example,
     * after a disconnect stored -1, a reconnect on type 1 reports true and stores 1; a second call
     * on the same status then reports false.
     */
    public final boolean hasNetworkTypeChanged() {
      boolean networkTypeChanged = false;
      if (isNetworkReady() && currentNetwork.isConnected()) {
        int currentNetworkType = currentNetwork.getNetworkType();
        Integer lastNetwork = getLastNetworkType();
        networkTypeChanged = lastNetwork != currentNetworkType;

        if (networkTypeChanged) {
          logger.warn("Connection changed: lastNetworkType={} currentNetworkType={}", lastNetwork, currentNetworkType);
        }
        saveNetworkType(currentNetworkType);
      }
      return networkTypeChanged;
    }
    private boolean isNetworkReady() {
      return currentNetwork != null && !currentNetwork.isVpnPaused() && currentNetwork.isVpnConnected();
    }
    private Integer getLastNetworkType() {
      return preferences.getInteger(PreferenceKey.LAST_NETWORK_TYPE);
    }
    private void saveNetworkType(int networkType) {
      preferences.putInt(PreferenceKey.LAST_NETWORK_TYPE, networkType);
    }
  }
}
