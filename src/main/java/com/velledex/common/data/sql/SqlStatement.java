package com.velledex.common.data.sql;

/** The query whose rows a SqlCallback is given. */
public class SqlStatement {

    public final String sql;

    public SqlStatement(String sql) {
        this.sql = sql;
    }
}
