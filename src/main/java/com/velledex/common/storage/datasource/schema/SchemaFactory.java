package com.velledex.common.storage.datasource.schema;

import java.util.List;

/** The name, version and CREATE statements of one of the app's databases. */
public interface SchemaFactory {

    String getDatabaseName();

    int getVersion();

    List<String> getCreateStatements();
}
