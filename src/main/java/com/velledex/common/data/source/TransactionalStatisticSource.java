package com.velledex.common.data.source;

import com.velledex.common.data.model.TrackedStatistic;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSettingsSource;
import com.velledex.common.storage.model.UserStatistic;
import com.velledex.common.storage.source.TransactionCallback;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User statistics (one row per client and key and period) with transactions. Statements built by
 * buildUpdateStatement and buildDeleteStatement keep their values aside as parameters, and
 * execute binds them in the order they were built.
 */
public class TransactionalStatisticSource extends StatisticDataSource {

    private final DataUsageSettingsSource settings;
    private final Map<String, Deque<Object[]>> pendingArgs = new HashMap<>();

    public TransactionalStatisticSource(DatabaseFactory databaseFactory, String table, DataUsageSettingsSource settings) {
        super(databaseFactory, table, UserStatistic.class);
        this.settings = settings;
    }

    public boolean isEnabled() {
        return settings.isStatisticsEnabled();
    }

    public List<TrackedStatistic> findAll() throws SQLException {
        return find(null, "timestamp");
    }

    public List<TrackedStatistic> findOlderThan(long time) throws SQLException {
        return find("timestamp < ?", "timestamp", time);
    }

    /** Rows of the client in the period that starts at periodStart. */
    public List<TrackedStatistic> findByClient(String clientId, long periodStart) throws SQLException {
        return find("clientId = ? AND timestamp = ?", null, clientId, periodStart);
    }

    /** Rows dated from since on, oldest first: one a day per client and key. */
    public List<TrackedStatistic> findSince(long since) throws SQLException {
        return find("timestamp >= ?", "timestamp", since);
    }

    public long sumTotalBytes(long since) throws SQLException {
        return queryLong("SELECT SUM(totalBytes) FROM " + table + " WHERE timestamp >= ?", since);
    }

    /** The number of apps (sources) with traffic since the given time. */
    public long countSources(long since) throws SQLException {
        return queryLong("SELECT COUNT(DISTINCT source) FROM " + table + " WHERE timestamp >= ? AND totalBytes > 0", since);
    }

    /** Inserts a copy of the statistic and returns the copy, which carries the new id. */
    public TrackedStatistic insert(TrackedStatistic statistic) throws SQLException {
        TrackedStatistic copy = copy(statistic);
        insertRow(copy);
        return copy;
    }

    public int update(TrackedStatistic statistic) throws SQLException {
        return updateRow(statistic);
    }

    public String buildUpdateStatement(TrackedStatistic statistic) {
        return build("UPDATE " + table + " SET bodyBytes = ?, totalBytes = ?, cachedCount = ?, cachedBytes = ?,"
                + " compressedBytes = ?, compressedCount = ?, blockedBytes = ?, blockedCount = ?, videoBytes = ?,"
                + " videoCount = ?, maxThroughput = ?, totalResponseTime = ?, requestCount = ? WHERE id = ?",
                statistic.bodyBytes, statistic.totalBytes, statistic.cachedCount, statistic.cachedBytes,
                statistic.compressedBytes, statistic.compressedCount, statistic.blockedBytes, statistic.blockedCount,
                statistic.videoBytes, statistic.videoCount, statistic.maxThroughput, statistic.totalResponseTime,
                statistic.requestCount, statistic.id);
    }

    public String buildDeleteStatement(long id) {
        return build("DELETE FROM " + table + " WHERE id = ?", id);
    }

    public void execute(String statement) throws SQLException {
        open();
        Object[] args;
        synchronized (pendingArgs) {
            Deque<Object[]> queue = pendingArgs.get(statement);
            args = queue == null ? null : queue.poll();
        }
        try {
            database.execSQL(statement, args == null ? new Object[0] : args);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** Runs the callback in a transaction, committed only when it returns normally. */
    public void runInTransaction(TransactionCallback callback) throws SQLException {
        open();
        database.beginTransaction();
        try {
            callback.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Ends an open transaction of this thread without committing it, and drops unused statements. */
    public void rollback() {
        synchronized (pendingArgs) {
            pendingArgs.clear();
        }
        if (database != null && database.isOpen() && database.inTransaction()) {
            database.endTransaction();
        }
    }

    private String build(String statement, Object... args) {
        synchronized (pendingArgs) {
            Deque<Object[]> queue = pendingArgs.get(statement);
            if (queue == null) {
                queue = new ArrayDeque<>();
                pendingArgs.put(statement, queue);
            }
            queue.add(args);
        }
        return statement;
    }

    private List<TrackedStatistic> find(String where, String orderBy, Object... args) throws SQLException {
        return new ArrayList<TrackedStatistic>(query(UserStatistic.class, where, orderBy, null, args));
    }
}
