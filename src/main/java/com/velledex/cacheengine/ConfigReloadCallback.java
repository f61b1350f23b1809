package com.velledex.cacheengine;

import com.velledex.common.config.MoboConfig;
import com.velledex.settings.Callback;
import com.velledex.settings.UserSettings;

/**
 * Registered with MoboConfigInstance by UserSettingsFactory: each reloaded config goes out on the
 * event bus through the user settings, for the config listeners registered there.
 */
final class ConfigReloadCallback implements Callback<MoboConfig> {
  final CacheEngineModule module;
  final UserSettings userSettings;

  ConfigReloadCallback(CacheEngineModule module, UserSettings userSettings) {
    this.module = module;
    this.userSettings = userSettings;
  }

  @Override
  public void callback(MoboConfig config) {
    userSettings.postConfig(config);
  }
}
