/*
 * Turns cache statistics into report rows and a device status text. buildReport passes the account
 * list to collectStats, drops entries with no recorded activity, and marks domain rows that are
 * tracked and among the top domains with resource counts from the opened data sources. It then
 * sums per-network figures into a TotalsRow and finally assigns statusText from package, device,
 * preference and config values. accumulateSeries fills charting series, which createSeries builds
 * lazily on each CacheStats entry. The Context given at construction is kept here for the version
 * lookup and the phone status query.
 */
package com.velledex.cacheengine.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velledex.androidproxylib.PhoneInfo;
import com.velledex.androidproxylib.ProxySettings;
import com.velledex.androidproxylib.ProxySettingsV11;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.model.DomainStatistic;
import com.velledex.common.data.model.ResourceStatistic;
import com.velledex.common.data.model.TrackedDomain;
import com.velledex.common.data.model.TrackedStatistic;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.StatisticDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.core.BaseStatsReport;
import com.velledex.settings.CacheStats;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.util.pair.DirectoryReaderFactory;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.achartengine.b.e;

public class StatsReport extends BaseStatsReport {

    /**
     * Kept only in this class, since the super constructor does not take it; buildHeader and the
     * phone status query in buildReport read it.
     */
    private Context context;

    /**
     * Convenience form that delegates with global set to true.
     */
    public StatsReport(TransactionalStatisticSource ts1, TransactionalStatisticSource ts2, DomainStatisticDataSource da,
            TrackedResourceDataSource tds, StatisticDataSource ds, PreferencesManager pm,
            AccountManager am, DirectoryReaderFactory df, SettingsStore f, Context c, CacheUsageTracker ac) {
        this(ts1, ts2, da, tds, ds, pm, am, df, f, c, ac, true);
    }

    public StatsReport(TransactionalStatisticSource ts1, TransactionalStatisticSource ts2, DomainStatisticDataSource da,
            TrackedResourceDataSource tds, StatisticDataSource ds, PreferencesManager pm,
            AccountManager am, DirectoryReaderFactory df, SettingsStore f, Context c, CacheUsageTracker ac,
            boolean global) {
        super(ts1, ts2, da, tds, ds, pm, am, df, f, ac, global);
        context = c;
    }

    /**
     * Starts a series named title and makes size passes of the loop with indices 0 to size - 1 as
     * doubles; a size of zero or below leaves the loop unrun.
     */
    public static e createSeries(String title, int size) {
        e series = new e(title);
        for (int i = 0; i < size; i++) {
            series.a((double) i);
        }
        return series;
    }

    /**
     * Lazily gives each stats entry a series sized dates.size() - 1 and titled with stat's account
     * name, then folds stat's value into entries whose account id matches stat's. For dates of
     * size 5 and startIndex 2, the loop visits indices 2 and 3, combining each read value with
     * stat.getValue().
     */
    @Override
    public final void accumulateSeries(List<CacheStats> stats, int startIndex, TrackedStatistic stat,
            List<Long> dates, boolean isSameSite) {
        for (CacheStats st : stats) {
            e series = (e) st.getSeries();
            if (series == null) {
                series = createSeries(stat.getAccountName(), dates.size() - 1);
                st.setSeries(series);
            }
            // Series are created for every entry before this check, so non-matching entries still
            // end up with an empty series.
            if (st.getAccountId().equals(stat.getAccountId())) {
                // In the same-site case the account name must match as well as the id; otherwise
                // the id match alone is enough.
                if (isSameSite) {
                    if (st.getAccountName().equals(stat.getAccountName())) {
                        for (int i = startIndex; i < dates.size() - 1; i++) {
                            double val = series.b(i);
                            series.a(i, i, val + stat.getValue());
                            series.a(i + 1);
                        }
                    }
                } else {
                    for (int i = startIndex; i < dates.size() - 1; i++) {
                        double val = series.b(i);
                        series.a(i, i, val + stat.getValue());
                        series.a(i + 1);
                    }
                }
            }
        }
    }

