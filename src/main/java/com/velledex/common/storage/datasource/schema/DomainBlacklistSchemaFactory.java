package com.velledex.common.storage.datasource.schema;

import com.velledex.common.store.data.SiteStatisticsSource;

import java.util.Collections;
import java.util.List;

/** The blacklist database: the sites blocked. */
public class DomainBlacklistSchemaFactory implements SchemaFactory {

    @Override
    public String getDatabaseName() {
        return "blacklist.db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public List<String> getCreateStatements() {
        return Collections.singletonList(SiteStatisticsSource.CREATE_TABLE);
    }
}
