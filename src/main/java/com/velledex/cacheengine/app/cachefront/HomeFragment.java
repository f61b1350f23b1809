/*
 * Drives the home screen by reading settings, feature entitlements and the global remote config,
 * then pushing card states, descriptions, the master toggle and menu visibility into the
 * CacheFrontView it holds. The constructor injects dependencies; initialize() then registers the
 * event adapter, renders descriptions and toggles, starts a background stats refresh, and runs the
 * trial, problem-report and single-feature auto-open steps. Later updates come through
 * onSharedPreferenceChanged (card states), onStateChanged (menu items), RefreshTask completion
 * (descriptions) and ConfigChangeCallback (card set and order). serviceState and featureAutoShown
 * are per-instance state that these paths share.
 */
package com.velledex.cacheengine.app.cachefront;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.velledex.util.text.StringUtils;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.PrSender;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.EventListenerAdapter;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.BaseFragment;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ToggleEnabledUIConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.SettingsHelper;
import com.velledex.common.feature.FeatureChecker;
import com.velledex.resources.R;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.Callback;
import com.velledex.settings.Feature;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TextUtils2;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.slf4j.Logger;

public class HomeFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, CommandListener {
  protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(HomeFragment.class.getSimpleName());

  @Inject
  DataUsageDataSourceFactory dataUsageDataSourceFactory;

  @Inject
  SettingsHelper settingsHelper;

  @Inject
  ObjectStoreManager objectStoreManager;

  @Inject
  protected SettingsStore preferences;

  @Inject
  EventBus eventBus;

  @Inject
  protected FeatureManager featureStatus;

  @Inject
  protected DataCompressionProxyManager proxyManager;

  @Inject
  CacheUsageTracker dataSaverStats;

  @Inject
  NetworkMonitor networkMonitor;

  @Inject
  public TrialSurveyManager trialTracker;

  @Inject
  PrHelper prHelper;

  /**
   * Last state received by onStateChanged; initialize() replays it through applyServiceState. Its
   * starting value 0 logs as "None" and counts as not running, so menu items start hidden.
   */
  int serviceState = 0;
  /**
   * Set only after a single-feature auto-open in showSetupWizardIfNeeded and never cleared in this
   * class, so that auto-open happens at most once per instance.
   */
  private boolean featureAutoShown = false;
  protected final CacheFrontView view;
  final EventListenerAdapter serviceCallback;

  /**
   * Every method reads the injected fields, so component.inject must finish here before any other
   * call.
   */
  public HomeFragment(CacheEngineComponent component, CacheFrontView view) {
    component.inject(this);
    this.view = view;

    // The adapter forwards service events back here; initialize() registers it on eventBus.
    this.serviceCallback = new EventListenerAdapter(this);
  }

  /**
   * Not entitled opens subscriptions; entitled with LICENSE_ACTIVE starts the feature; entitled
   * without it opens the feature's settings. The false argument marks a user tap, unlike the true
   * passed by the auto-open path.
   */
  public final void toggleSecureWifi() {
    if (!isFeatureEnabled(Feature.SECUREWIFI))
      view.openSubscriptions();
    else if (preferences.getBoolean(PreferenceKey.LICENSE_ACTIVE))
      view.startSecureWifi(false);
    else
      view.openSecureWifiSettings();
  }

  /**
   * Same entitlement gate as toggleSecureWifi but with no license check; the SafeWeb and Bonding
   * toggles below follow the same pattern.
   */
  public final void toggleOptimize() {
    if (!isFeatureEnabled(Feature.OPTIMIZE))
      view.openSubscriptions();
    else
      view.startDataSaver(false);
  }

  public final void toggleSafeWeb() {
    if (!isFeatureEnabled(Feature.SAFEWEB))
      view.openSubscriptions();
    else
      view.startSafeWeb(false);
  }

  public final void toggleBonding() {
    if (!isFeatureEnabled(Feature.BONDING))
      view.openSubscriptions();
    else
      view.startWifiBoost(false);
  }

