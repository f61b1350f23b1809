/*
 * Folds the per-key usage samples held in an intermediate store into persistent statistic tables,
 * once a day on a schedule and once more on stop. A run calls, in order, request aggregation (user
 * and domain rows plus per-connection byte totals), resource aggregation, open-connection
 * aggregation, a server quota flush and rate-limited post-processing that refreshes top sites and
 * deletes expired resources and blocked domains. Every collaborator is injected through a setter
 * on the enum singleton, and each step logs and returns early when one it needs is null. Incoming
 * keys are matched to stored rows in memory by comparing attribute sets; a matching row is
 * updated, otherwise a new one is inserted. Most database errors are logged per key, so one
 * failure does not stop the rest of a run.
 */
package com.velledex.usage.aggregation;

import com.velledex.cache.ServerQuotaManager;
import com.velledex.cache.tasks.AgentTaskHandler;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.data.source.ConnectionUsageStore;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.storage.source.TransactionCallback;
import com.velledex.common.storage.source.UserStatisticDataSource;
import com.velledex.common.data.model.DomainStatistic;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.storage.model.TrackedResource;
import com.velledex.common.data.model.TrackedStatistic;
import com.velledex.common.storage.model.UserStatistic;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.settings.TextUtils2;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.cache.aggregation.intermediate.UsageSample;
import com.velledex.cache.aggregation.intermediate.RequestStatisticAggregateKey;
import com.velledex.cache.aggregation.intermediate.ResourceAggregateKey;
import com.velledex.cache.aggregation.intermediate.DomainConnectionKey;
import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Manager of Data Usage Scheduled Aggregation.
 */
public enum DataUsageAggregator {
    /**
     * Enum singleton: the one instance holds all injected collaborators and the post-processing
     * timestamp, so every caller shares the same state.
     */
    INSTANCE;

    private final static Logger log = LoggerProvider.INSTANCE.getLogger(DataUsageAggregator.class.getSimpleName());

    /**
     * Global switch read by aggregateRequestStats and findMatchingUserStat: when true,
     * key.clientId is used unless the config is present and reports the source as a browser app,
     * in which case key.browserClientId is used; when false, browserClientId is used for every
     * source.
     */
    public static boolean useBrowserAppKeys = true;

    /**
     * Single-thread pool created lazily by scheduleAggregation, then shut down and cleared by
     * stop, so a later scheduleAggregation builds a new one.
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * Supplies the three sample maps (request, resource, open-connection) that each run folds into
     * the database; while it is null all three aggregation steps return 0.
     */
    private DataUsageIntermediateStorage intermediateStorage = null;
    /**
     * Receives the top-site list during post-processing; when null only a warning is logged and
     * the remaining post-processing steps still run.
     */
    private DataUsageAggregatorIntermediate aggregatorIntermediate = null;
    private ConnectionUsageStore connectionUsageStore = null;
    private DomainStatisticDataSource domainStatisticSource = null;
    private TrackedResourceDataSource trackedResourceSource = null;
    private UserStatisticDataSource userStatisticSource = null;
    /**
     * Holds monthly rows; aggregateRequestStats moves daily rows older than the configured week
     * count into it when it reports itself enabled.
     */
    private UserStatisticDataSource secondaryUserStatisticSource = null;
    private DomainBlacklist domainBlacklist = null;

    private GlobalConfig config = null;
    private AgentTaskHandler dataUsageStorage = null;

    /**
     * Flushed to the database near the end of every run, after the three aggregation steps.
     */
    private ServerQuotaManager serverQuotaManager = null;

    /**
     * Wall-clock time of the last post-processing attempt; starting at 0 makes the first run due.
     * It is stamped after the resource-deletion step whether that step failed or not.
     */
    private long lastPostProcessingMillis = 0;

    /**
     * Writes pending samples with a final runAggregation on the calling thread before shutting the
     * scheduler down, so data gathered since the last scheduled run is kept. Synchronized with
     * scheduleAggregation so stopping cannot interleave with scheduling. shutdownNow interrupts a
     * run in progress and the wait is capped at 10 seconds; on interruption the flag is restored
     * and the scheduler is still cleared.
     */
    public final synchronized void stop() {
        runAggregation();
        if (scheduler != null) {
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            scheduler = null;
        }
    }

    /**
     * Setters only assign their field and take no lock; each run step checks its collaborators for
     * null, so wiring should be finished before scheduleAggregation or runAggregation is called.
     */
    public final void setDataUsageStorage(AgentTaskHandler dataUsageStorage) {
        this.dataUsageStorage = dataUsageStorage;
    }

    public final void setConfig(GlobalConfig config) {
        this.config = config;
    }

    public final void setIntermediateStorage(DataUsageIntermediateStorage intermediateStorage) {
        this.intermediateStorage = intermediateStorage;
    }

    public final void setAggregatorIntermediate(DataUsageAggregatorIntermediate aggregatorIntermediate) {
        this.aggregatorIntermediate = aggregatorIntermediate;
    }

    public final void setConnectionUsageStore(ConnectionUsageStore connectionUsageStore) {
        this.connectionUsageStore = connectionUsageStore;
    }

    public final void setDomainStatisticSource(DomainStatisticDataSource domainStatisticSource) {
        this.domainStatisticSource = domainStatisticSource;
    }

    public final void setUserStatisticSource(UserStatisticDataSource userStatisticSource) {
        this.userStatisticSource = userStatisticSource;
    }

