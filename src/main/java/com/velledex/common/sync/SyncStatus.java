package com.velledex.common.sync;

/** How an account's last sync ended; the system info prints it by name. */
public enum SyncStatus {
    SUCCEEDED,
    FAILED
}
