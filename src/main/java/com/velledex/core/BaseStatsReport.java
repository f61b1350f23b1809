package com.velledex.core;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.model.DomainStatistic;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.data.model.ResourceStatistic;
import com.velledex.common.data.model.TrackedStatistic;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.StatisticDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.common.store.datasource.WifiSessionsDataSource;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.settings.ByteFormat;
import com.velledex.settings.CacheStats;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.pair.DirectoryReaderFactory;

import org.slf4j.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stats report's data: per-domain rows of each app (account) from the domain statistics, the
 * accounts' rows and chart series from the daily user statistics, and the figures the screens read
 * through ByteFormat.
 */
public abstract class BaseStatsReport implements ByteFormat {

    private static final long DAY = 24L * 60 * 60 * 1000;

    protected final Logger log = LoggerProvider.INSTANCE.getLogger("StatsReport");
    protected final TransactionalStatisticSource statisticSource;
    protected final DomainStatisticDataSource domainStatisticSource;
    protected final TrackedResourceDataSource trackedResourceSource;
    /** The Wi-Fi sessions as UIHelper hands them (WeeklyCacheStats hands another source). */
    protected final StatisticDataSource sessionSource;
    protected final PreferencesManager preferencesManager;
    protected final AccountManager accountManager;
    protected final SettingsStore settingsStore;
    protected final CacheUsageTracker accountSource;
    /** True when an account's series adds up all rows of its id; false when the name must match too. */
    protected final boolean global;
    /** The device status text of the last buildReport run. */
    protected String statusText;

    protected BaseStatsReport(TransactionalStatisticSource ts1, TransactionalStatisticSource ts2,
            DomainStatisticDataSource da, TrackedResourceDataSource tds, StatisticDataSource ds,
            PreferencesManager pm, AccountManager am, DirectoryReaderFactory df, SettingsStore f,
            CacheUsageTracker ac, boolean global) {
        this.statisticSource = ts1;
        this.domainStatisticSource = da;
        this.trackedResourceSource = tds;
        this.sessionSource = ds;
        this.preferencesManager = pm;
        this.accountManager = am;
        this.settingsStore = f;
        this.accountSource = ac;
        this.global = global;
    }

    /**
     * Adds stat's value to the series of the matching rows, from startIndex on; dates holds one
     * boundary more than the series has points.
     */
    public abstract void accumulateSeries(List<CacheStats> stats, int startIndex, TrackedStatistic stat,
            List<Long> dates, boolean isSameSite);

    /**
     * The given accounts followed by one row per app and domain from the domain statistics. The
     * user statistics, oldest first, fill the accounts of their id and the chart series of all
     * rows, one series point a day.
     */
    protected List<CacheStats> collectStats(List<CacheStats> accounts) {
        List<CacheStats> rows = new ArrayList<CacheStats>(accounts);
        Map<String, CacheStats> domainRows = new LinkedHashMap<String, CacheStats>();
        try {
            domainStatisticSource.open();
            for (DomainStatisticRow row : domainStatisticSource.getRows()) {
                String key = row.source + "\n" + row.domain;
                CacheStats cs = domainRows.get(key);
                if (cs == null) {
                    cs = new CacheStats();
                    cs.setAccountId(row.appUid);
                    cs.setAccountName(row.source);
                    cs.domain = row.domain;
                    domainRows.put(key, cs);
                }
                addDomainRow(cs, row);
            }
        } catch (SQLException e) {
            log.error("Reading the domain statistics", e);
        }
        rows.addAll(domainRows.values());

        List<TrackedStatistic> stats = new ArrayList<TrackedStatistic>();
        try {
            statisticSource.open();
            stats = statisticSource.findAll();
        } catch (SQLException e) {
            log.error("Reading the user statistics", e);
        }
        List<Long> dates = new ArrayList<Long>();
        for (TrackedStatistic stat : stats) {
            if (!dates.contains(stat.getTimestamp())) {
                dates.add(stat.getTimestamp());
            }
        }
        if (!dates.isEmpty()) {
            dates.add(dates.get(dates.size() - 1) + DAY);
        }
        for (TrackedStatistic stat : stats) {
            for (CacheStats account : accounts) {
                if (stat.getAccountId().equals(account.getAccountId())) {
                    account.requestCount += stat.getRequestCount();
                    account.hitCount += stat.getCachedCount();
                    account.missCount += stat.getRequestCount() - stat.getCachedCount();
                    account.totalBytes += stat.getTotalBytes();
                    account.cachedBytes += stat.getCachedBytes();
                    account.bytesRequested += stat.getTotalBytes();
                    account.bytesSaved += stat.getCachedBytes();
                    account.dataUsage += stat.getTotalBytes() - stat.getCachedBytes();
                }
            }
            accumulateSeries(rows, dates.indexOf(stat.getTimestamp()), stat, dates, !global);
        }
        return rows;
    }

    private static void addDomainRow(CacheStats cs, DomainStatisticRow row) {
        long bytes = row.inboundBytes + row.outboundBytes;
        long misses = row.requestCount - row.cachedCount;
        cs.totalBytesIn += row.inboundBytes;
        cs.totalBytesOut += row.outboundBytes;
        cs.totalBytes += bytes;
        cs.cachedBytes += row.cachedBytes;
        cs.compressedBytes += row.compressedBytes;
        cs.requestCount += row.requestCount;
        cs.cachedRequestCount += row.cachedCount;
        cs.hitCount += row.cachedCount;
        cs.missCount += misses;
        cs.bytesRequested += bytes;
        cs.bytesSaved += row.cachedBytes;
        cs.dataUsage += bytes - row.cachedBytes;
        if (row.connectionType == ConnectionType.WIFI) {
            cs.wifiDataUsage += bytes;
            cs.wifiRequests += row.requestCount;
            cs.wifiHits += row.cachedCount;
            cs.wifiMisses += misses;
            cs.wifiCachedBytes += row.cachedBytes;
            cs.wifiCachedRequests += row.cachedCount;
            cs.wifiBytesSaved += row.cachedBytes;
        } else {
            cs.cellularDataUsage += bytes;
            cs.cellularRequests += row.requestCount;
            cs.cellularHits += row.cachedCount;
            cs.cellularMisses += misses;
            cs.cellularCachedBytes += row.cachedBytes;
            cs.cellularCachedRequests += row.cachedCount;
            cs.cellularBytesSaved += row.cachedBytes;
        }
    }

