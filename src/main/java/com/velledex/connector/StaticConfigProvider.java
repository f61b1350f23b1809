/*
 * Returns to every caller the one SocketProtector stored statically by setConfig, or null before
 * it is set.
 */
package com.velledex.connector;

public final class StaticConfigProvider implements ConfigProvider {

  private static SocketProtector sharedConfig;

  @Override
  public final SocketProtector getConfig() {
    return sharedConfig;
  }

  public static void setConfig(SocketProtector config) {
    StaticConfigProvider.sharedConfig = config;
  }

}
