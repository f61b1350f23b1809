package com.velledex.common.data.source;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velledex.common.storage.datasource.DatabaseFactory;

import java.sql.SQLException;

/** Whether each Wi-Fi network (SSID) was found secured, as last recorded. */
public class SsidDataSource extends StatisticDataSource {

    public static final String CREATE_TABLE =
            "CREATE TABLE ssid_state (ssid TEXT PRIMARY KEY, secured INTEGER, updatedTime INTEGER)";

    public SsidDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "ssid_state", null);
    }

    /** Records the SSID as secured or not; clear forgets it. */
    public void update(String ssid, Boolean secured, boolean clear) throws SQLException {
        if (clear) {
            delete("ssid = ?", ssid);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("secured", secured);
        values.put("updatedTime", System.currentTimeMillis());
        open();
        try {
            database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** Whether the SSID was found secured, or null when nothing is recorded for it. */
    public Boolean getSecured(String ssid) throws SQLException {
        open();
        try (Cursor cursor = database.rawQuery("SELECT secured FROM ssid_state WHERE ssid = ?", new String[]{ssid})) {
            return !cursor.moveToFirst() || cursor.isNull(0) ? null : cursor.getInt(0) != 0;
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }
}
