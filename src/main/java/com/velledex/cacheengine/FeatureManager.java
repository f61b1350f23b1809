/*
 * Turns user-facing features on and off by writing SettingsStore keys. Data saver uses
 * OPTIMIZATION_LEVEL, which copies DATA_SAVINGS_LEVEL_UI or holds "0" for off; secure Wi-Fi uses
 * WIFI_PRIVACY; safe web uses the safe-DNS and blacklist flags; Wi-Fi boost uses the
 * load-balancing and double-tap flags. All feature state lives in the settings store, so the
 * getters read back what the setters wrote. The Wi-Fi bonding policy is checked against the global
 * configuration from MoboConfigInstance and replaced by its default when unknown. The notifyHide
 * methods post PreferenceChangeEvents for a feature's keys without changing any value.
 */
package com.velledex.cacheengine;

import static com.velledex.settings.PreferenceKey.BLACKLIST_ENABLED;
import static com.velledex.settings.PreferenceKey.DATA_SAVINGS_LEVEL_UI;
import static com.velledex.settings.PreferenceKey.DNS_USE_SAFE_DNS;
import static com.velledex.settings.PreferenceKey.DOUBLE_TAP;
import static com.velledex.settings.PreferenceKey.NOTIFY_OPEN_WIFI;
import static com.velledex.settings.PreferenceKey.OPTIMIZATION_LEVEL;
import static com.velledex.settings.PreferenceKey.WIFI_BONDING_POLICY;
import static com.velledex.settings.PreferenceKey.WIFI_LOADBAL_ENABLED;
import static com.velledex.settings.PreferenceKey.WIFI_LOADBAL_PERCENT;
import static com.velledex.settings.PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD;
import static com.velledex.settings.PreferenceKey.WIFI_PRIVACY;

import com.velledex.cache.EventBus;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.PreferenceBinder;
import com.velledex.settings.PreferenceChangeEvent;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

public class FeatureManager {
  private static final Logger logger =
      LoggerProvider.INSTANCE.getLogger(FeatureManager.class.getSimpleName());
  private final SettingsStore settingsStore;
  private final EventBus eventBus;
  private final PreferenceBinder preferenceBinder;
  private final PropertyBuilder propertyBuilder;
  /**
   * Read only by setSafeWebEnabled. While it is null, that method looks up MoboConfigInstance on
   * each call instead.
   */
  private GlobalConfig globalConfig;

  public FeatureManager(SettingsStore settingsStore, EventBus eventBus,
      PreferenceBinder preferenceBinder, PropertyBuilder propertyBuilder) {
    this.settingsStore = settingsStore;
    this.eventBus = eventBus;
    this.preferenceBinder = preferenceBinder;
    this.propertyBuilder = propertyBuilder;
  }

  /**
   * Re-applies the current data savings level when optimization is enabled.
   */
  public final void refreshOptimization() {
    // Runs only while data saver is enabled, so a changed UI level never turns it on by itself.
    // Example: with OPTIMIZATION_LEVEL "2" and the UI level changed to "3", it becomes "3"; with
    // OPTIMIZATION_LEVEL "0", it stays "0".
    if (isOptimizationEnabled()) {
      setOptimizationEnabled(true);
    }
  }

  public static PreferenceKey getDataSavingsKey() {
    return DATA_SAVINGS_LEVEL_UI;
  }

  public final void setDataSavingsLevel(String level) {
    // Writes only the UI level. The active OPTIMIZATION_LEVEL changes only when
    // setOptimizationEnabled(true) or refreshOptimization copies the value across.
    settingsStore.set(DATA_SAVINGS_LEVEL_UI, level);
  }

  public final String getDataSavingsLevel() {
    return settingsStore.getString(DATA_SAVINGS_LEVEL_UI);
  }

  public final String getOptimizationLevel() {
    return settingsStore.getString(OPTIMIZATION_LEVEL);
  }

