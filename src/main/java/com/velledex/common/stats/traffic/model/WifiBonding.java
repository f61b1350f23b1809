package com.velledex.common.stats.traffic.model;

/** Wi-Fi bonding (Wi-Fi Boost) as traffic records note it. */
public final class WifiBonding {

  private WifiBonding() {
  }

  /** Whether bonding was on when the traffic passed. */
  public enum Status {
    WIFI_BONDING_ENABLED,
    WIFI_BONDING_DISABLED
  }
}
