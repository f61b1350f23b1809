package com.velledex.managementconsole;

import com.velledex.common.data.source.NetworkAccessPointDataSource;
import com.velledex.common.store.rows.NetworkAccessPointRow;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

/** Marks posted access points in their table. */
final class NetworkAccessPointUpdater {

    private NetworkAccessPointUpdater() {
    }

    /** The number of rows marked; 0 when the table cannot be written (logged). */
    static int markPosted(List<NetworkAccessPointRow> rows, long postedTime, NetworkAccessPointDataSource source,
            Logger log) {
        try {
            return source.markPosted(rows, postedTime);
        } catch (SQLException e) {
            log.error("Marking network access points posted", e);
            return 0;
        }
    }
}