  /**
   * With no config or getShow() false, the toggle row is hidden and ENABLED is left alone.
   * Otherwise the switch is bound to ENABLED, and each flip writes the preference, relabels the
   * switch and may send a trial feedback report.
   */
  final void setupEnabledToggle() {
    final ToggleEnabledUIConfig toggleConfig = getToggleEnabledConfig();
    if (toggleConfig == null || !toggleConfig.getShow())
      view.setToggleLayoutVisible(false);
    else {
      view.setToggleLayoutVisible(true);

      // The label follows the stored value, e.g. ENABLED true shows getLabelOn() with the switch
      // checked.
      this.view.setToggleState(preferences.getBoolean(PreferenceKey.ENABLED), (preferences.getBoolean(PreferenceKey.ENABLED) ? toggleConfig.getLabelOn() : toggleConfig
        .getLabelOff()), new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
          preferences.setBoolean(PreferenceKey.ENABLED, isChecked);
          // Passing this (the anonymous listener) lets the view reattach the same listener after
          // it updates the checked state and label.
          HomeFragment.this.view.setToggleState(isChecked, (isChecked ? toggleConfig.getLabelOn() : toggleConfig.getLabelOff()), this);
          // The report goes out only when the switch is turned off and the config sets
          // isSendPROnDisable; turning it on never reports.
          if (toggleConfig.isSendPROnDisable() && !isChecked) HomeFragment.this.trialTracker.sendFeedbackReport("Trial: User disabled");
        }
      });
    }
  }

  /**
   * Registering first lets service state events reach onStateChanged through the adapter.
   * Descriptions are built now from current UIHelper values and built again when RefreshTask
   * finishes.
   */
  public final void initialize() {
    eventBus.register(serviceCallback);
    refreshDescriptions();
    // Replays the stored state; on a fresh instance that is 0, which keeps the menu items hidden.
    applyServiceState(serviceState);
    updateFeatureToggles();

    // The task keeps only a weak reference to this fragment, so a pending refresh does not hold it
    // in memory.
    new RefreshTask(this.view.getContext(), logger, preferences, dataUsageDataSourceFactory, objectStoreManager, settingsHelper,
      this, this.dataSaverStats).execute();

    if (TrialSurveyManager.isTrialEnabled()) {
      TrialPhaseConfig trialPhase = this.trialTracker.getCurrentPhase();
      // An expired trial whose current-phase survey is done opens the end-of-trial screen and
      // returns here. That also skips the setup wizard report and the feature auto-open below.
      if (TrialSurveyManager.isTrialExpired() && this.trialTracker.isSurveyCompleted(trialPhase)) {
        view.startEndOfTrialActivity();
        return;
      }
      if (trialPhase != null) {
        String footerText = trialPhase.getFooterText();
        // An empty footer text hides the footer row; the label is still set from the HTML string.
        this.view.footerLayout.setVisibility(StringUtils.isEmpty(footerText) ? View.GONE : View.VISIBLE);
        this.view.footerLabel.setText(Html.fromHtml(footerText));
      }
    }

    // Runs before the auto-open, so a pending silent report is attempted on every initialize that
    // is not cut short by the expired-trial return.
    reportSetupWizardProblem();

    showSetupWizardIfNeeded();
  }

  /**
   * Opens the one displayed feature automatically, only when exactly one feature is displayed, it
   * has not been auto-opened yet, the view is neither enabled nor initialized, HASVPN is true and
   * the setup wizard reports completion.
   */
  public final void showSetupWizardIfNeeded() {
    GlobalConfig config = MoboConfigInstance.get().getGlobal();
    com.velledex.common.config.SetupWizardConfig setupWizardConfig = config.getSetupWizardConfig();

    // automatically open the feature if only one feature is visible in the UI,
    // but only do this once.
    FeatureUIConfig featureUIConfig = config.getFeatureUI();
    if (featureUIConfig.getNumberFeaturesDisplayed() == 1 && !featureAutoShown) {
      if (!view.enabled && preferences.getBoolean(PreferenceKey.HASVPN) && setupWizardConfig.isWizardCompleted(preferences)) {
        if (!view.initialized) {
          try {
            // With exactly one feature displayed, entry 0 of the display order is that feature;
            // this assumes the order list has at least one entry.
            String displayedFeature = featureUIConfig.getDisplayOrderList()[0];
            // There is no default case: a parsed feature outside these four opens nothing but
            // still sets featureAutoShown.
            switch (Feature.parse(displayedFeature)) {
              case SECUREWIFI:
                view.startSecureWifi(true);
                break;
              case OPTIMIZE:
                view.startDataSaver(true);
                break;
              case SAFEWEB:
                view.startSafeWeb(true);
                break;
              case BONDING:
                view.startWifiBoost(true);
                break;
            }
          }
          catch (AgentNotFoundException e) {
            // An AgentNotFoundException from this block is rethrown unchecked, so it propagates
            // out of initialize() as well.
            throw new IllegalStateException(e);
          }

          // Reached only when the view was not initialized, so a call made while it is initialized
          // leaves the flag false and a later call can still auto-open.
          featureAutoShown = true;
        }
      }
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys are matched case-insensitively against the settings that change feature availability,
    // and each match re-renders the card states.
    if (key.equalsIgnoreCase(PreferenceKey.LICENSE_ACTIVE.getKey())
      || key.equalsIgnoreCase(PreferenceKey.OPTIMIZATION_LEVEL.getKey())
      || key.equalsIgnoreCase(PreferenceKey.BLACKLIST_ENABLED.getKey())
      || key.equalsIgnoreCase(PreferenceKey.DNS_USE_SAFE_DNS.getKey())
      || key.equalsIgnoreCase(PreferenceKey.DOUBLE_TAP.getKey()))
      updateFeatureToggles();
    else if (getToggleEnabledConfig() != null && getToggleEnabledConfig().getShow() && key.equalsIgnoreCase(PreferenceKey.ENABLED.getKey())) updateFeatureToggles();
  }

  /**
   * Returns true for every item, including ids matched by no branch here.
   */
  public final boolean handleMenuItem(MenuItem item) {
            int i = item.getItemId();
            if (i == R.id.action_settings) {
                this.view.openSettings();
            } else if (i == R.id.action_help) {
                this.view.openHelp();
            } else if (i == R.id.action_debug) {
                this.view.openDebug();
            } else if (i == R.id.action_connection_monitor) {
                this.view.openConnectionMonitor();
            } else if (item.getItemId() == R.id.action_report_problem) {
                this.view.openSupportRequest();
            }
            return true;
        }

  @Override
  public void onStateChanged(Context context, int newState) {
    // Stored before applying, so a later initialize() replays this state.
    serviceState = newState;
    applyServiceState(newState);
    // Maps 4 to started, 3 to starting, 2 to stopping, 1 to stopped, 0 to "None" and any other
    // value to "Unknown"; the result is only logged.
    logger.debug("stateChanged: " + ((newState == 4) ? view.getString(R.string.state_service_started) :
      (newState == 3) ? view.getString(R.string.state_service_starting) :
        (newState == 2) ? view.getString(R.string.state_service_stopping) :
          (newState == 1) ? view.getString(R.string.state_service_stopped) :
            (newState == 0) ? "None" : "Unknown"));
  }

  @Override
  public void onCommand(Context context, int command, int id, String msg) {
  }

  /**
   * Uses the configured description with placeholders expanded unless the config hides it; if
   * hidden or expansion yields null, it formats the protected session count. With the proxy
   * enabled, the DCP host and port follow a blank line; if reading the DCP config fails, the error
   * is logged and the text is returned without it.
   */
  private String buildSecureWifiDescription()
  {
    FeatureUIConfig featureUIConfig = this.view.featureUiConfig;

    String secureWifiDescription = !featureUIConfig.getSecureWifiFeatureUI().isHideDescOnHome() ? UIHelper.expandPlaceholders(featureUIConfig.getSecureWifiFeatureUI().getDescription()) : null;
    if (secureWifiDescription == null)
      secureWifiDescription = String.format(view.getString(R.string.wifi_sessions_secured), UIHelper.getProtectedWifiSessions(false));

    if (this.preferences.isProxyEnabled()) {
      try {
        DataCompressionProxyForwardingConfig dcpConfig = this.proxyManager.getDcpConfig();
        secureWifiDescription += "\n\nDCP: " + dcpConfig.getProxyHostname() + ":" + dcpConfig.getProxyPort();
      } catch (AgentNotFoundException ex) {
        logger.error(ex.getMessage());
      }
    }
    return secureWifiDescription;
  }

  /**
   * Uses the configured description unless it is hidden or expands to null. The fallback reports
   * blocked sites, or scanned requests when the blocked count is the string "0". For example,
   * blocked "0" and scanned "120" give the requests-scanned text with 120. The result stays null
   * when the chosen statistic is empty.
   */
  private String buildSafeWebDescription()
  {
    FeatureUIConfig featureUIConfig = this.view.featureUiConfig;

    String safeWebDescription = !featureUIConfig.getSafeWebFeatureUI().isHideDescOnHome() ? UIHelper.expandPlaceholders(featureUIConfig.getSafeWebFeatureUI().getDescription()) : null;
    if (safeWebDescription == null) {
      if (UIHelper.getMaliciousSitesBlocked().equals("0")) {
        if (UIHelper.getSafeWebRequestsScanned().isEmpty() == false)
          safeWebDescription = String.format(view.getString(R.string.requests_scanned_30_days), UIHelper.getSafeWebRequestsScanned());
      } else {
        if (UIHelper.getMaliciousSitesBlocked().isEmpty() == false)
          safeWebDescription = String.format(view.getString(R.string.sites_blocked), UIHelper.getMaliciousSitesBlocked());
      }
    }

    // DNS addresses are appended only when the proxy is enabled and safe DNS is on, and each line
    // only when its address is non-empty.
    if (this.preferences.isProxyEnabled() && this.preferences.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)) {
      // Without this, += on a null description would produce the literal text "null" ahead of the
      // DNS lines.
      safeWebDescription = TextUtils2.nullToEmpty(safeWebDescription);
      if (!TextUtils2.nullToEmpty(this.preferences.getString(PreferenceKey.DNS_PRIMARY_DNS_IP)).isEmpty())
        safeWebDescription += "\n\nDNS1: " + this.preferences.getString(PreferenceKey.DNS_PRIMARY_DNS_IP);

      if (!TextUtils2.nullToEmpty(this.preferences.getString(PreferenceKey.DNS_SECONDARY_DNS_IP)).isEmpty())
        safeWebDescription += "\nDNS2: " + this.preferences.getString(PreferenceKey.DNS_SECONDARY_DNS_IP);
    }
    return safeWebDescription;
  }

  /**
   * Configured description, or, when it is hidden or expands to null, the formatted monthly data
   * savings.
   */
  private String buildDataDoublerDescription()
  {
    FeatureUIConfig featureUIConfig = this.view.featureUiConfig;
    String dataDoublerDescription = !featureUIConfig.getDataDoublerFeatureUI().isHideDescOnHome() ? UIHelper.expandPlaceholders(featureUIConfig.getDataDoublerFeatureUI().getDescription()) : null;
    if (dataDoublerDescription == null)
      dataDoublerDescription = String.format(view.getString(R.string.data_savings_bytes_saved), UIHelper.getMonthlyDataSavings());

    return dataDoublerDescription;
  }

  /**
   * Configured description, or, when it is hidden or expands to null, the formatted count of
   * boosted WiFi sessions for the last period.
   */
  private String buildWifiBoostDescription()
  {
    FeatureUIConfig featureUIConfig = this.view.featureUiConfig;
    String wifiBoostDescription = !featureUIConfig.getWifiBoostFeatureUI().isHideDescOnHome() ? UIHelper.expandPlaceholders(featureUIConfig.getWifiBoostFeatureUI().getDescription()) : null;
    if (wifiBoostDescription == null)
      wifiBoostDescription = String.format(view.getString(R.string.wifi_sessions_boosted), UIHelper.getTotalWifiSessionsBoostedLastPeriod());

    return wifiBoostDescription;
  }

  final void applyServiceState(int state) {
    // state 4: service started
    boolean running = (preferences.isProxyEnabled() && (state == 4));
    // All three menu items share one flag: shown only when the proxy is enabled and the state is
    // 4, hidden in every other case.
    this.view.setMenuItemsVisible(running, running, running);
  }

  /**
   * Visible unless config hides it, and then only if the user opted in or opt-in is not required.
   * For example, opt-in required but OPTIMIZE_OPTED_IN false returns false.
   */
  final boolean isDataSaverVisible(GlobalConfig config) {
    return (!config.isHideDataSaver()
      && (preferences.getBoolean(PreferenceKey.OPTIMIZE_OPTED_IN)
      || !config.getSetupWizardConfig().isOptInRequired()
    ));
  }

  /**
   * Hands the display order and per-feature visibility straight to the view; ConfigChangeCallback
   * is its caller here.
   */
  final void updateFeatureCards(final String[] displayOrder, final boolean showSecureWifi, final boolean showDataSaver,
                                final boolean showSafeWeb, final boolean showWifiBoost) {
    view.populateFeaturesInverted(displayOrder, showSecureWifi, showDataSaver, showSafeWeb, showWifiBoost);
  }

  /**
   * The superclass does the statistics work; this subclass only re-renders descriptions when it
   * finishes, and skips that if the fragment has been collected.
   */
  static final class RefreshTask extends UIHelper.StatsRefreshTask {
    WeakReference<HomeFragment> homeRef;

    RefreshTask(Context context, Logger logger, SettingsStore account, DataUsageDataSourceFactory dataUsageDataSourceFactory, ObjectStoreManager objectStoreManager, SettingsHelper settingsHelper, HomeFragment home, CacheUsageTracker dataSaverStats) {
      super(context, logger, account, dataUsageDataSourceFactory, objectStoreManager, settingsHelper, true, true, dataSaverStats);

      homeRef = new WeakReference<HomeFragment>(home);
    }

    @Override
    protected final void onPostExecute(Object dummy) {
      HomeFragment home = homeRef.get();
      if (home != null) // Make sure bound frag is still in memory
        home.refreshDescriptions();
    }
  }

  /**
   * When WiFi boost is on but no network is connected, the validator first runs with the current
   * boost setting. Each card is then active only if the master switch allows it, the feature is on
   * in FeatureManager and the user is entitled. For example, with the toggle shown and ENABLED
   * false, all four cards are inactive.
   */
  private void updateFeatureToggles() {
    if (this.featureStatus.isWifiBoostEnabled() && !this.networkMonitor.isConnected())  {
      SimpleWifiBoostActivity.makeWifiBoostValidator(this.networkMonitor, this.view.activity, this.featureStatus).func(this.featureStatus.isWifiBoostEnabled());
    }
    ToggleEnabledUIConfig toggleConfig = getToggleEnabledConfig();
    boolean enableFeatures = (toggleConfig == null || !toggleConfig.getShow() || preferences.getBoolean(PreferenceKey.ENABLED));
    view.setFeatureStates(enableFeatures && featureStatus.isWifiPrivacyEnabled() && isFeatureEnabled(Feature.SECUREWIFI),
      enableFeatures && featureStatus.isOptimizationEnabled() && isFeatureEnabled(Feature.OPTIMIZE),
      enableFeatures && featureStatus.isSafeWebEnabled() && isFeatureEnabled(Feature.SAFEWEB),
      enableFeatures && featureStatus.isWifiBoostEnabled() && isFeatureEnabled(Feature.BONDING));
  }

  private boolean isFeatureEnabled(final Feature feature) {
    return (FeatureChecker.isFeatureEnabled(preferences, feature));
  }

  /**
   * Rebuilds all four descriptions on each call; initialize() and RefreshTask's completion call
   * it.
   */
  final void refreshDescriptions() {
    this.view.setSecureWifiDescription(buildSecureWifiDescription());
    this.view.setSafeWebDescription(buildSafeWebDescription());
    this.view.setDataSaverDescription(buildDataDoublerDescription());
    this.view.setWifiBoostDescription(buildWifiBoostDescription());
  }

  /**
   * Read from the global config on each call rather than cached, so callers see the latest config;
   * the result can be null and callers check for that.
   */
  private static ToggleEnabledUIConfig getToggleEnabledConfig() {
    return MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig();
  }

  public static MenuConfig getMenuConfig()
  {
    return MoboConfigInstance.get().getGlobal().getMenuConfig();
  }

  public final void hideFeatures()
  {
    view.openSubscriptions();
  }

  /**
   * The silent report is sent only once AOID is not -1, and the flag is cleared only after
   * sending. While AOID stays -1 the flag remains set, so initialize() and onSetupWizardChanged
   * retry the check.
   */
  private void reportSetupWizardProblem() {
    if (this.preferences.getBoolean(PreferenceKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT)) {
      boolean hasRegisteredWithMMC = this.preferences.getLong(PreferenceKey.AOID) != -1;
      logger.warn("checkSetupWizardProblemReport hasRegisteredWithMMC={} AOID={}", Boolean.valueOf(hasRegisteredWithMMC), Long.valueOf(this.preferences.getLong(PreferenceKey.AOID)));
      if (hasRegisteredWithMMC) {
        PrSender.sendReport("SetupWizard Silent PR", this.preferences, this.objectStoreManager, this.prHelper, null);
        this.preferences.setBoolean(PreferenceKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, false);
      }
    }
  }

  public final void onSetupWizardChanged() {
    reportSetupWizardProblem();
  }

  /**
   * Holds the fragment weakly; on each callback it reads the current global config and, if the
   * fragment still exists, rebuilds the card set and order. The data argument is not used.
   */
  static final class ConfigChangeCallback implements Callback {
    WeakReference<HomeFragment> homeRef;

    public ConfigChangeCallback(HomeFragment home) {
      homeRef = new WeakReference<HomeFragment>(home);
    }

    @Override
    public final void callback(Object data) {
      HomeFragment home = homeRef.get();

      GlobalConfig config = MoboConfigInstance.get().getGlobal();

      if (home != null) {
        home.updateFeatureCards(
          config.getFeatureUI().getDisplayOrderList(),
          !config.isHideSecureWifi(),
          home.isDataSaverVisible(config),
          !config.isHideSafeWeb(),
          !config.isHideWifiBoost());
      }
    }
  }
}
