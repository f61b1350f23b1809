/*
 * Process-wide static holder for one NetworkRouter: setSettings stores it, and every instance's
 * getSettings returns that value, null until set.
 */
package com.velledex.network;

/** Shared settings. */
public final class SharedSettingsHolder implements SettingsProvider {

  private static NetworkRouter settings;

  @Override
  public final NetworkRouter getSettings() {
    return settings;
  }

  public static void setSettings(final NetworkRouter settings) {
    SharedSettingsHolder.settings = settings;
  }
}
