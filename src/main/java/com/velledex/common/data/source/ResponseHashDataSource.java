package com.velledex.common.data.source;

import com.velledex.common.storage.datasource.DatabaseFactory;

/** Hashes of responses seen per domain. */
public class ResponseHashDataSource extends StatisticDataSource {

    public static final String CREATE_TABLE =
            "CREATE TABLE response_hash (id INTEGER PRIMARY KEY AUTOINCREMENT, domain TEXT, hash TEXT, timestamp INTEGER)";

    public ResponseHashDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "response_hash", null);
    }
}
