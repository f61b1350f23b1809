package com.velledex.common.data.source;

import android.content.ContentValues;

import com.velledex.common.storage.datasource.DatabaseFactory;

import java.sql.SQLException;
import java.util.List;

/** Rows that are posted to the management console once: postedTime is 0 until they are. */
public class PostedRowDataSource<T> extends StatisticDataSource {

    private final Class<T> type;

    public PostedRowDataSource(DatabaseFactory databaseFactory, String table, Class<T> type) {
        super(databaseFactory, table, type);
        this.type = type;
    }

    public List<T> getRowsToPost() throws SQLException {
        return query(type, "postedTime = 0", "id", null);
    }

    /** Marks the rows posted at postedTime and returns how many were marked. */
    public int markPosted(List<T> rows, long postedTime) throws SQLException {
        int count = 0;
        for (T row : rows) {
            try {
                long id = row.getClass().getField("id").getLong(row);
                row.getClass().getField("postedTime").setLong(row, postedTime);
                ContentValues values = new ContentValues();
                values.put("postedTime", postedTime);
                count += update(values, "id = ?", id);
            } catch (ReflectiveOperationException e) {
                throw new SQLException(e);
            }
        }
        return count;
    }

    /** Marks every row unposted, so all are posted again. */
    public int clearPosted() throws SQLException {
        ContentValues values = new ContentValues();
        values.put("postedTime", 0L);
        return update(values, null);
    }
}
