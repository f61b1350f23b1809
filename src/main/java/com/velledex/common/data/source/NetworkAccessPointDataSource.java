package com.velledex.common.data.source;

import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.store.rows.NetworkAccessPointRow;

import java.sql.SQLException;
import java.util.List;

/** The network access points the domain statistics refer to by id. */
public class NetworkAccessPointDataSource extends PostedRowDataSource<NetworkAccessPointRow> {

    public NetworkAccessPointDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "network_access_point", NetworkAccessPointRow.class);
    }

    public NetworkAccessPointRow insert(NetworkAccessPointRow row) throws SQLException {
        insertRow(row);
        return row;
    }

    public NetworkAccessPointRow findById(long id) throws SQLException {
        List<NetworkAccessPointRow> rows = query(NetworkAccessPointRow.class, "id = ?", null, "1", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Marks every access point to be posted to the management console (postedTime 0): its next
     * post pass sends them (ManagementConsoleManager, getRowsToPost). Returns how many.
     */
    public int postToMmc() throws SQLException {
        return clearPosted();
    }
}
