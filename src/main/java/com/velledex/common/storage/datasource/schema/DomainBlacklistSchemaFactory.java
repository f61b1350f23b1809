package com.velledex.common.storage.datasource.schema;

import com.velledex.common.store.data.DomainBlacklistSource;
import com.velledex.common.store.data.SiteStatisticsSource;

import java.util.Arrays;
import java.util.List;

/** The blacklist database: the sites blocked and the listed domains. */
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
        return Arrays.asList(SiteStatisticsSource.CREATE_TABLE, DomainBlacklistSource.CREATE_DOMAIN_TABLE);
    }
}
