package com.velledex.common.data.store;

/** A failure of the object store. */
public class ObjectStoreException extends Exception {

    public ObjectStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
