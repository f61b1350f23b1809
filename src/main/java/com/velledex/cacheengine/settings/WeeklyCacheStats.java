/*
 * Supplies a four-entry weekly statistics period to StatsPeriodBase by providing its period name,
 * its entry count and a background task that fills the shared fields. That task builds a
 * StatsReport from five data sources, the preferences and account managers, a new session, and the
 * base class's settings, report context and cache service. It stores the report, loads the values
 * from it and makes four month/day labels. It then asks the base class to display the stats once
 * that class reports it is ready.
 */
package com.velledex.cacheengine.settings;

import android.content.Context;
import android.os.AsyncTask;

import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cacheengine.StatsSession;
import com.velledex.cacheengine.report.StatsReport;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.ResponseHashDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.common.util.CookieDomainUtil;

import java.util.Calendar;

/**
 * The Class WeeklyCacheStats.
 */
public final class WeeklyCacheStats extends StatsPeriodBase {
    @Override
    protected final AsyncTask<Context, Void, Void> createTask() {
        return new WeeklyCacheStats.StatsLoadTask();
    }

    @Override
    protected final String getPeriodName() {
        return new String("per week");
    }

    @Override
    protected final int getEntryCount() {
        // Must match the four labels and the four offsets built in collectStats.
        return 4;
    }

    /**
     * Does the loading off the UI thread in doInBackground; onPostExecute then runs on the UI
     * thread, so displayStats is called there and only when isReady allows it.
     */
    public final class StatsLoadTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected final Void doInBackground(Context... contexts) {
            return collectStats();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (WeeklyCacheStats.this.isReady()) {
                WeeklyCacheStats.this.displayStats();
            }
        }

        /**
         * Writes statsSource, values and labels on the enclosing instance, in that order, because
         * values are loaded from the report just created; the result is always null.
         */
        private Void collectStats() {
            TransactionalStatisticSource connectionStats = WeeklyCacheStats.this.dataSources.getUserStatisticDataSource();
            TransactionalStatisticSource secondaryStats = WeeklyCacheStats.this.dataSources.getMonthlyStatisticDataSource();
            DomainStatisticDataSource domainStats = WeeklyCacheStats.this.dataSources.getDomainStatisticDataSource();
            TrackedResourceDataSource resourceStats = WeeklyCacheStats.this.dataSources.getTrackedResourceDataSource();
            ResponseHashDataSource responseStats = WeeklyCacheStats.this.dataSources.getResponseHashDataSource();
            StatsSession session = new StatsSession();

            PreferencesManager preferences = null;
            AccountManager accounts = null;
            // If either manager throws a runtime exception, the report is built with null for
            // whichever manager was not yet obtained.
            try {
                preferences = WeeklyCacheStats.this.storeManager.getPreferencesManager();
                accounts = WeeklyCacheStats.this.storeManager.getAccountManager();
            } catch (RuntimeException e) {
                // Continue without the managers
            }
            WeeklyCacheStats.this.statsSource = new StatsReport(connectionStats, secondaryStats, domainStats, resourceStats, responseStats, preferences, accounts, session, WeeklyCacheStats.this.settings, WeeklyCacheStats.this.reportContext, WeeklyCacheStats.this.cacheService);

            WeeklyCacheStats.this.values = WeeklyCacheStats.this.loadValues(WeeklyCacheStats.this.statsSource);
            WeeklyCacheStats.this.labels = new String[4];
            Calendar currentDate = Calendar.getInstance();
            // Offsets -3 through 0 fill labels[0] through labels[3], so the entry for offset 0
            // comes last.
            for (int index = -3; index <= 0; index++) {
                currentDate.setTimeInMillis(CookieDomainUtil.relativeTime(null, null,
                        Integer.valueOf(index), Integer.valueOf(0),
                        Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0)));
                // Calendar months are zero-based, hence the + 1; a date in March with day 7 gives
                // the label "3/7".
                int month = currentDate.get(Calendar.MONTH) + 1;
                int day = currentDate.get(Calendar.DAY_OF_MONTH);
                WeeklyCacheStats.this.labels[index + 3] = month + "/" + day;
            }
            return null;
        }
    }
}
