/*
 * Screen for switching the Wi-Fi boost feature on and off and showing its statistics: boosted
 * sessions, percentage performance increase and boosted data. onCreate loads the feature's UI
 * config before the base class runs, then injects dependencies and binds the stat views. Each
 * onResume fills every value at once from current data and starts a MonthlyStatsTask whose
 * completion refreshes the session count and percentage again. Toggling the button passes through
 * makeWifiBoostValidator, which refuses to enable the feature when the network monitor reports it
 * unsupported.
 */
package com.velledex.cacheengine.app.wifiboost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.platform.os.AndroidVersions;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.resources.R;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.SettingsStore;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class SimpleWifiBoostActivity extends SimpleBaseActivity {
  /**
   * Null until onCreate reads it from the global config; getBaseTitle, showOffAlert and
   * getFeatureUIConfig all read it.
   */
  private FeatureUIConfig.WifiBoostFeatureUIConfig featureUIConfig;
  /**
   * Replaced by a new task on every onResume.
   */
  private MonthlyStatsTask monthlyStatsTask;

  @Inject
  protected NetworkMonitor pathManager;

  protected TextView percentageIncrease;
  protected TextView mbBoosted;

  @Inject protected DataUsageDataSourceFactory dataUsageDataSourceFactory;
  @Inject protected ObjectStoreManager objectStoreManager;
  @Inject protected CacheUsageTracker cacheUsage;

  @Override
  public String getBaseTitle() {
    return featureUIConfig.getFeatureTitle();
  }

  @Override
  public void onButtonStateChanged(boolean enable) {
    // The button is then redrawn from featureManager's stored state rather than from enable, so it
    // shows whatever the manager holds after the validator has run.
    featureManager.setWifiBoostEnabled(enable, makeWifiBoostValidator(pathManager, this, featureManager));
    updateWifiBoostEnabled();
  }

  @Override
  public int getContentView() {
    return R.layout.simple_wifi_boost_activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Loaded before super.onCreate so that getBaseTitle and getFeatureUIConfig already have a
    // value if the base class calls them during its own creation.
    featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getWifiBoostFeatureUI();
    super.onCreate(savedInstanceState);
    ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

    // These views belong to the base class and are used only after super.onCreate and injection
    // have run.
    firstIcon.setImageResource(R.drawable.secure_wifi_wifi);
    firstIconTextSmall.setText(R.string.wifi_sessions_boosted_short);
    percentageIncrease = (TextView) findViewById(R.id.simple_wifiboost_activity_performance_percentage);
    mbBoosted = (TextView) findViewById(R.id.simple_wifiboost_activity_mb);
  }

  @Override
  public void showOffAlert() {
    // Both buttons hand off to the same base-class buttonOffListener; the message inserts the
    // feature title into the confirmation string.
    new AlertDialog.Builder(this)
        .setMessage(String.format(getString(R.string.turn_off_confirmation),
            featureUIConfig.getFeatureTitle()))
        .setPositiveButton(getString(R.string.yes), buttonOffListener)
        .setNegativeButton(getString(R.string.no), buttonOffListener)
        .show();
  }

  @Override
  public void onResume() {
    super.onResume();
    // LOGGER and moboSharedPrefs come from the base class; a task object is built fresh each time
    // here and then executed.
    monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs,
        dataUsageDataSourceFactory, objectStoreManager, cacheUsage);
    monthlyStatsTask.execute();
    // Draws current values right away; only the session count and percentage are redrawn again
    // when the task finishes.
    updateWifiBoostEnabled();
    updateBoostedSessionCount();
    updatePerformanceIncrease();
    updateMBBoosted();
  }

  private void updateWifiBoostEnabled() {
    if (featureManager.isWifiBoostEnabled()) {
      setOnOffButtonOn();
    } else {
      setOnOffButtonOff();
    }
  }

  private void updateBoostedSessionCount() {
    firstIconTextLarge.setText(String.valueOf(UIHelper.getTotalWifiSessionsBoostedLastPeriod()));
  }

  private void updatePerformanceIncrease() {
    // Example: a returned increase of 12 is shown as "12%".
    String percentage = String.valueOf(UIHelper.getBoostedPerformanceIncrease()) + "%";
    percentageIncrease.setText(percentage);
  }

  private void updateMBBoosted() {
    mbBoosted.setText(UIHelper.getBoostedBytesFormatted());
  }

  /**
   * Returns the input unchanged except when enabling (true) on a network monitor that reports no
   * support; then it shows a non-cancelable dialog and returns false so the request is refused.
   */
  public static HandlerFilter<Boolean, Boolean> makeWifiBoostValidator(final NetworkMonitor networkMonitor, final Activity activity, FeatureManager featureManager) {
    return new HandlerFilter<Boolean, Boolean>() {
      @Override
      public Boolean func(Boolean input) {
        if (input && !networkMonitor.isWifiBoostSupported()) {
          androidx.appcompat.app.AlertDialog.Builder isWifiBoostSupported = new androidx.appcompat.app.AlertDialog.Builder(activity);
          // The message gets two version names: one for API level 22 and one for the level the
          // device is running.
          isWifiBoostSupported.setTitle(R.string.wifi_boost_unsupported_title).setCancelable(false).setMessage(String.format(activity.getString(R.string.wifi_boost_unsupported_message), AndroidVersions.getVersionName(22), AndroidVersions.getVersionName(Build.VERSION.SDK_INT))).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // ignore
            }
          });
          isWifiBoostSupported.show();
          // Returning false turns the enable request into a refusal.
          return false;
        }
        return input;
      }
    };
  }

  @Override
  public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
    return featureUIConfig;
  }

  /**
   * Refreshes the monthly statistics through UIHelper's task; as an inner class it can call the
   * activity's update methods when it completes.
   */
  protected final class MonthlyStatsTask extends UIHelper.StatsRefreshTask {
    MonthlyStatsTask(Context context, Logger logger, SettingsStore settings, DataUsageDataSourceFactory dataUsageDataSourceFactory, ObjectStoreManager objectStoreManager, CacheUsageTracker cacheUsage) {
      super(context, logger, settings, dataUsageDataSourceFactory, objectStoreManager, null, false, false, cacheUsage);
    }

    @Override
    protected final void onPostExecute(Object object) {
      updateBoostedSessionCount();
      updatePerformanceIncrease();
    }
  }
}
