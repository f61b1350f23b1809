package com.velledex.common.store.datasource;

import com.velledex.common.data.source.PostedRowDataSource;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.store.rows.WifiSessionRow;

import java.sql.SQLException;

/** The Wi-Fi sessions. */
public class WifiSessionsDataSource extends PostedRowDataSource<WifiSessionRow> {

    public WifiSessionsDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "wifi_session", WifiSessionRow.class);
    }

    public WifiSessionRow insert(WifiSessionRow row) throws SQLException {
        insertRow(row);
        return row;
    }
}
