package com.velledex.managementconsole;

/**
 * The waits of the management-console client, in milliseconds.
 */
public interface IoIntervals {

    /** The wait between two passes, and before a retry. */
    long getSleepMillis();

    /** How long a pass waits for the user to answer the phone-state permission prompt. */
    long getPermissionWaitMillis();
}
