package com.velledex.common.storage.source;

import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSettingsSource;

/** The user statistics as the aggregator sees them: the daily table, or the monthly one. */
public class UserStatisticDataSource extends TransactionalStatisticSource {

    public UserStatisticDataSource(DatabaseFactory databaseFactory, String table, DataUsageSettingsSource settings) {
        super(databaseFactory, table, settings);
    }
}
