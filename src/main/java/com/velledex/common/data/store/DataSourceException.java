package com.velledex.common.data.store;

/** A data source could not answer. */
public class DataSourceException extends ObjectStoreException {

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
