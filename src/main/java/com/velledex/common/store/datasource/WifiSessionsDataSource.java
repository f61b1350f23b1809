package com.velledex.common.store.datasource;

import com.velledex.common.data.source.PostedRowDataSource;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.store.rows.WifiSessionRow;

import java.sql.SQLException;
import java.util.List;

/** The Wi-Fi sessions. */
public class WifiSessionsDataSource extends PostedRowDataSource<WifiSessionRow> {

    public WifiSessionsDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "wifi_session", WifiSessionRow.class);
    }

    public WifiSessionRow insert(WifiSessionRow row) throws SQLException {
        insertRow(row);
        return row;
    }

    /** The sessions that started at or after since, oldest first. */
    public List<WifiSessionRow> getSessionsSince(long since) throws SQLException {
        return query(WifiSessionRow.class, "startTime >= ?", "id", null, since);
    }
}