  public final void setOptimizationEnabled(boolean enabled) {
    // Enabling copies the UI level. If the UI level is itself "0", optimization is written as "0"
    // and isOptimizationEnabled still reports it as off.
    if (enabled) {
      settingsStore.set(OPTIMIZATION_LEVEL, getDataSavingsLevel());
    } else {
      settingsStore.set(OPTIMIZATION_LEVEL, "0");
    }
  }

  public final void setWifiPrivacy(boolean enabled) {
    settingsStore.setBoolean(WIFI_PRIVACY, enabled);
  }

  public final void setSafeWebEnabled(boolean enabled) {
    // Disabling clears both flags. Enabling sets only the parts the configuration marks available
    // and leaves the others untouched, so if neither is available the stored flags keep their
    // previous values.
    if (!enabled) {
      settingsStore.setBoolean(DNS_USE_SAFE_DNS, false);
      settingsStore.setBoolean(BLACKLIST_ENABLED, false);
    } else {
      final GlobalConfig globalConfig;
      if (this.globalConfig != null) {
        globalConfig = this.globalConfig;
      } else {
        globalConfig = MoboConfigInstance.get().getGlobal();
      }

      // Only enable the parts that the configuration makes available
      if (globalConfig.getDns().isAvailable()) {
        settingsStore.setBoolean(DNS_USE_SAFE_DNS, true);
      }
      if (globalConfig.getBlacklistConfig().isAvailable()) {
        settingsStore.setBoolean(BLACKLIST_ENABLED, true);
      }
    }
  }

  public void setWifiBoostEnabled(boolean enabled, HandlerFilter<Boolean, Boolean> filter) {
    final boolean boost;
    // A non-null filter can change the requested value: a filter mapping true to false makes
    // setWifiBoostEnabled(true, filter) turn boost off. The filtered result, not the request, is
    // written to both keys.
    if (filter != null) {
      boost = filter.func(enabled);
    } else {
      boost = enabled;
    }
    settingsStore.setBoolean(WIFI_LOADBAL_ENABLED, boost);
    settingsStore.setBoolean(DOUBLE_TAP, boost);
  }

  /**
   * Applies the load balancing values of the stored bonding policy, or resets the policy to the
   * default when it is unknown.
   */
  public final void applyBondingPolicy() {
    // Policy values index 0 is stored as the Wi-Fi threshold, parsed to an int, and index 1 as the
    // load-balancing percent, kept as a string. A non-numeric index 0 throws
    // NumberFormatException, which this method does not catch.
    String bondingPolicy = settingsStore.getString(WIFI_BONDING_POLICY);

    WifiBondingConfig wifiBondingConfig = MoboConfigInstance.get().getGlobal().getWifiBonding();

    try {
      String[] policyValues = wifiBondingConfig.getPolicyValues(bondingPolicy);
      settingsStore.set(WIFI_LOADBAL_PERCENT, policyValues[1]);
      settingsStore.set(WIFI_LOADBAL_WIFITHRESHOLD, Integer.parseInt(policyValues[0]));
    } catch (AgentNotFoundException e) {
      // An unknown policy only resets WIFI_BONDING_POLICY to the default. The default's
      // load-balancing values are not written until applyBondingPolicy runs again.
      logger.warn("Current bonding policy does not exist: {}", bondingPolicy);
      resetBondingPolicy();
    }
  }

  public final boolean isWifiPrivacyEnabled() {
    return settingsStore.getBoolean(WIFI_PRIVACY);
  }

  public final boolean isOptimizationEnabled() {
    // Any level other than the exact string "0" counts as enabled.
    return !getOptimizationLevel().equals("0");
  }

  public final boolean isSafeWebEnabled() {
    // Either flag is enough, which matches setSafeWebEnabled enabling only the available parts.
    return settingsStore.getBoolean(BLACKLIST_ENABLED) ||
        settingsStore.getBoolean(DNS_USE_SAFE_DNS);
  }

