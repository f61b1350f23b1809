/*
 * Collects usage and protection statistics for display and builds two settings dialogs.
 * StatsRefreshTask.doInBackground is the writer: it builds a StatsReport through createStatsSource
 * and then fills the static last-period fields from that report, from WifiSessionCalculator and
 * from the blocked-sites query. It fills the all-time fields only when its allTime flag is set.
 * The static getters and expandPlaceholders are the readers, and until a refresh completes they
 * return the initial defaults. Byte counts become text with decimal units through formatByteCount,
 * and parseByteCount turns that text back into a number.
 */
package com.velledex.cacheengine;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cacheengine.report.StatsReport;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.store.data.SiteStatisticsQuery;
import com.velledex.common.store.data.SiteStatisticsSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.common.store.datasource.WifiSessionsDataSource;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.util.text.StringUtils;
import com.velledex.resources.R;
import com.velledex.settings.ByteFormat;
import com.velledex.settings.CacheStats;
import com.velledex.settings.CounterSet;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.util.OverlayNotifier;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class UIHelper
{

    /**
     * Tokens replaced by replaceAppName; createDialog substitutes the same token with its own
     * literal instead of reading this array.
     */
    private static final String[] appNamePlaceholders = new String[]{"%%APPNAME%%"};
    /**
     * Last-period values cover the number of days set by the global Wi-Fi sessions reporting
     * period in the configuration, and every refresh rewrites them.
     */
    protected static String protectedWifiSessionsLastPeriod = "0";
    protected static String unProtectedWifiSessionsLastPeriod = "0";
    protected static String totalWifiSessionsLastPeriod = "0";
    protected static String wifiBytesProtectedLastPeriod = "0";
    /**
     * Counts are kept as long, so expandPlaceholders prints them as plain numbers unless the field
     * name contains Bytes or bytes.
     */
    protected static long websitesProtectedLastPeriod = 0;
    protected static long appsProtectedLastPeriod = 0;
    protected static String totalWifiSessionsBoostedLastPeriod = "0";

    /**
     * Raw byte counts from the boost info; expandPlaceholders passes this field and
     * totalBytesLastPeriod through formatByteCount because their names contain Bytes.
     */
    protected static long boostedBytesLastPeriod = 0;
    protected static long totalBytesLastPeriod = 0;
    /**
     * Keeps its previous value when a refresh finds no boost info or a total of zero bytes.
     */
    protected static int boostedPerformanceIncrease = 0;

    /**
     * All-time values change only when a StatsRefreshTask runs with allTime set; otherwise they
     * stay at "0".
     */
    protected static String protectedWifiSessionsAllTime = "0";
    protected static String unProtectedWifiSessionsAllTime = "0";
    protected static String totalWifiSessionsAllTime = "0";
    protected static String wifiBytesProtectedAllTime = "0";
    protected static long websitesProtectedAllTime = 0;
    protected static long appsProtectedAllTime = 0;
    protected static String totalWifiSessionsBoostedAllTime = "0";


    /**
     * Empty until the first refresh. After that, monthlyDataSavings is set on every refresh, while
     * maliciousSitesBlocked is set only when a blocked-sites source was given.
     */
    protected static String monthlyDataSavings = "";
    protected static String maliciousSitesBlocked = "";
    protected static String safeWebRequestsScanned = "0";

    public static String getMonthlyDataSavings()
    {
        return monthlyDataSavings;
    }

    public static String getMaliciousSitesBlocked()
    {
        return maliciousSitesBlocked;
    }

    public static String getSafeWebRequestsScanned()
    {
        return safeWebRequestsScanned;
    }

    /**
     * Asks the report for its protected byte count, for the whole history or the last period as
     * allTime selects, and renders it with formatByteCount, so zero or a negative count gives "0
     * MB".
     */
    public static String formatProtectedBytes(ByteFormat byteFormat, boolean allTime)
    {
        long protectedBytes = byteFormat.formatBytes(allTime);
        return formatByteCount(protectedBytes);
    }

    /**
     * Builds the StatsReport that StatsRefreshTask reads from, using five data sources from the
     * factory and a new StatsSession on each call.
     */
    public static ByteFormat createStatsSource(Context context, SettingsStore settings, DataUsageDataSourceFactory dataUsageDataSourceFactory, ObjectStoreManager manager, CacheUsageTracker cacheService)
    {
        TransactionalStatisticSource dataSource = dataUsageDataSourceFactory.getUserStatisticDataSource();
        TransactionalStatisticSource sessionSource = dataUsageDataSourceFactory.getMonthlyStatisticDataSource();
        DomainStatisticDataSource domainSource = dataUsageDataSourceFactory.getDomainStatisticDataSource();
        TrackedResourceDataSource trackedResourceSource = dataUsageDataSourceFactory.getTrackedResourceDataSource();
        WifiSessionsDataSource wifiSessionDataSource = dataUsageDataSourceFactory.getWifiSessionSource();
        StatsSession statSession = new StatsSession();

        AccountManager accountManager = null;
        PreferencesManager preferencesManager;
        // If getAccountManager succeeds and getPreferencesManager then throws, the report receives
        // the account manager with a null preferences manager; if the first call throws, both are
        // null.
        try
        {
            accountManager = manager.getAccountManager();
            preferencesManager = manager.getPreferencesManager();
        } catch (IllegalStateException e)
        {
            // the managers may not be available yet
            preferencesManager = null;
        }

        return new StatsReport(dataSource, sessionSource, domainSource, trackedResourceSource, wifiSessionDataSource, preferencesManager, accountManager, statSession, settings, context, cacheService);
    }


    public static long getAppsProtected(ByteFormat statsReport, boolean allTime)
    {
        return statsReport.getAppsProtected(allTime);
    }

    public static long getWebsitesProtected(ByteFormat statsReport, boolean allTime)
    {
        return statsReport.getWebsitesProtected(allTime);
    }

    /**
     * Returns the string cached by the last refresh without querying anything; the all-time
     * variant stays "0" unless a refresh ran with allTime set.
     */
    public static String getProtectedWifiSessions(boolean allTime)
    {
        return allTime ? protectedWifiSessionsAllTime : protectedWifiSessionsLastPeriod;
    }

    public static String getTotalWifiSessionsBoostedLastPeriod()
    {
        return totalWifiSessionsBoostedLastPeriod;
    }

    public static String getWifiBytesProtected(boolean allTime)
    {
        return allTime ? wifiBytesProtectedAllTime : wifiBytesProtectedLastPeriod;
    }

    public static long getWebsitesProtectedCount(boolean allTime)
    {
        return allTime ? websitesProtectedAllTime : websitesProtectedLastPeriod;
    }

    public static long getAppsProtectedCount(boolean allTime)
    {
        return allTime ? appsProtectedAllTime : appsProtectedLastPeriod;
    }

    /**
     * Sums bytes saved over cache stats that have positive savings and a non-empty host, and
     * ignores all other entries. For example, hosts saving 600 and 900 bytes give 1500, shown as
     * "1.50 KB". An empty list gives "0 MB".
     */
    public static String formatDataSavings(ByteFormat statsReport)
    {
        long savings = 0;
        List<CacheStats> cacheStats = statsReport.getCacheStats();

        List<CacheStats> validCacheStats = new ArrayList<CacheStats>();
        for (CacheStats stat : cacheStats)
        {
            if (stat.getBytesSaved() > 0 && !stat.getHost().equalsIgnoreCase(""))
            {
                validCacheStats.add(stat);
            }
        }
        if (validCacheStats.size() > 0)
        {
            for (CacheStats stat : validCacheStats)
            {
                savings += stat.getBytesSaved();
            }
        }
        return formatByteCount(savings);
    }

    //converts "444 KB" to 444,000 etc.
    public static long parseByteCount(String bytesStr)
    {
        // Expects a number, one space and a unit, the shape formatByteCount writes. Fewer than two
        // tokens, an unparsable number or an unknown unit all give 0. For example, "1.50 MB"
        // becomes 1.5 × 1,000,000 = 1500000.
        String[] tokens = bytesStr.split(" ");
        if (tokens.length < 2)
            return 0;
        double bytes = 0;
        try
        {
            bytes = Double.parseDouble(tokens[0]);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
        long retVal = 0;
        // Units are decimal rather than 1024-based and are matched case-sensitively, so "kb" falls
        // through and yields 0.
        switch (tokens[1])
        {
            case "GB":
                // The int product 1000 * 1000 * 1000 fits in an int. The double result is
                // truncated toward zero, so "2.5 GB" becomes 2500000000 and "1.2345 KB" becomes
                // 1234.
                retVal = (long) (bytes * (1000 * 1000 * 1000));
                break;
            case "MB":
                retVal = (long) (bytes * (1000 * 1000));
                break;
            case "KB":
                retVal = (long) (bytes * 1000);
                break;
            case "Bytes":
                retVal = (long) bytes;
                break;
        }
        return retVal;
    }


    /**
     * Uses decimal thresholds and two decimals in the default locale's format: 999 gives "999
     * Bytes", 1000 gives "1.00 KB", 1500000 gives "1.50 MB" and 2500000000 gives "2.50 GB". Zero
     * or negative input gives "0 MB".
     */
    private static String formatByteCount(long bytes)
    {
        String retVal;

        if (bytes > 0)
        {
            if (bytes < 1000)
            {
                retVal = bytes + " Bytes";
            }
            else if (bytes < 1000 * 1000)
            {
                retVal = String.format("%.2f", ((double) bytes) / 1000) + " KB";
            }
            else if (bytes < 1000 * 1000 * 1000)
            {
                retVal = String.format("%.2f", ((double) bytes) / (1000 * 1000)) + " MB";
            }
            else
            {
                retVal = String.format("%.2f", ((double) bytes) / (1000 * 1000 * 1000)) + " GB";
            }
        }
        else
        {
            retVal = "0 MB";
        }

        return retVal;
    }

    /**
     * A null days selects the all-time fields and any other value the last-period fields; days is
     * passed on to WifiSessionCalculator. The counters map as protected = first, unprotected =
     * second, total = first + second and boosted = third + fourth, so counters 3, 2, 1, 4 store
     * "3", "2", "5" and "5".
     */
    public static void updateWifiSessionStats(DataUsageDataSourceFactory dataUsageDataSourceFactory, Integer days, Logger logger)
    {
        CounterSet counters = WifiSessionCalculator.calculate(dataUsageDataSourceFactory, days, logger);

        if (days != null)
        {
            protectedWifiSessionsLastPeriod = String.valueOf(counters.getFirstCounter());
            unProtectedWifiSessionsLastPeriod = String.valueOf(counters.getSecondCounter());
            totalWifiSessionsLastPeriod = String.valueOf(counters.getFirstCounter() + counters.getSecondCounter());
            totalWifiSessionsBoostedLastPeriod = String.valueOf(counters.getThirdCounter() + counters.getFourthCounter());
        }
        else
        {
            protectedWifiSessionsAllTime = String.valueOf(counters.getFirstCounter());
            unProtectedWifiSessionsAllTime = String.valueOf(counters.getSecondCounter());
            totalWifiSessionsAllTime = String.valueOf(counters.getFirstCounter() + counters.getSecondCounter());
            totalWifiSessionsBoostedAllTime = String.valueOf(counters.getThirdCounter() + counters.getFourthCounter());
        }
    }

    /**
     * Opens the blocked-sites query and counts entries between the current time and a start time
     * that CookieDomainUtil.relativeTime derives with -days as an offset. An SQLException is
     * logged as a warning, and the method then returns 0.
     */
    public static long countSitesBlocked(SiteStatisticsSource siteStatisticsSource, int days, Logger logger)
    {
        try
        {
            SiteStatisticsQuery siteStatQuery = siteStatisticsSource.getQuery();
            siteStatQuery.open();
            return siteStatQuery.countMatching(CookieDomainUtil.relativeTime(null, null, null, -days, 0, 0, 0, 0), System.currentTimeMillis());
        }
        catch (SQLException e)
        {
            logger.warn("Error getting sites blocked", e);
        }
        return 0;
    }

    public static boolean hasValue(String value)
    {
        return OverlayNotifier.isNotWifi(value);
    }

    public static long getBoostedPerformanceIncrease()
    {
        return boostedPerformanceIncrease;
    }

    public static String getBoostedBytesFormatted()
    {
        return formatByteCount(boostedBytesLastPeriod);
    }

    /**
     * Uses the application name as the title and a next button that opens the system battery
     * optimisation settings, then shows the dialog before returning it.
     */
    public static AlertDialog createBatterySaverDialog(final Context context)
    {
        String applicationName = CacheUtilities.getApplicationName(context);
        AlertDialog dialog = createDialog(context,
                R.style.myDialog,
                R.layout.add_security_dialog_title,
                R.id.add_security_dialog_title_text,
                applicationName,
                R.layout.battery_saver_disabled_dialog,
                R.id.dialog_description,
                R.string.battery_saver_reenable_detailed,
                R.id.dialog_next_button,
                new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                R.id.dialog_cancel_button);
        dialog.show();
        return dialog;
    }

    /**
     * The next button launches an explicit component, the data usage summary activity in the
     * com.android.settings package, by class name rather than by action.
     */
    public static AlertDialog createDataUsageDialog(final Context context)
    {
        AlertDialog dialog = createDialog(context,
                R.style.myDialog,
                R.layout.add_security_dialog_title,
                R.id.add_security_dialog_title_text,
                context.getResources().getString(R.string.data_blocked_title),
                R.layout.battery_saver_disabled_dialog,
                R.id.dialog_description,
                R.string.data_blocked_detailed,
                R.id.dialog_next_button,
                new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity")),
                R.id.dialog_cancel_button);
        dialog.show();
        return dialog;
    }

    /**
     * Replaces every occurrence of each token in appNamePlaceholders with the application name,
     * looking the name up again for each token.
     */
    public static String replaceAppName(Context context, String text)
    {
        for (String s : appNamePlaceholders)
        {
            text = text.replace(s, CacheUtilities.getApplicationName(context));
        }
        return text;
    }

    /**
     * Inflates the title and content layouts with no parent and fills the title text. The
     * description has %%APPNAME%% swapped for the application name and is then parsed as HTML.
     * Both buttons are looked up in the content view. The dialog is cancelable and is returned
     * without being shown, so callers must call show() themselves.
     */
    private static AlertDialog createDialog(final Context context,
                                     int style,
                                     int titleLayout,
                                     int titleDescriptionId,
                                     String titleDescriptionText,
                                     int contentViewLayout,
                                     int descriptionId,
                                     int descriptionStringId,
                                     int nextButtonId,
                                     final Intent intent,
                                     int cancelButtonId)
    {

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogTitle = inflater.inflate(titleLayout, null);
        TextView titleDescriptionView = (TextView) dialogTitle.findViewById(titleDescriptionId);
        titleDescriptionView.setText(titleDescriptionText);
        View dialogContentView = inflater.inflate(contentViewLayout, null);

        TextView descriptionView = (TextView) dialogContentView.findViewById(descriptionId);
        descriptionView.setText(Html.fromHtml(context.getResources().getString(descriptionStringId).replace("%%APPNAME%%", CacheUtilities.getApplicationName(context))));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, style));
        final AlertDialog dialog = dialogBuilder.setCustomTitle(dialogTitle)
                .setView(dialogContentView)
                .setCancelable(true).create();

        // Starts the given intent from the caller's context and then dismisses; dialog is final so
        // this anonymous listener can capture it.
        dialogContentView.findViewById(nextButtonId).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        dialogContentView.findViewById(cancelButtonId).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    // replaces each %%fieldName%% with the value of the static field of that name
    public static String expandPlaceholders(String str)
    {
        if (StringUtils.isEmpty(str))
        {
            return "";
        }

        // Placeholder names are the declared static field names, so renaming a field changes which
        // placeholder it fills. Long fields whose names contain Bytes or bytes go through
        // formatByteCount, so %%boostedBytesLastPeriod%% holding 1500 becomes "1.50 KB". Other
        // fields go through String.valueOf, so %%appsProtectedLastPeriod%% holding 7 becomes "7".
        for (Field field : UIHelper.class.getDeclaredFields())
        {
            if (str.contains("%%" + field.getName() + "%%"))
            {
                Object val;
                try
                {
                    // setAccessible lets the private appNamePlaceholders field be read too; an
                    // IllegalAccessException is rethrown as IllegalStateException that keeps only
                    // its message.
                    field.setAccessible(true);
                    val = field.get(null);
                    if (val instanceof Long)
                    {
                        if (field.getName().contains("Bytes") || field.getName().contains("bytes"))
                        {
                            val = formatByteCount(field.getLong(null));
                        }
                    }
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e.getMessage());
                }
                str = str.replace("%%" + field.getName() + "%%", String.valueOf(val));
            }
        }

        return str;
    }

    /**
     * Uses the last-period protected count when LICENSE_ACTIVE is true and the last-period
     * unprotected count otherwise, giving for example "4 Wi-Fi sessions protected" or "2
     * unprotected Wi-Fi sessions".
     */
    public static String getWifiSessionSummary(SettingsStore settingsStore)
    {
        if (settingsStore.getBoolean(PreferenceKey.LICENSE_ACTIVE))
        {
            return getProtectedWifiSessions(false) + " Wi-Fi sessions protected";
        }
        else
        {
            return unProtectedWifiSessionsLastPeriod + " unprotected Wi-Fi sessions";
        }
    }

    /**
     * Background refresh that recomputes the static statistics. Build it with the data sources and
     * flags, then start it through AsyncTask's execute so that doInBackground runs off the main
     * thread. Its result is the monthlyDataSavings string.
     */
    public static class StatsRefreshTask extends AsyncTask
    {
        private final SettingsStore account;
        private final DataUsageDataSourceFactory helper;
        private final ObjectStoreManager objectStoreManager;
        private final SiteStatisticsSource blockedSitesSource;
        private final Context context;
        /**
         * When false, safeWebRequestsScanned keeps its previous value.
         */
        private boolean includeSafeWebRequests;
        private final Logger logger;
        /**
         * When true, the refresh also rewrites the all-time session, byte, app and website fields.
         */
        private boolean allTime;
        private final CacheUsageTracker cacheService;

        protected StatsRefreshTask(Context context, Logger logger, SettingsStore account, DataUsageDataSourceFactory helper, ObjectStoreManager objectStoreManager,
                                   SiteStatisticsSource blockedSitesSource, boolean includeSafeWebRequests, boolean allTime, CacheUsageTracker cacheService)
        {
            this.context = context;
            this.logger = logger;
            this.account = account;
            this.helper = helper;
            this.objectStoreManager = objectStoreManager;
            this.blockedSitesSource = blockedSitesSource;
            this.includeSafeWebRequests = includeSafeWebRequests;
            this.allTime = allTime;
            this.cacheService = cacheService;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Every later read in this run uses this one report, so all values in a refresh come
            // from the same StatsReport.
            ByteFormat statsReport = createStatsSource(context, account, helper, objectStoreManager, cacheService);
            monthlyDataSavings = formatDataSavings(statsReport);
            // One reporting period from the global configuration governs the last-period sessions,
            // blocked sites, safe web requests and boost info.
            int reportingPeriodDays = MoboConfigInstance.get().getGlobal().getWifiSessionsReportingPeriodDays();
            updateWifiSessionStats(helper, reportingPeriodDays, logger);
            if (allTime)
            {
                updateWifiSessionStats(helper, null, logger);
            }
            wifiBytesProtectedLastPeriod = UIHelper.formatProtectedBytes(statsReport, false);
            appsProtectedLastPeriod = UIHelper.getAppsProtected(statsReport, false);
            websitesProtectedLastPeriod = UIHelper.getWebsitesProtected(statsReport, false);
            if (allTime)
            {
                wifiBytesProtectedAllTime = UIHelper.formatProtectedBytes(statsReport, true);
                appsProtectedAllTime = UIHelper.getAppsProtected(statsReport, true);
                websitesProtectedAllTime = UIHelper.getWebsitesProtected(statsReport, true);
            }

            // Without a blocked-sites source, maliciousSitesBlocked keeps its earlier value, which
            // is empty before any refresh.
            if (blockedSitesSource != null)
            {
                maliciousSitesBlocked = String.valueOf(UIHelper.countSitesBlocked(blockedSitesSource, reportingPeriodDays, logger));
            }

            if (includeSafeWebRequests)
            {
                safeWebRequestsScanned = String.valueOf(statsReport.countSafeWebRequests(reportingPeriodDays));
            }

            // Null boost info leaves all three boost fields unchanged and only logs a warning.
            ByteFormat.BoostInfo wifiBoostedBytesInfo = statsReport.getBoostInfo(reportingPeriodDays);

            if (wifiBoostedBytesInfo != null)
            {
                boostedBytesLastPeriod = wifiBoostedBytesInfo.getBoostedBytes();
                totalBytesLastPeriod = wifiBoostedBytesInfo.getTotalBytes();
                logger.warn("DTSTAT: Boosted bytes: {} totalBytesLastPeriod: {}", boostedBytesLastPeriod, totalBytesLastPeriod);
                // A zero total leaves boostedPerformanceIncrease at its previous value, although
                // the two byte fields above have already been updated.
                if (totalBytesLastPeriod != 0)
                {
                    boostedPerformanceIncrease = wifiBoostedBytesInfo.getPerformanceIncrease();
                    logger.warn("DTSTAT: PerformanceIncrease: {}", boostedPerformanceIncrease);
                }
                else
                {
                    logger.warn("Total bytes not available");
                }
            }
            else
            {
                logger.warn("wifiBoostedBytesInfo is null, not updating wi-fi boosted bytes info");
            }

            return monthlyDataSavings;
        }
    }
}
