package com.velledex.cacheengine.manager;

/**
 * The carrier's settings that the reminder handler is built with (ReminderType); its callers name
 * the type only and call nothing on it.
 */
public interface CarrierSettings {
}
