package com.velledex.settings.error;

/** A runtime permission that an operation needs is not granted. */
public class RpsException extends Exception {

    public final String permission;

    public RpsException(String permission) {
        super("Permission not granted: " + permission);
        this.permission = permission;
    }
}
