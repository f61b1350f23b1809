package com.velledex.common.data.source;

import android.content.ContentValues;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.data.model.DailyDomainCachedBytesRow;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.util.CookieDomainUtil;

import java.sql.SQLException;
import java.util.List;

/** Daily body bytes per domain and kind of network. */
public class ConnectionUsageStore extends StatisticDataSource {

    public ConnectionUsageStore(DatabaseFactory databaseFactory) {
        super(databaseFactory, "connection_usage", DailyDomainCachedBytesRow.class);
    }

    public List<DailyDomainCachedBytesRow> getRows() throws SQLException {
        return query(DailyDomainCachedBytesRow.class, null, "timestamp", null);
    }

    /** Adds bytes to the domain's row for the day of timestamp, creating the row if needed. */
    public void updateConnectionUsage(String domain, long timestamp, long bytes, ConnectionType connectionType)
            throws SQLException {
        long day = CookieDomainUtil.startOfDay(timestamp);
        String type = connectionType == null ? "" : connectionType.name();
        List<DailyDomainCachedBytesRow> rows = query(DailyDomainCachedBytesRow.class,
                "domain = ? AND timestamp = ? AND IFNULL(connectionType, '') = ?", null, "1", domain, day, type);
        if (rows.isEmpty()) {
            DailyDomainCachedBytesRow row = new DailyDomainCachedBytesRow();
            row.domain = domain;
            row.timestamp = day;
            row.bytesFromCache = bytes;
            row.connectionType = connectionType;
            insertRow(row);
        } else {
            ContentValues values = new ContentValues();
            values.put("bytesFromCache", rows.get(0).bytesFromCache + bytes);
            update(values, "id = ?", rows.get(0).id);
        }
    }
}