  public final boolean isWifiBoostEnabled() {
    return settingsStore.getBoolean(DOUBLE_TAP) ||
        settingsStore.getBoolean(WIFI_LOADBAL_ENABLED);
  }

  public final boolean shouldNotifyOpenWifi() {
    MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig();

    // The open-Wi-Fi notice needs its own flag plus secure Wi-Fi or Wi-Fi boost. With both
    // features off it stays silent whatever NOTIFY_OPEN_WIFI holds.
    return settingsStore.getBoolean(NOTIFY_OPEN_WIFI) && (isWifiPrivacyEnabled() ||
        isWifiBoostEnabled());
  }

  private void resetBondingPolicy() {
    WifiBondingConfig wifiBondingConfig = MoboConfigInstance.get().getGlobal().getWifiBonding();
    final String policy = wifiBondingConfig.getPolicy();
    settingsStore.set(WIFI_BONDING_POLICY, policy);
    logger.warn("Resetting bonding policy to default: {}", policy);
  }

  public final void validateBondingPolicy() {
    // Does the same lookup as applyBondingPolicy but only checks it: a known policy writes
    // nothing, and an unknown one is reset to the default.
    String bondingPolicy = settingsStore.getString(WIFI_BONDING_POLICY);

    WifiBondingConfig wifiBondingConfig = MoboConfigInstance.get().getGlobal().getWifiBonding();
    try {
      // Throws when the stored policy is unknown
      wifiBondingConfig.getPolicyValues(bondingPolicy);
    } catch (AgentNotFoundException e) {
      logger.warn("Current bonding policy does not exist: {}", bondingPolicy);
      resetBondingPolicy();
    }
  }

  public final void notifyHideSecureWifiChanged() {
    logger.warn("hideSecureWifiChanged");
    // The event names the key without changing its value, so bus subscribers re-read WIFI_PRIVACY
    // and react as if it had changed.
    PreferenceChangeEvent preferenceChangeEvent =
        new PreferenceChangeEvent(
            preferenceBinder,
            PreferenceKey.WIFI_PRIVACY.key,
            propertyBuilder);
    eventBus.post(preferenceChangeEvent);
  }

  public final void notifyHideWifiBoostChanged() {
    logger.warn("hideWifiBoostChanged");
    // Wi-Fi boost spans two keys, so one event is posted for each: load balancing first, then
    // double tap.
    PreferenceChangeEvent preferenceChangeEvent =
        new PreferenceChangeEvent(
            preferenceBinder,
            PreferenceKey.WIFI_LOADBAL_ENABLED.key,
            propertyBuilder);
    eventBus.post(preferenceChangeEvent);
    preferenceChangeEvent = new PreferenceChangeEvent(
        preferenceBinder,
        PreferenceKey.DOUBLE_TAP.key,
        propertyBuilder);
    eventBus.post(preferenceChangeEvent);
  }

  public final void notifyHideDataSaverChanged() {
    logger.warn("hideDataSaverChanged");
    PreferenceChangeEvent preferenceChangeEvent =
        new PreferenceChangeEvent(
            preferenceBinder,
            PreferenceKey.OPTIMIZATION_LEVEL.key,
            propertyBuilder);
    eventBus.post(preferenceChangeEvent);
  }

  public final void notifyHideSafeWebChanged() {
    logger.warn("hideSafeWebChanged");
    // Safe web spans two keys as well, so two events are posted: blacklist first, then safe DNS.
    PreferenceChangeEvent preferenceChangeEvent =
        new PreferenceChangeEvent(
            preferenceBinder,
            PreferenceKey.BLACKLIST_ENABLED.key,
            propertyBuilder);
    eventBus.post(preferenceChangeEvent);
    preferenceChangeEvent = new PreferenceChangeEvent(
        preferenceBinder,
        PreferenceKey.DNS_USE_SAFE_DNS.key,
        propertyBuilder);
    eventBus.post(preferenceChangeEvent);
  }


}
