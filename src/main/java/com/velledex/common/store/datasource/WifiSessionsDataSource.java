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

    public void update(WifiSessionRow row) throws SQLException {
        updateRow(row);
    }

    /** The session that has not ended yet, or null. */
    public WifiSessionRow getOpenSession() throws SQLException {
        List<WifiSessionRow> open = query(WifiSessionRow.class, "endTime = 0", "id DESC", "1");
        return open.isEmpty() ? null : open.get(0);
    }

    /** The ended sessions not posted yet: one that lasts is posted once it ends. */
    @Override
    public List<WifiSessionRow> getRowsToPost() throws SQLException {
        return query(WifiSessionRow.class, "postedTime = 0 AND endTime > 0", "id", null);
    }

    /** The sessions that started at or after since, oldest first. */
    public List<WifiSessionRow> getSessionsSince(long since) throws SQLException {
        return query(WifiSessionRow.class, "startTime >= ?", "id", null, since);
    }
}