    /** Puts each row in the section of its account name, under its domain. */
    protected TreeMap<String, HashMap<String, CacheStats>> fillSections(
            TreeMap<String, HashMap<String, CacheStats>> sections, Map<String, CacheStats> rows) {
        for (CacheStats cs : rows.values()) {
            String section = String.valueOf(cs.getAccountName());
            HashMap<String, CacheStats> domains = sections.get(section);
            if (domains == null) {
                domains = new HashMap<String, CacheStats>();
                sections.put(section, domains);
            }
            domains.put(cs.getDomain(), cs);
        }
        return sections;
    }

    /** The sections in the order of their map's comparator, which the map keeps by itself. */
    protected TreeMap<String, HashMap<String, CacheStats>> sortSections(
            TreeMap<String, HashMap<String, CacheStats>> sections) {
        TreeMap<String, HashMap<String, CacheStats>> sorted =
                new TreeMap<String, HashMap<String, CacheStats>>(sections.comparator());
        sorted.putAll(sections);
        return sorted;
    }

    /** Adds the domain rows (those with a domain) to the list. */
    protected List<CacheStats> collectDomains(List<CacheStats> list, Map<String, CacheStats> rows) {
        for (CacheStats cs : rows.values()) {
            if (cs.getDomain() != null) {
                list.add(cs);
            }
        }
        return list;
    }

    /** The domains that were served from the cache. */
    protected List<CacheStats> selectDomains(List<CacheStats> domains) {
        List<CacheStats> cached = new ArrayList<CacheStats>();
        for (CacheStats cs : domains) {
            if (cs.getCachedBytes() > 0) {
                cached.add(cs);
            }
        }
        return cached;
    }

    /** Most bytes saved first. */
    protected List<CacheStats> orderDomains(List<CacheStats> domains) {
        Collections.sort(domains, Collections.reverseOrder());
        return domains;
    }

    protected List<Object> toRows(List<CacheStats> domains) {
        return new ArrayList<Object>(domains);
    }

    protected boolean isTopDomain(String domain, List<DomainStatistic> topDomains) {
        if (topDomains != null) {
            for (DomainStatistic top : topDomains) {
                if (top.getDomain().equals(domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected ResourceStatistic findResourceStatistic(String domain, List<ResourceStatistic> statistics) {
        if (statistics != null) {
            for (ResourceStatistic statistic : statistics) {
                if (statistic.getDomain().equals(domain)) {
                    return statistic;
                }
            }
        }
        return null;
    }

    /** The start of the reporting period, or 0 for all time. */
    private static long periodStart(boolean allTime) {
        return allTime ? 0 : daysAgo(MoboConfigInstance.get().getGlobal().getWifiSessionsReportingPeriodDays());
    }

    private static long daysAgo(int days) {
        return System.currentTimeMillis() - days * DAY;
    }

    @Override
    public long formatBytes(boolean allTime) {
        try {
            return statisticSource.sumTotalBytes(periodStart(allTime));
        } catch (SQLException e) {
            log.warn("Reading the protected bytes", e);
            return 0;
        }
    }

    @Override
    public long getAppsProtected(boolean allTime) {
        try {
            return statisticSource.countSources(periodStart(allTime));
        } catch (SQLException e) {
            log.warn("Reading the protected apps", e);
            return 0;
        }
    }

    @Override
    public long getWebsitesProtected(boolean allTime) {
        try {
            return domainStatisticSource.countDomains(periodStart(allTime));
        } catch (SQLException e) {
            log.warn("Reading the protected websites", e);
            return 0;
        }
    }

    /** The domain rows of every app. */
    @Override
    public List<CacheStats> getCacheStats() {
        return collectStats(new ArrayList<CacheStats>());
    }

    /** Every request goes through the safe-web check, so this is the request count. */
    @Override
    public long countSafeWebRequests(int days) {
        return getCountForDays(days);
    }

    /** The requests of the last days. */
    @Override
    public long getCountForDays(int days) {
        long count = 0;
        try {
            for (TrackedStatistic stat : statisticSource.findSince(daysAgo(days))) {
                count += stat.getRequestCount();
            }
        } catch (SQLException e) {
            log.warn("Reading the request count", e);
        }
        return count;
    }

    /**
     * The bytes of the boosted Wi-Fi sessions of the last days out of all their sessions' bytes;
     * null when the report has no Wi-Fi sessions to read.
     */
    @Override
    public BoostInfo getBoostInfo(int days) {
        if (!(sessionSource instanceof WifiSessionsDataSource)) {
            return null;
        }
        long boosted = 0;
        long total = 0;
        try {
            for (WifiSessionRow session : ((WifiSessionsDataSource) sessionSource).getSessionsSince(daysAgo(days))) {
                total += session.bytes;
                boosted += session.boosted ? session.bytes : 0;
            }
        } catch (SQLException e) {
            log.warn("Reading the Wi-Fi sessions", e);
            return null;
        }
        return new BoostInfo(boosted, total);
    }
}
