package com.velledex.common.data.row;

import com.velledex.common.data.sql.ResultSetWrapper;

/** A row of a query result; its values are read by column name. */
public class ResultRow {

    public final ResultSetWrapper values;

    public ResultRow(ResultSetWrapper values) {
        this.values = values;
    }
}
