package com.velledex.common.data.errors;

/** A failure of the app's storage (the database or the object store) while reading or writing. */
public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
