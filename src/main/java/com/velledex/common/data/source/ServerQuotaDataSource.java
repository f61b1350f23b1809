package com.velledex.common.data.source;

import android.content.ContentValues;

import com.velledex.common.storage.datasource.DatabaseFactory;

import java.sql.SQLException;

/** The bytes used of each server's quota, as last flushed. */
public class ServerQuotaDataSource extends StatisticDataSource {

    public static final String CREATE_TABLE =
            "CREATE TABLE server_quota (server TEXT PRIMARY KEY, usedBytes INTEGER, updatedTime INTEGER)";

    public ServerQuotaDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "server_quota", null);
    }

    public long getUsedBytes(String server) throws SQLException {
        return queryLong("SELECT usedBytes FROM server_quota WHERE server = ?", server);
    }

    public void setUsedBytes(String server, long usedBytes) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("server", server);
        values.put("usedBytes", usedBytes);
        values.put("updatedTime", System.currentTimeMillis());
        open();
        try {
            database.insertWithOnConflict(table, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }
}