    /**
     * Builds the report rows and stores the device status text.
     *
     * @return the report rows: section titles, the totals row and the statistics rows.
     */
    public final List<Object> buildReport() {
        TotalsRow totalsRow = new TotalsRow();
        ReportData reportData = new ReportData();
        List<Object> list = new ArrayList<Object>();
        List<CacheStats> cacheStatsList = new ArrayList<CacheStats>();

        // Section keys compare case-insensitively, so "Alpha" sorts before "beta", and keys that
        // differ only in case count as one entry.
        TreeMap<String, HashMap<String, CacheStats>> accountMap = new TreeMap<String, HashMap<String, CacheStats>>(
                new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.toLowerCase(Locale.US).compareTo(o2.toLowerCase(Locale.US));
                    }
                });

        HashMap<String, CacheStats> resultMap = new HashMap<String, CacheStats>();

        // Any Throwable here, including a missing account or owner, is logged, and no entry is
        // added, so collectStats then receives an empty list.
        if (accountManager != null) {
            try {
                Account account = accountManager.getNonMobolizedAccount();
                CacheStats c = new CacheStats();
                c.setLabelPrefix("(a) ");
                c.setAccountType("NON_MOBOLIZED");
                c.setAccountId(account.getOwner().getId());
                c.setAccountName(account.getOwner().getName());
                cacheStatsList.add(c);
            } catch (Throwable t) {
                log.warn("Error getting non-mobolized account", t);
            }
        }

        // The returned list, not cacheStatsList, is used from here on, both for the domain map and
        // for the totals.
        List<CacheStats> cacheStatsWithDates = collectStats(cacheStatsList);

        // Keyed by domain, so a later entry with the same domain replaces an earlier one.
        for (CacheStats cs : cacheStatsWithDates) {
            resultMap.put(cs.getDomain(), cs);
        }

        // accountMap is replaced by the filled and sorted result; the empty map created above only
        // seeds fillSections.
        accountMap = sortSections(fillSections(accountMap, resultMap));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int accountCount = accountSource.getAccountCount();
        int numAccounts = 0;
        long totalHits = 0;
        long totalSpaceSaved = 0;
        long totalBytesRequested = 0;
        long totalDataUsage = 0;
        long totalBytesSaved = 0;

        StringBuilder sb = new StringBuilder();

        // Sorting in reverse natural order sets the order kept in reportData.accountStats.
        Collections.sort(cacheStatsWithDates, Collections.reverseOrder());
        for (Iterator<CacheStats> i = cacheStatsWithDates.iterator(); i.hasNext();) {
            CacheStats cs = i.next();
            // An entry is dropped only when misses, bytes saved, space saved and bytes requested
            // are all zero, even if its hit count is not, and dropped entries add nothing to the
            // account totals.
            if ((cs.getMissCount() == 0) && (cs.getBytesSaved() == 0) && (cs.getSpaceSaved() == 0)
                    && (cs.getBytesRequested() == 0)) {
                i.remove();
            } else {
                numAccounts++;
                totalBytesRequested += cs.getBytesRequested();
                totalSpaceSaved += cs.getSpaceSaved();
                totalHits += cs.getHitCount();
                totalDataUsage += cs.getDataUsage();
                totalBytesSaved += cs.getBytesSaved();
            }
        }

        List<TrackedDomain> trackedResourceDataSourceStatisticList = null;
        List<ResourceStatistic> resourceStatisticList = null;
        List<DomainStatistic> dataUsageTopDomainList = null;

        // Both sources are opened before any query; the top-domain limit comes from the global
        // config.
        try {
            domainStatisticSource.open();
            trackedResourceSource.open();
            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
            dataUsageTopDomainList = domainStatisticSource
                    .getTopDomains(globalConfig.getDataUsageResourceTrackingTopSiteLimit());
            trackedResourceDataSourceStatisticList = trackedResourceSource.getTrackedDomains();
            resourceStatisticList = trackedResourceSource.getResourceStatistics();
        } catch (SQLException e) {
            log.error("Gathering stats for "
                    + "TrackedResourceDataSource", e);
            trackedResourceDataSourceStatisticList = new ArrayList<TrackedDomain>();
        }

        // Built from resultMap, so it includes the entries removed from cacheStatsWithDates by the
        // loop above.
        List<CacheStats> cachedDomains = orderDomains(selectDomains(collectDomains(new ArrayList<CacheStats>(),
                resultMap)));

        list.add("Cached Domains");
        list.addAll(toRows(cachedDomains));
        list.add("App Statistics");

        long totalRequestCount = 0;
        int totalTransferCount = 0;
        long totalMisses = 0;
        long totalDomainBytesSaved = 0;
        long totalCachedUsage = 0;
        long totalCellularHits = 0;
        long totalWifiHits = 0;
        long totalCellularMisses = 0;
        long totalWifiMisses = 0;
        long totalCellularRequests = 0;
        long totalWifiRequests = 0;
        long totalPrefetchedBytes = 0;
        long totalWifiData = 0;
        long totalCellularData = 0;
        long totalWifiBytesSaved = 0;
        long totalCellularBytesSaved = 0;
        long totalWifiCachedBytes = 0;
        long totalCellularCachedBytes = 0;
        long totalCellularCachedRequests = 0;
        long totalWifiCachedRequests = 0;
        long totalTransferBytes = 0;

        // Each section title is added before its stat rows, so the list alternates title strings
        // and CacheStats objects.
        for (String section : accountMap.keySet()) {
            HashMap<String, CacheStats> stats = accountMap.get(section);
            list.add(section);

            for (String domain : stats.keySet()) {
                CacheStats cacheStat = stats.get(domain);
                // A row is marked tracked only when its domain is both in the tracked list and a
                // top domain; the unique count is set only when a matching ResourceStatistic is
                // found.
                for (TrackedDomain stat : trackedResourceDataSourceStatisticList) {
                    if (isTopDomain(stat.getDomain(), dataUsageTopDomainList) &&
                            stat.getDomain().equals(cacheStat.getDomain())) {
                        cacheStat.markTracked();
                        cacheStat.setTrackedResourceCount(stat.getResourceCount());
                        // Now get the unique resources for the domain.
                        ResourceStatistic resStat = findResourceStatistic(stat.getDomain(), resourceStatisticList);
                        if (resStat != null) {
                            cacheStat.setUniqueResourceCount(resStat.getUniqueResourceCount());
                        }
                    }
                }

                list.add(cacheStat);
                // Cached usage is the cellular plus wifi cached bytes of each row, summed over
                // every section.
                totalCachedUsage += (cacheStat.getCellularCachedBytes() + cacheStat.getWifiCachedBytes());
                totalWifiCachedBytes += cacheStat.getWifiCachedBytes();
                totalCellularCachedBytes += cacheStat.getCellularCachedBytes();
                totalMisses += cacheStat.getMissCount();
                totalDomainBytesSaved += cacheStat.getBytesSaved();
                totalRequestCount += cacheStat.getRequestCount();
                totalPrefetchedBytes += cacheStat.getPrefetchedBytes();
                totalCellularData += cacheStat.getCellularDataUsage();
                totalWifiData += cacheStat.getWifiDataUsage();
                totalCellularBytesSaved += cacheStat.getCellularBytesSaved();
                totalWifiBytesSaved += cacheStat.getWifiBytesSaved();
                totalCellularRequests += cacheStat.getCellularRequests();
                totalWifiRequests += cacheStat.getWifiRequests();
                totalWifiHits += cacheStat.getWifiHits();
                totalCellularHits += cacheStat.getCellularHits();
                totalCellularMisses += cacheStat.getCellularMisses();
                totalWifiMisses += cacheStat.getWifiMisses();
                totalCellularCachedRequests += cacheStat.getCellularCachedRequests();
                totalWifiCachedRequests += cacheStat.getWifiCachedRequests();
                totalTransferCount += cacheStat.getTransferCount();
                totalTransferBytes += cacheStat.getTransferBytes();
            }
        }

        totalsRow.missCount = totalMisses;
        totalsRow.bytesSaved = totalDomainBytesSaved;
        totalsRow.requestCount = totalRequestCount;
        totalsRow.accountDataUsage = totalDataUsage;
        totalsRow.accountBytesSaved = totalBytesSaved;
        totalsRow.accountBytesRequested = totalBytesRequested;
        totalsRow.accountSpaceSaved = totalSpaceSaved;
        totalsRow.cellularHits = totalCellularHits;
        totalsRow.wifiHits = totalWifiHits;
        totalsRow.cellularMisses = totalCellularMisses;
        totalsRow.wifiMisses = totalWifiMisses;
        totalsRow.cellularRequests = totalCellularRequests;

        totalsRow.wifiRequests = totalWifiRequests;
        // Prefetched bytes are taken out of cached usage; for example, 300 cellular plus 700 wifi
        // cached bytes with 250 prefetched gives 750.
        totalsRow.cachedBytesExcludingPrefetch = totalCachedUsage - totalPrefetchedBytes;
        totalsRow.prefetchedBytes = totalPrefetchedBytes;
        totalsRow.wifiDataUsage = totalWifiData;
        totalsRow.cellularDataUsage = totalCellularData;
        totalsRow.wifiBytesSaved = totalWifiBytesSaved;
        totalsRow.cellularBytesSaved = totalCellularBytesSaved;
        totalsRow.requestCount = totalRequestCount;

        // accountCount is the source's full count, while activeAccountCount counts only entries
        // that survived the zero filter.
        totalsRow.accountCount = accountCount;
        totalsRow.activeAccountCount = numAccounts;
        totalsRow.accountHitCount = totalHits;
        totalsRow.wifiCachedBytes = totalWifiCachedBytes;
        totalsRow.cellularCachedBytes = totalCellularCachedBytes;

        totalsRow.cellularCachedRequests = totalCellularCachedRequests;
        totalsRow.wifiCachedRequests = totalWifiCachedRequests;
        totalsRow.transferCount = totalTransferCount;
        totalsRow.transferBytes = totalTransferBytes;

        reportData.sections = accountMap;
        reportData.accountStats = cacheStatsWithDates;

        // Inserted at the front after everything else, so the final order is "Totals", the totals
        // row, "Cached Domains", the domain rows, "App Statistics", and then each section.
        list.add(0, "Totals");
        list.add(1, totalsRow);

        reportData.totals = totalsRow;

        sb.setLength(0);
        sb.append(buildHeader(sdf));
        sb.append("Android version: " + Build.VERSION.RELEASE + "\n");
        // A missing property is concatenated as the text "null".
        String model_name = System.getProperty("model_name");
        sb.append("Model name: " + model_name + "\n");
        // Without a PreferencesManager, the AOID prints as 0 and both GUID lines print the
        // placeholder message.
        long aoid = preferencesManager != null ? preferencesManager.getActualPreferences().getAoid() : 0;
        sb.append("AOID: " + aoid + "\n");
        String agentGuid = preferencesManager != null ? preferencesManager.getActualPreferences().getAgentGuid()
                : "PreferencesManager not initialized.";
        sb.append("Agent GUID: " + agentGuid + "\n");
        String ownerGuid = preferencesManager != null ? preferencesManager.getActualPreferences().getOwnerGuid()
                : "PreferencesManager not initialized.";
        sb.append("Owner GUID: " + ownerGuid + "\n\n");
        StringBuilder stringBuilder = new StringBuilder();

        PhoneInfo phoneStatus = new PhoneInfo();
        // Below API level 11 (HONEYCOMB), the base ProxySettings is used; from 11 on,
        // ProxySettingsV11.
        ProxySettings proxySettings = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                new ProxySettings() :
                new ProxySettingsV11();

        String pStatus = stringBuilder.append(CacheUtilities.getPhoneStatus(context, phoneStatus,
                proxySettings)).toString();
        sb.append(pStatus);

        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        int port = globalConfig.getManagementConsolePort();
        int sslport;
        // With SSL on, the SSL port is shown; otherwise the plain console port is shown in its
        // place.
        if (globalConfig.getUseSSL()) {
            sslport = globalConfig.getManagementConsoleSSLPort();
        } else {
            sslport = port;
        }

        sb.append("\n\nMMC url: " + settingsStore.getValue(PreferenceKey.MMC_ADDRESS) + ":" + sslport);

        long lastPost;
        // Placeholder shown when there is no PreferencesManager; otherwise the stored post time is
        // formatted with the same pattern as the header.
        String lastPostStr = "1/1/1 00:00:00";
        if (preferencesManager != null) {
            lastPost = preferencesManager.getActualPreferences().getLastPostTime();
            lastPostStr = sdf.format(new Date(lastPost));
        }
        sb.append("\nLast Post to MMC: " + lastPostStr);
        // The wifi interval is divided by 1000 before being labelled as seconds, so 60000 prints
        // as 60, while the cellular value is printed as it is.
        sb.append("\nMMC Post Interval Wifi: " + globalConfig
                .getManagementConsoleRequestInterval() / 1000
                + " seconds\n"
                + "Post MMC over Wifi only? " + globalConfig
                .isPostStatsToMmcOverWifiOnly()
                + "\nMMC Post Interval Cellular: " + globalConfig
                .getMmcMinIntervalCellular()
                + " seconds");

        // statusText is assigned only at the end, so an exception earlier in the method leaves its
        // previous value in place.
        statusText = sb.toString();
        return list;
    }

    /**
     * The first status line is "v", the package versionName, three spaces, then the current time
     * in the caller's format.
     */
    private String buildHeader(SimpleDateFormat sdf) {
        StringBuilder sb = new StringBuilder();
        String version = "unknown";
        try {
            // Flags of 0 request no extra package data; only versionName is read.
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // If the package is not found, the version stays "unknown" and the header is still
            // built.
            log.error("Getting the CacheFront version", nnfe);
        }
        sb.append("v").append(version).append("   ").append(sdf.format(
                new Date(System.currentTimeMillis())))
                .append("\n");
        return sb.toString();
    }
}
