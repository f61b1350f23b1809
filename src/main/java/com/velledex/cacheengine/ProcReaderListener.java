/*
 * When a setting changes, reads STATS_BY_APP and pushes that value both to the ProxyWorker and to
 * ProcReader's static field, so both hold the value just read. The directory name goes to the
 * ProcReaderManager constructor.
 */
package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.cacheengine.manager.ProcReaderManager;
import com.velledex.proxyserver.ProxyWorker;
import com.velledex.proxyserver.ProcReader;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.PreferenceKey;

final class ProcReaderListener extends ProcReaderManager
{
  final CacheEngineModule module;
  final SettingsStore settings;
  final ProxyWorker proxyWorker;

  ProcReaderListener(CacheEngineModule aThis, String dirname, SettingsStore settings, ProxyWorker proxyWorker) {
    super(dirname);
    this.module = aThis;
    this.settings = settings;
    this.proxyWorker = proxyWorker;
  }

  /**
   * The setting is read again on every change notification, so the latest stored value is always
   * used, whichever setting triggered the call.
   */
  @Override public void onSettingChanged() {
    boolean en = settings.getBoolean(PreferenceKey.STATS_BY_APP);
    Log.w("SharedPreferences", "ProcReader: " + String.valueOf(en));
    proxyWorker.setStatsByApp(en);
    // Static flag read by the proc reader
    ProcReader.statsByApp = en;
  }
}
