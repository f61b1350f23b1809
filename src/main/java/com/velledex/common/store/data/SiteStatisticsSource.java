package com.velledex.common.store.data;

import android.content.ContentValues;

import com.velledex.common.data.source.StatisticDataSource;
import com.velledex.common.storage.datasource.DatabaseFactory;

import java.sql.SQLException;

/** The sites blocked by the domain blacklist, one row per block. */
public class SiteStatisticsSource extends StatisticDataSource {

    public static final String CREATE_TABLE = "CREATE TABLE blocked_site (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " domain TEXT, category TEXT, timestamp INTEGER)";

    public SiteStatisticsSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "blocked_site", null);
    }

    public long insert(String domain, String category, long timestamp) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("category", category);
        values.put("timestamp", timestamp);
        open();
        try {
            return database.insertOrThrow(table, null, values);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public int deleteOlderThan(long time) throws SQLException {
        return delete("timestamp < ?", time);
    }

    public SiteStatisticsQuery getQuery() {
        return new SiteStatisticsQuery(this);
    }

    long countSites(long from, long to) throws SQLException {
        return queryLong("SELECT COUNT(DISTINCT domain) FROM blocked_site WHERE timestamp >= ? AND timestamp <= ?",
                from, to);
    }
}
