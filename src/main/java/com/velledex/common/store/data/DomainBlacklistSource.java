package com.velledex.common.store.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.velledex.common.storage.datasource.DatabaseFactory;

import java.sql.SQLException;
import java.util.Map;

/**
 * The blacklist database: the sites blocked (the blocked_site table of the parent class) and the
 * listed domains, each with its category flag and the version of the list it came in.
 */
public class DomainBlacklistSource extends SiteStatisticsSource {

    public static final String CREATE_DOMAIN_TABLE = "CREATE TABLE blacklisted_domain (domain TEXT PRIMARY KEY,"
            + " category INTEGER, version TEXT)";

    public DomainBlacklistSource(DatabaseFactory databaseFactory) {
        super(databaseFactory);
    }

    /** The category flag of the first of the names that is listed, 0 when none is. */
    public int getCategory(String... domains) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT category FROM blacklisted_domain WHERE domain IN (");
        for (int i = 0; i < domains.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(") ORDER BY length(domain) DESC LIMIT 1");
        return (int) queryLong(sql.toString(), (Object[]) domains);
    }

    /** The version of the listed domains, empty when none are listed. */
    public String getVersion() throws SQLException {
        open();
        try (Cursor cursor = database.rawQuery("SELECT version FROM blacklisted_domain LIMIT 1", null)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** Replaces the listed domains (domain to category flag) with those of the given version. */
    public void replaceDomains(String version, Map<String, Integer> domains) throws SQLException {
        open();
        database.beginTransaction();
        try {
            database.delete("blacklisted_domain", null, null);
            for (Map.Entry<String, Integer> entry : domains.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("domain", entry.getKey());
                values.put("category", entry.getValue());
                values.put("version", version);
                database.insertOrThrow("blacklisted_domain", null, values);
            }
            database.setTransactionSuccessful();
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        } finally {
            database.endTransaction();
        }
    }
}
