package com.velledex.common.data.source;

import android.content.ContentValues;
import android.database.Cursor;

import com.velledex.common.data.model.DomainStatistic;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.storage.datasource.DatabaseFactory;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The per-domain statistic rows. */
public class DomainStatisticDataSource extends StatisticDataSource {

    public DomainStatisticDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "domain_statistic", DomainStatisticRow.class);
    }

    public List<DomainStatisticRow> getRows() throws SQLException {
        return query(DomainStatisticRow.class, null, "id", null);
    }

    public List<DomainStatisticRow> findByDomain(String domain) throws SQLException {
        return query(DomainStatisticRow.class, "domain = ?", "id", null, domain);
    }

    public DomainStatisticRow insert(DomainStatisticRow row) throws SQLException {
        insertRow(row);
        return row;
    }

    /** Writes the row's figures; what was posted is left as markPosted recorded it. */
    public int update(DomainStatisticRow row) throws SQLException {
        List<String> kept = new ArrayList<>(Arrays.asList("syncedBytes", "syncedRequestCount", "postedTime"));
        for (Field field : columns(DomainStatisticRow.class)) {
            if (field.getName().endsWith("Posted")) {
                kept.add(field.getName());
            }
        }
        return updateRow(row, kept.toArray(new String[0]));
    }

    /** The domains with the most bytes, at most limit of them. */
    public List<DomainStatistic> getTopDomains(int limit) throws SQLException {
        open();
        List<DomainStatistic> result = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT domain, SUM(requestCount),"
                + " SUM(inboundBytes + outboundBytes) AS total FROM " + table
                + " GROUP BY domain ORDER BY total DESC LIMIT ?", new String[]{String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                DomainStatistic statistic = new DomainStatistic();
                statistic.domain = cursor.getString(0);
                statistic.requestCount = cursor.getLong(1);
                statistic.totalBytes = cursor.getLong(2);
                result.add(statistic);
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
        return result;
    }

    /** The number of domains with traffic in rows created since the given time. */
    public long countDomains(long since) throws SQLException {
        return queryLong("SELECT COUNT(DISTINCT domain) FROM " + table
                + " WHERE createdTime >= ? AND inboundBytes + outboundBytes > 0", since);
    }

    /**
     * Rows created up to endTime whose bytes or requests grew since they were last posted, at
     * most batchSize of them.
     */
    public List<DomainStatisticRow> getRowsToPost(long endTime, String batchSize) throws SQLException {
        return query(DomainStatisticRow.class, "createdTime <= ? AND (inboundBytes + outboundBytes > syncedBytes"
                + " OR requestCount > syncedRequestCount)", "id", String.valueOf(Integer.parseInt(batchSize)), endTime);
    }

    /** Records the rows' figures as posted at postedTime (each xPosted takes x); returns how many were marked. */
    public int markPosted(List<DomainStatisticRow> rows, long postedTime) throws SQLException {
        int count = 0;
        for (DomainStatisticRow row : rows) {
            row.syncedBytes = row.inboundBytes + row.outboundBytes;
            row.syncedRequestCount = row.requestCount;
            row.postedTime = postedTime;
            ContentValues values = new ContentValues();
            values.put("syncedBytes", row.syncedBytes);
            values.put("syncedRequestCount", row.syncedRequestCount);
            values.put("postedTime", postedTime);
            try {
                for (Field field : columns(DomainStatisticRow.class)) {
                    String name = field.getName();
                    if (name.endsWith("Posted")) {
                        long value = DomainStatisticRow.class.getField(name.substring(0, name.length() - 6)).getLong(row);
                        field.setLong(row, value);
                        values.put(name, value);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new SQLException(e);
            }
            count += update(values, "id = ?", row.id);
        }
        return count;
    }

    /** markPosted in one transaction. */
    public int markPostedBatch(List<DomainStatisticRow> rows, long postedTime) throws SQLException {
        open();
        database.beginTransaction();
        try {
            int count = markPosted(rows, postedTime);
            database.setTransactionSuccessful();
            return count;
        } finally {
            database.endTransaction();
        }
    }

    public int deleteStatsForDomain(String domain) throws SQLException {
        return deleteForDomain(domain);
    }
}