    public final void setSecondaryUserStatisticSource(UserStatisticDataSource secondaryUserStatisticSource) {
        this.secondaryUserStatisticSource = secondaryUserStatisticSource;
    }

    public final void setTrackedResourceSource(TrackedResourceDataSource trackedResourceSource) {
        this.trackedResourceSource = trackedResourceSource;
    }

    public final void setDomainBlacklist(DomainBlacklist domainBlacklist) {
        this.domainBlacklist = domainBlacklist;
    }

    public final void setServerQuotaManager(ServerQuotaManager serverQuotaManager) {
        this.serverQuotaManager = serverQuotaManager;
    }


    /**
     * Schedules runAggregation once a day at the configured local hour. Only the hour field is
     * replaced, so minutes and seconds keep their current values. Example: called at 14:25 with
     * hour 3 gives 03:25 today, which is before now, so a day is added and the first run comes 13
     * hours later at 03:25 tomorrow. Each call schedules another repeating task on the same
     * executor.
     */
    public final synchronized void scheduleAggregation() {
        if (config == null) {
            log.warn("GlobalConfig not configured, skipping");
            return;
        }

        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        ScheduledExecutorService service = scheduler;

        // Catching Throwable keeps the periodic task alive: a fixed-rate task whose run throws is
        // never executed again by the executor.
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    runAggregation();
                } catch (Throwable e) {
                    log.warn("Error running aggregation", e);
                }
            }
        };

        assert config != null;
        Calendar scheduledDate = Calendar.getInstance();
        // scheduledDate is read first, so with the configured hour equal to the current one it
        // usually lands a few milliseconds before now and the first run moves to the next day.
        Calendar now = Calendar.getInstance();
        scheduledDate.set(Calendar.HOUR_OF_DAY, config.getDataUsageAggregationScheduledLocalTime());
        if (scheduledDate.before(now)) {
            scheduledDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        long delay = scheduledDate.getTimeInMillis() - now.getTimeInMillis();
        log.info("Initial delay until scheduled aggregation runs: {}", delay);
        // Runs repeat every 24 hours from the first run; with a single-thread pool a slow run
        // delays the next one rather than overlapping it.
        service.scheduleAtFixedRate(runnable, delay, 1, TimeUnit.DAYS);
    }

    /**
     * Runs one full cycle on the caller's thread and returns the number of keys visited: index 0
     * for request keys, 1 for resource keys, 2 for open-connection keys; a step that is not
     * configured contributes 0.
     */
    public final int[] runAggregation() {
        int[] updateCount = new int[]{0, 0, 0};
        updateCount[0] = aggregateRequestStats();
        updateCount[1] = aggregateResourceStats();
        updateCount[2] = aggregateOpenConnectionStats();
        // Quota flush and post-processing run even when every aggregation step returned 0.
        flushServerQuota();
        runPostProcessing();
        return updateCount;
    }

    /**
     * Flushes the server quota counters; a SQLException is logged as a warning and does not stop
     * post-processing, while a missing manager is logged as an error.
     */
    private void flushServerQuota()  {
        if (serverQuotaManager == null) {
            log.error("ServerQuotaManager not configured");
            return;
        }

        try {
            log.debug("Flushing Server Quota to database");
            serverQuotaManager.flushToDatabase();
        } catch (SQLException e) {
            log.warn("Error updating Server Quota in DB", e);
        }
    }

    /**
     * Needs the resource source, config and blacklist; with any of them null nothing runs. The
     * interval check then gates all three steps together: refreshing top sites, deleting tracked
     * resources past the cutoff, and deleting old blocked domains. Each step has its own catch, so
     * a database failure in one does not skip the next.
     */
    private void runPostProcessing() {
        if (trackedResourceSource == null) {
            log.warn("No TrackedResourceDataSource configured, skipping processing");
            return;
        }

        if (config == null) {
            log.warn("No GlobalConfig configured, skipping processing");
            return;
        }

        if (domainBlacklist == null) {
            log.warn("No DomainBlacklist configured, skipping processing");
            return;
        }

        if (!isPostProcessingDue()) {
            return;
        }

        // Update top sites
        try {
            // Called from runAggregation after aggregateRequestStats, so the top sites already
            // include the domain rows written in this run.
            List<DomainStatistic> topSites = getTopSites();
            if (aggregatorIntermediate != null) {
                aggregatorIntermediate.updateTopSites(topSites);
            } else {
                log.warn("DataUsageAggregatorIntermediate not configured");
            }
        } catch (SQLException e) {
            log.error("Database error", e);
        }

        // Delete resources older than cutoff days
        TrackedResourceDataSource dataSource = trackedResourceSource;
        try {
            // Opened before deleting; an open failure lands in the SQLException branch and the
            // deletion is skipped.
            dataSource.open();
            final Calendar calendar = Calendar.getInstance();
            // Cutoff is now minus the configured days; example: with 30 days, a run at noon passes
            // the millisecond time of noon thirty days earlier.
            calendar.add(Calendar.DATE, config.getDataUsageStatisticsCutoffDays() * -1);
            final int deleteCount = dataSource.deleteOlderThan(calendar.getTimeInMillis());
            log.info("Deleted {} rows older than {}", deleteCount, calendar.toString());
        } catch (SQLException e) {
            log.error("Database error", e);
        } catch (Throwable e) {
            log.error("Error processing", e);
        } finally {
            // Stamped in finally so the interval restarts even after a failed deletion; the
            // top-site refresh and the blacklist cleanup then wait for the next due interval as
            // well.
            lastPostProcessingMillis = System.currentTimeMillis();
        }

        // Delete old blocked items
        try {
            // The negated blocked-domain day count is passed as the fourth argument of
            // relativeTime, with null in the first three and zeros after; the week-based cutoff in
            // aggregateRequestStats uses the third position instead.
            domainBlacklist.deleteOlderThan(CookieDomainUtil.relativeTime(
                    null,
                    null,
                    null,
                    -config.getBlockedDomainsCutoffDays(),
                    0,0,0,0));
        } catch (SQLException e) {
            log.warn("Error deleting old blocked items", e);
        }
    }

    /**
     * Due only when strictly more than the configured interval has elapsed since the last attempt.
     * Example: 60 minutes converts to 3,600,000 ms; with the last attempt at T, a run at T +
     * 3,600,000 is not due and one at T + 3,600,001 is.
     */
    private boolean isPostProcessingDue() {
        assert config != null;
        return (System.currentTimeMillis() > lastPostProcessingMillis + TimeUnit.MILLISECONDS.convert(config.getDataUsagePostProcessingIntervalMinutes(), TimeUnit.MINUTES));
    }

    /**
     * Folds each resource key's samples into one TrackedResource and merges it with the row found
     * by domain and resource path. Each sample adds exactly one to the request count, whatever the
     * sample holds. Example: three samples with 200 header and 1,000 body inbound bytes give
     * requestCount 3 and inboundBytes 3,600. The return value counts keys visited, including ones
     * whose write failed; an open failure returns 0 because the loop has not started.
     */
    private int aggregateResourceStats() {
        if (trackedResourceSource == null) {
            log.warn("No TrackedResourceDataSource configured, skipping processing");
            return 0;
        }

        if (intermediateStorage == null) {
            log.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }

        Map<ResourceAggregateKey,List<UsageSample>> resourceStats = intermediateStorage.getResourceStats();
        log.info("ResourceStats - Got {} entries", resourceStats.size());
        int size = 0;
        TrackedResourceDataSource dataSource = trackedResourceSource;
        try {
            dataSource.open();
            for (ResourceAggregateKey key : resourceStats.keySet()) {
                size++;
                TrackedResource tracked = new TrackedResource();
                tracked.domain = key.domain;
                tracked.resourcePath = key.resourcePath;
                tracked.resourceInfo = key.resourceInfo;
                for (UsageSample entry : resourceStats.get(key)) {
                    tracked.addRequestCount(1);
                    tracked.addInboundBytes(entry.inboundHeaderBytes + entry.inboundBodyBytes);
                    tracked.addOutboundBytes(entry.outboundHeaderBytes + entry.outboundBodyBytes);
                }

                try {
                    // Lookup uses domain and path only, so keys differing only in resourceInfo
                    // land on the same row and whichever is processed last leaves its resourceInfo
                    // there.
                    TrackedResource found = dataSource.findResource(key.domain, key.resourcePath);
                    if (found == null) {
                        // A new row starts from the totals of this run alone.
                        dataSource.insertResource(tracked.domain, tracked.resourcePath, tracked.requestCount,
                                tracked.inboundBytes, tracked.outboundBytes, tracked.resourceInfo);
                    } else {
                        found.addInboundBytes(tracked.inboundBytes);
                        found.addOutboundBytes(tracked.outboundBytes);
                        found.addRequestCount(tracked.requestCount);
                        // Counters accumulate, but resourceInfo is replaced by the newest value.
                        found.resourceInfo = tracked.resourceInfo;
                        dataSource.updateResource(found.domain, found.resourcePath, found.requestCount,
                                found.inboundBytes, found.outboundBytes, found.resourceInfo);
                    }
                } catch (SQLException e) {
                    log.error("Database error", e);
                }
            }
        } catch (SQLException e) {
            log.error("Error opening database", e);
        }

        return size;
    }

    /**
     * Only the open-connection count and time are filled on the new row, and other counters stay
     * zero. Merging into a found row therefore changes only those two figures. simSlot, appUid,
     * subscriptionId and proxied are copied from the key onto the new row, since matching
     * compares them. There is no per-domain cache here; each key queries findByDomain.
     */
    private int aggregateOpenConnectionStats() {
        if (domainStatisticSource == null) {
            log.warn("Data sources not configured, skipping processing");
            return 0;
        }

        if (intermediateStorage == null) {
            log.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }

        Map<RequestStatisticAggregateKey,List<UsageSample>> requestStats = intermediateStorage.getOpenConnectionStats();
        log.info("OpenConnectionStats - Got {} entries", requestStats.size());
        int size = 0;
        DomainStatisticDataSource dataSource = domainStatisticSource;
        try {
            // One open for the whole loop; if it fails every key is skipped and 0 is returned.
            dataSource.open();

            for (RequestStatisticAggregateKey key : requestStats.keySet()) {
                size++;
                log.warn("RequestStatisticAggregateKey values={}", key.toString());
                DomainStatisticRow domainStatistic = new DomainStatisticRow();
                domainStatistic.domain = key.domain;
                domainStatistic.source = key.source;
                domainStatistic.clientId = key.clientId;
                domainStatistic.requestType = key.requestType;
                domainStatistic.contentType = key.contentType;
                domainStatistic.responseCode = key.responseCode;
                domainStatistic.connectionType = key.connectionType;
                domainStatistic.networkName = key.networkName;
                domainStatistic.roaming = key.roaming;
                domainStatistic.operatorCode = key.operatorCode;
                domainStatistic.simSlot = key.simSlot;
                domainStatistic.appUid = key.appUid;
                domainStatistic.subscriptionId = key.subscriptionId;
                domainStatistic.networkAccessPointId = key.networkAccessPointId;
                domainStatistic.zeroRated = key.zeroRated;
                domainStatistic.tethered = key.tethered;
                domainStatistic.proxied = key.proxied;
                // Example: samples with open-connection counts 2 and 3 and times 400 and 600 give
                // this row a count of 5 and a time of 1,000.
                for (UsageSample entry : requestStats.get(key)) {
                    domainStatistic.addOpenConnectionCount(entry.openConnectionCount);
                    domainStatistic.addOpenConnectionTime(entry.openConnectionTime);
                }

                try {
                    // findByDomain returns all rows for the domain and findMatchingRequestStat
                    // narrows them to the one whose attributes all equal the key, so a row written
                    // by aggregateRequestStats for the same key receives these figures.
                    DomainStatisticRow found = findMatchingRequestStat(dataSource.findByDomain(key.domain), key);
                    if (found != null) {
                        dataSource.update(copyStatistic(found, domainStatistic));
                    } else {
                        // A new row gets openConnectionCreatedTime from the current time;
                        // createdTime is not set on this path, unlike the insert in
                        // aggregateRequestStats.
                        domainStatistic.openConnectionCreatedTime = new Date().getTime();
                        dataSource.insert(domainStatistic);
                    }
                } catch (SQLException e) {
                    log.error("Database error", e);
                }
            }
        } catch (SQLException e) {
            log.error("Error opening database", e);
        }
        return size;
    }

    /**
     * Returns the first stat in the same calendar month and year as masterDate, in the default
     * time zone, whose client id, source and operator code equal master's ignoring case and whose
     * connection type, roaming flag and sim slot are equal. Example: a master dated 3 March
     * matches a row dated 28 March of the same year but not one from February. App uid,
     * subscription id and zero-rated are not compared. Master's client id, source and operator
     * code are dereferenced, so they must be non-null.
     */
    private static TrackedStatistic findMatchingStat(TrackedStatistic master, Date masterDate, List<? extends TrackedStatistic> stats) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();
        calendar.setTime(masterDate);
        for (TrackedStatistic stat : stats) {
            calendar1.setTimeInMillis(stat.getTimestamp());
            if (calendar.get(Calendar.MONTH) == calendar1.get(Calendar.MONTH) &&
                    calendar.get(Calendar.YEAR)  == calendar1.get(Calendar.YEAR) &&
                    master.getClientId().equalsIgnoreCase(stat.getClientId()) &&
                    master.getSource().equalsIgnoreCase(stat.getSource()) &&
                    master.getConnectionType() == (stat.getConnectionType()) &&
                    master.getRoaming() == (stat.getRoaming()) &&
                    master.getOperatorCode().equalsIgnoreCase(stat.getOperatorCode()) &&
                    master.getSimSlot() == (stat.getSimSlot())
                    ) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Needs all four data sources and the intermediate storage. It opens all four, optionally
     * moves aged daily user rows into the monthly table, then for each request key builds one user
     * row and one domain row from the samples, merges each into a matching stored row or inserts
     * it, and finally writes per-connection byte totals. If opening a source fails, the rest of
     * the step is skipped and 0 is returned.
     */
    private int aggregateRequestStats() {
        if (domainStatisticSource == null ||
            connectionUsageStore == null ||
            userStatisticSource == null ||
            secondaryUserStatisticSource == null) {
            log.warn("Data sources not configured, skipping processing");
            return 0;
        }

        if (intermediateStorage == null) {
            log.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }

        Map<RequestStatisticAggregateKey,List<UsageSample>> requestStats = intermediateStorage.getRequestStats();
        log.info("RequestStats - Got {} entries", requestStats.size());

        int size = 0;
        DomainStatisticDataSource domainDataSource = domainStatisticSource;
        ConnectionUsageStore connectionUsageStore = this.connectionUsageStore;
        UserStatisticDataSource userDataSource = userStatisticSource;
        UserStatisticDataSource monthlyUserDataSource = secondaryUserStatisticSource;
        try {
            // All four are opened before any work; if one throws, the ones after it stay unopened
            // and the step ends in the outer catch.
            domainDataSource.open();
            connectionUsageStore.open();
            monthlyUserDataSource.open();
            userDataSource.open();

            // Process monthly user statistics.
            boolean monthlyError = false;
            if (monthlyUserDataSource.isEnabled()) {
                try {
                    List<TrackedStatistic> monthlyStats;
                    List<TrackedStatistic> addList = new ArrayList<>();
                    List<TrackedStatistic> removeList = new ArrayList<>();
                    // Cutoff built from the negated user-statistics week count; the daily rows
                    // findOlderThan returns for it are the ones folded into monthly rows.
                    long weeks = CookieDomainUtil.relativeTime(
                            null,
                            null,
                            -config.getUserStatisticsWeeks(),
                            null,
                            0, 0, 0, 0);
                    monthlyStats = userDataSource.findOlderThan(weeks);
                    // Loaded once; monthly rows inserted below are appended so later daily rows of
                    // the same month merge into them instead of causing another insert.
                    List<TrackedStatistic> persistedStats = monthlyUserDataSource.findAll();
                    for (TrackedStatistic stat : monthlyStats) {
                        Date date = new Date(stat.getTimestamp());
                        TrackedStatistic found = null;
                        // Persisted monthly rows are searched first, then rows already changed in
                        // this pass.
                        if (persistedStats != null) {
                            found = findMatchingStat(stat, date, persistedStats);
                        }
                        if (found == null) {
                            found = findMatchingStat(stat, date, addList);
                        }
                        // Aggregate or add new
                        if (found != null) {
                            // The daily row's counters are added into the monthly row; tracker
                            // bytes, tracker count and compression ratio are not carried over. A
                            // row found again is appended to addList again, and since statements
                            // are built only inside the transaction, each copy writes the same
                            // final totals.
                            found.addBodyBytes(stat.getBodyBytes());
                            found.addTotalBytes(stat.getTotalBytes());
                            found.addCachedCount(stat.getCachedCount());
                            found.addCachedBytes(stat.getCachedBytes());
                            found.addCompressedBytes(stat.getCompressedBytes());
                            found.addCompressedCount(stat.getCompressedCount());
                            found.addBlockedBytes(stat.getBlockedBytes());
                            found.addBlockedCount(stat.getBlockedCount());
                            found.addVideoBytes(stat.getVideoBytes());
                            found.addVideoCount(stat.getVideoCount());
                            found.updateMaxThroughput(stat.getMaxThroughput());
                            found.addTotalResponseTime(stat.getTotalResponseTime());
                            found.addRequestCount(stat.getRequestCount());
                            addList.add(found);
                            // Only daily rows that were merged or inserted are queued for
                            // deletion, so a failed monthly insert leaves its daily row in place.
                            removeList.add(stat);
                        } else {
                            try {
                                // Inserted at once, outside the transaction below; the returned
                                // row is kept so later stats can match it.
                                found = monthlyUserDataSource.insert(stat);
                                persistedStats.add(found);
                                removeList.add(stat);
                            } catch (SQLException e) {
                                monthlyError = true;
                                log.error("Database error inserting monthly stat row", e);
                            }
                        }
                    }
                    // Final copies captured by the anonymous callback.
                    final UserStatisticDataSource finalDataSource = userDataSource;
                    final UserStatisticDataSource finalMonthlyDataSource = monthlyUserDataSource;
                    final List<TrackedStatistic> finalRemoveList = removeList;
                    final List<TrackedStatistic> finalAddList = addList;
                    // Update the aggregated monthly rows and delete the moved rows in one transaction.
                    monthlyUserDataSource.runInTransaction(new TransactionCallback()  {
                        @Override
                        public final void run() throws SQLException {
                            for (TrackedStatistic stat : finalAddList) {
                                String statement = finalMonthlyDataSource.buildUpdateStatement(stat);
                                finalMonthlyDataSource.execute(statement);
                            }
                            for (TrackedStatistic stat : finalRemoveList) {
                                String statement = finalDataSource.buildDeleteStatement(stat.getId());
                                finalDataSource.execute(statement);
                            }
                        }
                    });
                } catch (SQLException e) {
                    monthlyError = true;
                    log.error("Monthly Database error, transactions", e);
                } finally {
                    // On any insert or transaction failure both sources are rolled back.
                    if (monthlyError) {
                        monthlyUserDataSource.rollback();
                        userDataSource.rollback();
                    }
                }
            }

            // Per-run caches: user rows by client id and domain rows by domain, each loaded once
            // from the database and kept current as rows are updated or inserted;
            // connectionCountCache sums inbound body bytes per domain, timestamp, connection type
            // and network name.
            Map<String, List<TrackedStatistic>> userStatsCache = new HashMap<>();
            Map<String, List<DomainStatisticRow>>  domainStatsCache = new HashMap<>();
            Map<DomainConnectionKey,Long> connectionCountCache = new HashMap<>();

            for (RequestStatisticAggregateKey key : requestStats.keySet()) {
                size++;
                if (log.isDebugEnabled()) {
                    log.debug("Aggregating: domain={} src={} networkAccessPointId={}", key.domain, key.source, key.networkAccessPointId);
                }

                DomainStatisticRow domainStatistic = new DomainStatisticRow();
                domainStatistic.domain = key.domain;
                domainStatistic.source = key.source;
                domainStatistic.clientId = key.clientId;
                domainStatistic.requestType = key.requestType;
                domainStatistic.contentType = key.contentType;
                domainStatistic.responseCode = key.responseCode;
                domainStatistic.connectionType = key.connectionType;
                domainStatistic.networkName = key.networkName;
                domainStatistic.roaming = key.roaming;
                domainStatistic.operatorCode = key.operatorCode;
                domainStatistic.simSlot = key.simSlot;
                domainStatistic.appUid = key.appUid;
                domainStatistic.subscriptionId = key.subscriptionId;
                domainStatistic.networkAccessPointId = key.networkAccessPointId;
                domainStatistic.zeroRated = key.zeroRated;
                domainStatistic.tethered = key.tethered;
                domainStatistic.proxied = key.proxied;

                UserStatistic userStatistic = new UserStatistic();
                userStatistic.setSource(key.source);
                // Same client-id choice as findMatchingUserStat; the two must agree or a stored
                // row is never matched.
                if (useBrowserAppKeys && (config == null || !config.isBrowserApp(key.source))) {
                    userStatistic.setClientId(key.clientId);
                } else {
                    userStatistic.setClientId(key.browserClientId);
                }
                userStatistic.setTimestamp(key.timestamp);
                userStatistic.setConnectionType(key.connectionType);
                userStatistic.setOperatorCode(key.operatorCode);
                userStatistic.setSimSlot(key.simSlot);
                userStatistic.setRoaming(key.roaming);
                userStatistic.setAppUid(key.appUid);
                userStatistic.setSubscriptionId(key.subscriptionId);
                userStatistic.setZeroRated(key.zeroRated);

                // Example sample: 300 inbound header, 2,000 inbound body, 100 outbound header and
                // 50 outbound body bytes give the user row 2,050 body and 2,450 total bytes, and
                // the domain row 2,300 inbound and 150 outbound bytes.
                for (UsageSample entry : requestStats.get(key)) {
                    userStatistic.addBodyBytes(entry.inboundBodyBytes + entry.outboundBodyBytes);
                    userStatistic.addTotalBytes(entry.inboundBodyBytes + entry.outboundBodyBytes + entry.inboundHeaderBytes + entry.outboundHeaderBytes);
                    userStatistic.addCachedCount(entry.cachedCount);
                    userStatistic.addCachedBytes(entry.cachedBytes);
                    userStatistic.addCompressedBytes(entry.compressedBytes);
                    userStatistic.addCompressedCount(entry.compressedCount);
                    userStatistic.addBlockedBytes(entry.blockedBytes);
                    userStatistic.addBlockedCount(entry.blockedCount);
                    userStatistic.addVideoBytes(entry.videoBytes);
                    userStatistic.addVideoCount(entry.videoCount);
                    userStatistic.updateMaxThroughput(entry.maxThroughput);
                    userStatistic.addTotalResponseTime(entry.totalResponseTime);
                    userStatistic.addRequestCount(entry.requestCount);
                    userStatistic.addTrackerBytes(entry.trackerBytes);
                    userStatistic.addTrackerCount(entry.trackerCount);
                    userStatistic.updateCompressionRatio(entry.compressionRatio);

                    domainStatistic.addInboundBytes(entry.inboundHeaderBytes + entry.inboundBodyBytes);
                    domainStatistic.addOutboundBytes(entry.outboundHeaderBytes + entry.outboundBodyBytes);
                    domainStatistic.addOutboundBodyBytes(entry.outboundBodyBytes);
                    domainStatistic.addInboundBodyBytes(entry.inboundBodyBytes);

                    // The running value is the sum of inbound body bytes; example: two samples
                    // with 500 and 700 inbound body bytes under one connection key give 1,200,
                    // written once after the key loop.
                    DomainConnectionKey connectionKey = new DomainConnectionKey(key.domain, key.timestamp, key.connectionType, key.networkName);
                    Long connectionCount = connectionCountCache.get(connectionKey);
                    if (connectionCount == null) {
                        connectionCount = 0L;
                    }

                    connectionCountCache.put(connectionKey, connectionCount + entry.inboundBodyBytes);
                    domainStatistic.addRequestCount(entry.requestCount);
                    // Foreground keys also feed the foreground byte and request counters; the
                    // totals above are added in every case.
                    if (key.foreground) {
                        domainStatistic.addForegroundInboundBytes(entry.inboundHeaderBytes + entry.inboundBodyBytes);
                        domainStatistic.addForegroundOutboundBytes(entry.outboundHeaderBytes + entry.outboundBodyBytes);
                        domainStatistic.addForegroundRequestCount(entry.requestCount);
                    }
                    domainStatistic.addRedirectCount(entry.redirectCount);
                    // First-party keys add only requests and inbound header bytes.
                    if (key.firstParty) {
                        domainStatistic.addFirstPartyRequestCount(entry.requestCount);
                        domainStatistic.addFirstPartyHeaderBytes(entry.inboundHeaderBytes);
                    }
                    domainStatistic.addTimeoutCount(entry.timeoutCount);
                    domainStatistic.addCachedBytes(entry.cachedBytes);
                    domainStatistic.addCachedCount(entry.cachedCount);
                    domainStatistic.addCompressedBytes(entry.compressedBytes);
                    domainStatistic.addCompressedCount(entry.compressedCount);
                    domainStatistic.addImageBytes(entry.imageBytes);
                    domainStatistic.addImageCount(entry.imageCount);
                    domainStatistic.addImageSavedBytes(entry.imageSavedBytes);
                    domainStatistic.addBlockedBytes(entry.blockedBytes);
                    domainStatistic.addBlockedCount(entry.blockedCount);
                    domainStatistic.addVideoBytes(entry.videoBytes);
                    domainStatistic.addVideoCount(entry.videoCount);
                    // Max throughput and compression ratio go through update methods rather than
                    // sums.
                    domainStatistic.updateMaxThroughput(entry.maxThroughput);
                    domainStatistic.addTotalResponseTime(entry.totalResponseTime);
                    domainStatistic.updateCompressionRatio(entry.compressionRatio);
                    domainStatistic.addDnsLookupMillis(entry.dnsLookupMillis);
                    domainStatistic.addConnectMillis(entry.connectMillis);
                    domainStatistic.addTlsHandshakeMillis(entry.tlsHandshakeMillis);
                }

                // A null client id becomes empty so it can key the cache and match stored rows,
                // whose comparison applies nullToEmpty to the key's id.
                if (userStatistic.getClientId() == null) {
                    userStatistic.setClientId("");
                }

                // Aggregate user stats
                try {
                    // Cache database results to avoid making many requests to DB.
                    List<TrackedStatistic> list;
                    if (userStatsCache.containsKey(userStatistic.getClientId())) {
                        list = userStatsCache.get(userStatistic.getClientId());
                    } else {
                        // Loads the client's rows for the start of today; the list is cached so
                        // later keys of the same client skip the query.
                        list = userDataSource.findByClient(userStatistic.getClientId(),
                                CookieDomainUtil.startOfDay(System.currentTimeMillis()));
                        userStatsCache.put(userStatistic.getClientId(), list);
                    }

                    // Matching requires today's start-of-day timestamp, so the key's own timestamp
                    // does not choose the row.
                    UserStatistic found = findMatchingUserStat(list, key);
                    if (found != null) {
                        // Removing before re-adding keeps a single entry for the row in the cached
                        // list; compression ratio is not merged into a found row.
                        list.remove(found);
                        found.addBodyBytes(userStatistic.getBodyBytes());
                        found.addTotalBytes(userStatistic.getTotalBytes());
                        found.addCachedCount(userStatistic.getCachedCount());
                        found.addCachedBytes(userStatistic.getCachedBytes());
                        found.addCompressedBytes(userStatistic.getCompressedBytes());
                        found.addCompressedCount(userStatistic.getCompressedCount());
                        found.addBlockedBytes(userStatistic.getBlockedBytes());
                        found.addBlockedCount(userStatistic.getBlockedCount());
                        found.addVideoBytes(userStatistic.getVideoBytes());
                        found.addVideoCount(userStatistic.getVideoCount());
                        found.updateMaxThroughput(userStatistic.getMaxThroughput());
                        found.addTotalResponseTime(userStatistic.getTotalResponseTime());
                        found.addTrackerBytes(userStatistic.getTrackerBytes());
                        found.addTrackerCount(userStatistic.getTrackerCount());
                        found.addRequestCount(userStatistic.getRequestCount());
                        list.add(found);
                        userDataSource.update(found);
                    } else {
                        // A new user row is stamped with the start of today instead of
                        // key.timestamp, so it matches later keys in this run and in later runs on
                        // the same day.
                        userStatistic.setTimestamp(CookieDomainUtil.startOfDay(System.currentTimeMillis()));
                        // The row returned by insert is cached so later keys with the same
                        // attributes update it instead of inserting again.
                        userStatistic = (UserStatistic) userDataSource.insert(userStatistic);
                        list.add(userStatistic);
                    }
                    userStatsCache.put(userStatistic.getClientId(), list);
                } catch (SQLException e) {
                    log.error("Database error, userStats", e);
                    // A failure rolls back the user source; the domain part for this key still
                    // runs.
                    userDataSource.rollback();
                }

                // Aggregate request stats
                try {
                    // Cache database results to avoid making many requests to DB.
                    List<DomainStatisticRow> list;
                    // Keyed by domain, so all keys of one domain share a single findByDomain
                    // query.
                    if (domainStatsCache.containsKey(domainStatistic.domain)) {
                        list = domainStatsCache.get(domainStatistic.domain);
                    } else {
                        list = domainDataSource.findByDomain(key.domain);
                        domainStatsCache.put(key.domain, list);
                    }

                    DomainStatisticRow found = findMatchingRequestStat(list, key);
                    if (found != null) {
                        list.remove(found);
                        // copyStatistic adds into the stored row in place and returns that same
                        // row.
                        found = copyStatistic(found, domainStatistic);
                        list.add(found);
                        domainDataSource.update(found);
                    } else {
                        // A new request row starts with zero open-connection and synced figures;
                        // open-connection figures come only from aggregateOpenConnectionStats.
                        domainStatistic.openConnectionCount = 0;
                        domainStatistic.openConnectionTime = 0;
                        domainStatistic.createdTime = new Date().getTime();
                        domainStatistic.syncedBytes = 0;
                        domainStatistic.syncedRequestCount = 0;
                        list.add(domainDataSource.insert(domainStatistic));
                    }
                    domainStatsCache.put(key.domain, list);
                } catch (SQLException e) {
                    log.error("Database error", e);
                }
            }

            // Store the accumulated per-connection counts
            for (DomainConnectionKey connectionKey : connectionCountCache.keySet()) {
                // One write per connection key after all request keys, carrying the summed inbound
                // body bytes; a failure is logged and the remaining keys are still written.
                try {
                    connectionUsageStore.updateConnectionUsage(connectionKey.domain, connectionKey.timestamp,
                            connectionCountCache.get(connectionKey), connectionKey.connectionType);
                } catch (SQLException e) {
                    log.error("Database error", e);
                }
            }
        } catch (SQLException e) {
            // Reached when opening a source throws; SQL errors inside the loops are caught closer
            // in.
            log.error("Error opening database", e);
        }

        return size;
    }

    /**
     * Adds every counter of incoming into source in place and returns source; identity fields,
     * createdTime and synced figures of source are left as they were, and max throughput and
     * compression ratio go through update methods rather than sums.
     */
    private static DomainStatisticRow copyStatistic(DomainStatisticRow source, DomainStatisticRow incoming) {
        source.addInboundBytes(incoming.inboundBytes);
        source.addForegroundInboundBytes(incoming.foregroundInboundBytes);
        source.addOutboundBytes(incoming.outboundBytes);
        source.addForegroundOutboundBytes(incoming.foregroundOutboundBytes);
        source.addOutboundBodyBytes(incoming.outboundBodyBytes);
        source.addInboundBodyBytes(incoming.inboundBodyBytes);
        source.addRequestCount(incoming.requestCount);
        source.addForegroundRequestCount(incoming.foregroundRequestCount);
        source.addRedirectCount(incoming.redirectCount);
        source.addFirstPartyRequestCount(incoming.firstPartyRequestCount);
        source.addFirstPartyHeaderBytes(incoming.firstPartyHeaderBytes);
        source.addOpenConnectionCount(incoming.openConnectionCount);
        source.addOpenConnectionTime(incoming.openConnectionTime);
        source.addTimeoutCount(incoming.timeoutCount);
        source.addCachedBytes(incoming.cachedBytes);
        source.addCachedCount(incoming.cachedCount);
        source.addCompressedBytes(incoming.compressedBytes);
        source.addCompressedCount(incoming.compressedCount);
        source.addImageBytes(incoming.imageBytes);
        source.addImageCount(incoming.imageCount);
        source.addImageSavedBytes(incoming.imageSavedBytes);
        source.addBlockedBytes(incoming.blockedBytes);
        source.addBlockedCount(incoming.blockedCount);
        source.addVideoBytes(incoming.videoBytes);
        source.addVideoCount(incoming.videoCount);
        source.updateMaxThroughput(incoming.maxThroughput);
        source.addTotalResponseTime(incoming.totalResponseTime);
        source.updateCompressionRatio(incoming.compressionRatio);
        source.addDnsLookupMillis(incoming.dnsLookupMillis);
        source.addConnectMillis(incoming.connectMillis);
        source.addTlsHandshakeMillis(incoming.tlsHandshakeMillis);
        return source;
    }

    /**
     * Picks the client id from the key the same way aggregateRequestStats does, then returns the
     * first row whose client id, source and operator code equal the key's ignoring case, whose
     * timestamp equals the start of today, and whose connection type, roaming, sim slot, app uid,
     * subscription id and zero-rated flag are equal. Every list element is cast to UserStatistic.
     */
    private UserStatistic findMatchingUserStat(List<? extends TrackedStatistic> list, RequestStatisticAggregateKey key) {
        for (TrackedStatistic statistic : list) {
            String source;
            UserStatistic userStatistic = (UserStatistic) statistic;
            if (useBrowserAppKeys && (config == null || !config.isBrowserApp(key.source))) {
                source = key.clientId;
            } else {
                source = key.browserClientId;
            }
            // nullToEmpty lets a null key id match the empty id stored for a client without one.
            if (userStatistic.getClientId().equalsIgnoreCase(TextUtils2.nullToEmpty(source)) &&
                    userStatistic.getSource().equalsIgnoreCase(key.source) &&
                    userStatistic.getConnectionType() == key.connectionType &&
                    userStatistic.getTimestamp() == CookieDomainUtil.startOfDay(System.currentTimeMillis()) &&
                    userStatistic.getRoaming() == (key.roaming) &&
                    userStatistic.getOperatorCode().equalsIgnoreCase(key.operatorCode) &&
                    userStatistic.getSimSlot() == (key.simSlot) &&
                    userStatistic.getAppUid() == (key.appUid) &&
                    userStatistic.getSubscriptionId() == (key.subscriptionId) &&
                    userStatistic.getZeroRated() ==(key.zeroRated)) {
                return userStatistic;
            }
        }
        return null;
    }

    /**
     * Returns the first row whose attributes equal the key's: text compared ignoring case, with
     * source, content type and network name treating null as empty, while domain and operator code
     * are dereferenced on the row and must be non-null there. clientId, timestamp, foreground and
     * firstParty from the key are not compared, so rows for different clients merge into one.
     */
    private static DomainStatisticRow findMatchingRequestStat(List<DomainStatisticRow> domainStatistics, RequestStatisticAggregateKey key) {
        for (DomainStatisticRow row : domainStatistics) {
            if (row.domain.equalsIgnoreCase(key.domain) &&
                    TextUtils2.nullToEmpty(row.source).equalsIgnoreCase(TextUtils2.nullToEmpty(key.source)) &&
                    row.requestType == (key.requestType) &&
                    TextUtils2.nullToEmpty(row.contentType).equalsIgnoreCase(TextUtils2.nullToEmpty(key.contentType)) &&
                    row.responseCode == (key.responseCode) &&
                    row.connectionType == (key.connectionType) &&
                    row.roaming == (key.roaming) &&
                    row.operatorCode.equalsIgnoreCase(key.operatorCode) &&
                    row.simSlot == (key.simSlot) &&
                    row.appUid == (key.appUid) &&
                    TextUtils2.nullToEmpty(row.networkName).equalsIgnoreCase(TextUtils2.nullToEmpty(key.networkName)) &&
                    row.subscriptionId == (key.subscriptionId) &&
                    row.networkAccessPointId == (key.networkAccessPointId) &&
                    row.zeroRated == (key.zeroRated) &&
                    row.tethered == (key.tethered) &&
                    row.proxied == (key.proxied)
                    ) {
                return row;
            }
        }
        return null;
    }

    /**
     * Gets the top sites from the domain statistic source, limited by the configured top site limit.
     *
     * @return The top sites, or an empty list when nothing is configured or found.
     */
    public final List<DomainStatistic> getTopSites() throws SQLException {
        if (domainStatisticSource == null) {
            log.warn("DomainStatisticDataSource not configured, skipping processing");
            return new LinkedList<>();
        }

        if (config == null) {
            log.warn("GlobalConfig not configured, skipping processing");
            return new LinkedList<>();
        }

        DomainStatisticDataSource dataSource = domainStatisticSource;
        dataSource.open();
        List<DomainStatistic> result = dataSource.getTopDomains(config.getDataUsageResourceTrackingTopSiteLimit());
        if (result == null) {
            log.debug("getTopSites() - Top Sites=0");
            return new LinkedList<>();
        } else {
            log.debug("getTopSites() - Top Sites={}", result.size());
            return result;
        }
    }

}
