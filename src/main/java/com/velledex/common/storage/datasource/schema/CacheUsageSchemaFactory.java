package com.velledex.common.storage.datasource.schema;

import com.velledex.common.data.source.CacheUsageDataSource;

import java.util.Arrays;
import java.util.List;

/** The cache-usage database: the HTTP cache's files per account. */
public class CacheUsageSchemaFactory implements SchemaFactory {

    @Override
    public String getDatabaseName() {
        return "cacheusage.db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public List<String> getCreateStatements() {
        return Arrays.asList(CacheUsageDataSource.CREATE_TABLE, CacheUsageDataSource.CREATE_STATE_TABLE);
    }
}
