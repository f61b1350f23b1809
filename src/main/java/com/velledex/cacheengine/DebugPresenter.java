package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cacheengine.report.StatsReport;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.StatisticDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.settings.ByteFormat;
import com.velledex.settings.CacheStats;
import com.velledex.settings.SettingsStore;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * The debug screen's stats: the report rows for its list, the device status text as the summary,
 * and the same report as plain text lines for the text view and the cfStats.txt export.
 */
public class DebugPresenter extends StatsReport {

    /** The status text of the last getCacheRows run; null before the first. */
    public String summary;

    public DebugPresenter(TransactionalStatisticSource ts1, TransactionalStatisticSource ts2, DomainStatisticDataSource da,
            TrackedResourceDataSource tds, StatisticDataSource ds, PreferencesManager pm,
            AccountManager am, DirectoryReaderFactory df, SettingsStore f, Context c, CacheUsageTracker ac) {
        super(ts1, ts2, da, tds, ds, pm, am, df, f, c, ac);
    }

    public List<Object> getCacheRows() {
        List<Object> rows = buildReport();
        summary = statusText;
        return rows;
    }

    public List<String> buildStats(Context context, ProxyServer proxyServer, Logger logger) {
        List<String> lines = new ArrayList<String>();
        List<Object> rows;
        try {
            rows = getCacheRows();
        } catch (RuntimeException e) {
            logger.error("Building the debug stats", e);
            return lines;
        }
        for (String line : summary.split("\n")) {
            lines.add(line);
        }
        lines.add("Limited mode: " + proxyServer.isLimitedMode());
        for (Object row : rows) {
            if (row instanceof String) {
                lines.add("== " + row + " ==");
            } else if (row instanceof CacheStats) {
                CacheStats stats = (CacheStats) row;
                String name = stats.getDomain() != null ? stats.getDomainName() : stats.getAccountName();
                lines.add(name + ": " + ByteFormat.formatBytes(stats.getTotalBytes()) + " total, "
                        + ByteFormat.formatBytes(stats.getCachedBytes()) + " from cache, "
                        + stats.getRequestCount() + " requests");
            }
        }
        return lines;
    }
}
