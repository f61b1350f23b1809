package com.velledex.cacheengine.manager;

/**
 * The watcher of the device's apps that the reminder handler is built with (ReminderType); its
 * callers name the type only and call nothing on it.
 */
public interface AppWatcher {
}
