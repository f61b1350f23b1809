package com.velledex.settings;

/**
 * A task run by a scheduler; its name identifies it in logs.
 */
public interface ScheduledTask {
    String getName();
}
