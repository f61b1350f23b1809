package com.velledex.common.storage.datasource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velledex.common.client.ClientContext;
import com.velledex.common.storage.datasource.schema.SchemaFactory;

/**
 * Opens one SQLite database, created from its schema factory's statements on first use. The data
 * sources of one factory share the database this returns.
 */
public class DatabaseFactory {

    private final SQLiteOpenHelper helper;

    public DatabaseFactory(Context context, final SchemaFactory schemaFactory, ClientContext clientContext) {
        helper = new SQLiteOpenHelper(context, schemaFactory.getDatabaseName(), null, schemaFactory.getVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schemaFactory.getCreateStatements()) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }
}
