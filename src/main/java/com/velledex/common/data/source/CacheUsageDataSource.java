package com.velledex.common.data.source;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velledex.cache.entry.CacheEntry;
import com.velledex.common.data.sql.ResultSetWrapper;
import com.velledex.common.data.sql.SqlCallback;
import com.velledex.common.data.sql.SqlStatement;
import com.velledex.common.storage.datasource.DatabaseFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * The files of the HTTP cache per account (entries of key, size and time), with the state of the
 * usage analysis: the account being analysed and the time of the last consistency check.
 */
public class CacheUsageDataSource extends StatisticDataSource {

    public static final String CREATE_TABLE = "CREATE TABLE cache_usage (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " acct_uid INTEGER, lookup_key TEXT, file_size INTEGER, file_timestamp INTEGER,"
            + " UNIQUE (acct_uid, lookup_key))";
    public static final String CREATE_STATE_TABLE = "CREATE TABLE cache_usage_state (name TEXT PRIMARY KEY, value INTEGER)";

    private static final String ANALYZING_ACCOUNT = "analyzing_account";
    private static final String LAST_CHECK_TIME = "last_check_time";

    public CacheUsageDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "cache_usage", null);
    }

    /** The number of entries of the account. */
    public int getUsage(int acctUid) throws SQLException {
        return (int) queryLong("SELECT COUNT(*) FROM cache_usage WHERE acct_uid = ?", acctUid);
    }

    public long getTotalBytes(int acctUid) throws SQLException {
        return queryLong("SELECT SUM(file_size) FROM cache_usage WHERE acct_uid = ?", acctUid);
    }

    /** Stores the entry, replacing the account's entry of the same key. */
    public void recordUsage(int acctUid, CacheEntry entry) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("acct_uid", acctUid);
        values.put("lookup_key", entry.key);
        values.put("file_size", entry.size);
        values.put("file_timestamp", entry.lastModified);
        open();
        try {
            database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** Takes the keys of the account's files that were removed, and drops their entries. */
    public void addEntries(int acctUid, List<String> removedKeys) throws SQLException {
        for (String key : removedKeys) {
            delete("acct_uid = ? AND lookup_key = ?", acctUid, key);
        }
    }

    public CacheEntry lookupEntry(int acctUid, String key) throws SQLException {
        open();
        try (Cursor cursor = database.rawQuery("SELECT file_size, file_timestamp FROM cache_usage"
                + " WHERE acct_uid = ? AND lookup_key = ?", new String[]{String.valueOf(acctUid), key})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new CacheEntry(key, cursor.isNull(0) ? null : cursor.getLong(0), cursor.getLong(1));
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** Hands the account's entries to the callback, oldest first, until it returns false. */
    public void forEachEntry(int acctUid, SqlCallback callback) throws SQLException {
        SqlStatement statement = new SqlStatement("SELECT * FROM cache_usage WHERE acct_uid = ? ORDER BY file_timestamp, id");
        open();
        try (Cursor cursor = database.rawQuery(statement.sql, new String[]{String.valueOf(acctUid)})) {
            ResultSetWrapper row = new ResultSetWrapper(cursor);
            while (cursor.moveToNext() && callback.onRow(statement, row)) {
                // the callback decides whether to go on
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public int deleteEntries(int acctUid) throws SQLException {
        return delete("acct_uid = ?", acctUid);
    }

    /** Deletes the account's entries, or all of them when acctUid is null, and ends any analysis. */
    public void reset(Integer acctUid) throws SQLException {
        if (acctUid == null) {
            deleteAll();
        } else {
            deleteEntries(acctUid);
        }
        open();
        database.delete("cache_usage_state", "name = ?", new String[]{ANALYZING_ACCOUNT});
    }

    public Integer getAnalyzingAccount() throws SQLException {
        open();
        try (Cursor cursor = database.rawQuery("SELECT value FROM cache_usage_state WHERE name = ?",
                new String[]{ANALYZING_ACCOUNT})) {
            return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : null;
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public void setAnalyzingAccount(int acctUid) throws SQLException {
        setState(ANALYZING_ACCOUNT, acctUid);
    }

    /** The time of the last consistency check, 0 before the first. */
    public long getTotalUsage() throws SQLException {
        return queryLong("SELECT value FROM cache_usage_state WHERE name = ?", LAST_CHECK_TIME);
    }

    public void setLastCheckTime(long time) throws SQLException {
        setState(LAST_CHECK_TIME, time);
    }

    private void setState(String name, long value) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        open();
        try {
            database.insertWithOnConflict("cache_usage_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }
}
