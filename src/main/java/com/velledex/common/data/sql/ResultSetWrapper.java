package com.velledex.common.data.sql;

import android.database.Cursor;

/** The current row of a query, read by column name. */
public class ResultSetWrapper {

    private final Cursor cursor;

    public ResultSetWrapper(Cursor cursor) {
        this.cursor = cursor;
    }

    public long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public String getString(String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
