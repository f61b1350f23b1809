/*
 * Shows the data-saver screen: an on/off switch tied to the feature manager's optimization flag,
 * this month's savings with rough e-mail, web page and video equivalents, and a cache percentage
 * setting held in a preference fragment. onCreate reads the feature UI config, injects
 * dependencies, binds views and, when the config allows, opens the subclass's
 * getCacheFrontActivity on a tap. Each onResume shows the last known savings at once and starts a
 * MonthlyStatsTask, whose onPostExecute passes the refreshed string back through updateSavings.
 * onPause cancels that task. A change to the cache percentage preference rewrites its summary and
 * copies the value into an int setting.
 */
package com.velledex.cacheengine.app.datasaver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class SimpleDataSaverActivity extends SimpleBaseActivity {
    protected LinearLayout savingsLayout;
    protected TextView savingsTextView;
    protected View marginView;
    private FeatureUIConfig.DataDoubleFeatureUIConfig featureUIConfig;
    /**
     * Set only between onResume and onPause; it is cleared on pause, so each resume builds a fresh
     * task.
     */
    SimpleDataSaverActivity.MonthlyStatsTask monthlyStatsTask;

    @Inject
    protected ObjectStoreManager objectStoreManager;

    @Inject
    protected CacheUsageTracker cacheUsage;

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public void onButtonStateChanged(boolean isOn) {
        this.featureManager.setOptimizationEnabled(isOn);
    }

    @Override
    public int getContentView() {
        return R.layout.simple_data_saver_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the config is already set if the base class's onCreate
        // calls getBaseTitle or getFeatureUIConfig.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent)CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        // Runs after injection because it reads featureManager; it sets the switch to match the
        // stored optimization flag.
        this.updateDataSavingsEnabled();
        this.savingsLayout = (LinearLayout)this.findViewById(R.id.simple_data_saver_activity_savings_layout);
        this.marginView = this.findViewById(R.id.simple_parent_activity_gray_margin);
        this.savingsTextView = (TextView)this.findViewById(R.id.simple_data_saver_activity_savings_textview);
        this.firstIcon.setImageResource(R.drawable.data_saver_vise);
        // The whole parent view group becomes a link to the subclass's cache front screen only
        // when the config marks the feature clickable.
        if(featureUIConfig.isClickable()) {
            ViewGroup viewGroup = (ViewGroup)this.findViewById(R.id.simple_parent_activity_viewgroup);
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent cacheFront = new Intent(view.getContext(), getCacheFrontActivity());
                    SimpleDataSaverActivity.this.startActivity(cacheFront);
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task per resume, built with this activity as context and the injected stores it
        // reads savings from.
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, cacheUsage);
        monthlyStatsTask.execute();
        this.updateDataSavingsEnabled();
        this.updateCachePercentSummary();
        // Shows the cached monthly figure straight away; the task's onPostExecute replaces it when
        // fresh stats arrive.
        this.updateSavings(UIHelper.getMonthlyDataSavings());
    }

    @Override
    public void onPause() {
        if(monthlyStatsTask != null) {
            // Cancelled with false for the interrupt flag, and the field cleared so the next
            // onResume starts over.
            monthlyStatsTask.cancel(false);
            monthlyStatsTask = null;
        }
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
        // The key is compared ignoring case, so any casing of the cache percentage key refreshes
        // the summary.
        if(key.equalsIgnoreCase(PreferenceKey.CACHE_PERCENTAGE_NEW.getKey())) {
            this.updateCachePercentSummary();
        }

    }

    private void updateDataSavingsEnabled() {
        if(featureManager.isOptimizationEnabled()) {
            this.setOnOffButtonOn();
        } else {
            this.setOnOffButtonOff();
        }

    }

    protected abstract Class<?> getCacheFrontActivity();

    @Override
    public void showOffAlert() {
        (new AlertDialog.Builder(this)).setMessage(String.format(getString(R.string.turn_off_confirmation), featureUIConfig.getFeatureTitle())).setPositiveButton(getString(R.string.yes), buttonOffListener).setNegativeButton(getString(R.string.no), buttonOffListener).show();
    }

    private void updateCachePercentSummary() {
        // The fragment removes this preference under the same config flag, so without this return
        // cpListPref would be null.
        if(featureUIConfig.isHideSettingCacheUsage()) {
            return;
        }
        ListPreference cpListPref = (ListPreference)((PreferenceFragmentCompat)this.getSupportFragmentManager().findFragmentById(R.id.simple_data_saver_preference_fragment_id)).findPreference(PreferenceKey.CACHE_PERCENTAGE_NEW.getKey());
        String percentPref = this.moboSharedPrefs.getString(PreferenceKey.CACHE_PERCENTAGE_NEW);
        // 50 stays in place when the stored string is null or not a number, since every exception
        // from the parse is caught and logged.
        int percentInt = 50;

        try {
            percentInt = Integer.parseInt(percentPref);
        } catch (Exception e) {
            this.LOGGER.warn("updateCachePercentSummary - couldn\'t parse " + percentPref + ": " + e);
        }

        cpListPref.setSummary((CharSequence) (percentInt + "%%"));
        // Keeps an int copy under CACHE_PERCENT, so that setting follows the string list value
        // every time the summary is refreshed.
        this.moboSharedPrefs.putInt(PreferenceKey.CACHE_PERCENT, percentInt);
    }

    protected void updateSavings(String savings) {
        // Expects "number unit"; "12.5 MB" splits to "12.5" and "MB". With fewer than two tokens
        // nothing on screen changes.
        String[] split = savings.split(" ");
        if(split.length >= 2) {
            String number = split[0];
            String unit = split[1];
            this.firstIconTextLarge.setText(number);
            this.firstIconTextSmall.setText(String.format(getString(R.string.data_savings_unit_saved), unit));
            // The full string, unit included, is parsed back into a byte count for the equivalents
            // below.
            long savingsBytes = UIHelper.parseByteCount(savings);
            // Saved bytes expressed as a count of e-mails, web pages and videos
            long savingsEmails = savingsBytes / 50000L;
            long savingsImages = savingsBytes / 750000L;
            long savingsMovies = savingsBytes / 7000000L;
            String discussion = "";
            // Each line needs a count above 2: at 7,000,000 bytes, e-mails are 140 and pages 9,
            // but videos are 1, so the video line is left out.
            if(savingsEmails > 2L) {
                discussion = discussion + '\n' + String.format(getString(R.string.data_savings_more_emails), Long.valueOf(savingsEmails));
            }

            if(savingsImages > 2L) {
                discussion = discussion + '\n' + String.format(getString(R.string.data_savings_more_web_pages), Long.valueOf(savingsImages));
            }

            if(savingsMovies > 2L) {
                discussion = discussion + '\n' + String.format(getString(R.string.data_savings_more_videos), Long.valueOf(savingsMovies));
            }

            // If no count passed its threshold, the explanation block and its gray margin are
            // hidden together.
            if(discussion.length() > 0) {
                discussion = getString(R.string.these_savings) + discussion;
                this.savingsTextView.setText(discussion);
                this.savingsLayout.setVisibility(View.VISIBLE);
                this.marginView.setVisibility(View.VISIBLE);
            } else {
                this.savingsLayout.setVisibility(View.GONE);
                this.marginView.setVisibility(View.GONE);
            }
        }

    }

    protected final class MonthlyStatsTask extends UIHelper.StatsRefreshTask {
        public MonthlyStatsTask(Context context, Logger LOGGER, SettingsStore moboSharedPrefs, DataUsageDataSourceFactory dataUsageDataSourceFactory, ObjectStoreManager objectStoreManager, CacheUsageTracker cacheUsageService) {
            super(context, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, null, false, false, cacheUsageService);
        }

        @Override
        protected final void onPostExecute(Object savings) {
            String savingsStr = (String)savings;
            updateSavings(savingsStr);
        }
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

}
