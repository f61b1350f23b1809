package com.velledex.common.data.sql;

import java.sql.SQLException;

/** Handed each row of a query in turn; returning false stops the iteration. */
public interface SqlCallback {

    boolean onRow(SqlStatement statement, ResultSetWrapper row) throws SQLException;
}
