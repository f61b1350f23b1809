package com.velledex.settings;

/**
 * The time source: now() in epoch milliseconds. timestamp() is the wall clock for log lines.
 */
public interface Clock {
    long now();

    static long timestamp() {
        return System.currentTimeMillis();
    }
}
