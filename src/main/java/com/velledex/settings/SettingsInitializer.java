package com.velledex.settings;

/**
 * Created before the management console registration starts; its callers hand it nothing and use
 * nothing of it.
 */
public class SettingsInitializer {
}
