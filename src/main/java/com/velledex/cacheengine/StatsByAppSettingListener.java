package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ProcReaderManager;
import com.velledex.proxyserver.ProcReader;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

/**
 * Built by ProcReaderFactory for the STATS_BY_APP key: turns the proc reader's per-app reading on
 * or off with the setting.
 */
final class StatsByAppSettingListener extends ProcReaderManager {
  final CacheEngineModule module;
  final SettingsStore settingsStore;
  final ProcReader procReader;

  StatsByAppSettingListener(CacheEngineModule module, String key, SettingsStore settingsStore,
      ProcReader procReader) {
    super(key);
    this.module = module;
    this.settingsStore = settingsStore;
    this.procReader = procReader;
  }

  @Override
  protected void onSettingChanged() {
    ProcReader.statsByApp = settingsStore.getBoolean(PreferenceKey.fromKey(key));
  }
}
