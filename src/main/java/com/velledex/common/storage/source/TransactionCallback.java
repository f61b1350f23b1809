package com.velledex.common.storage.source;

import java.sql.SQLException;

/** Work run inside one database transaction. */
public interface TransactionCallback {

    void run() throws SQLException;
}
