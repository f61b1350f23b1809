package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.stats.traffic.model.WifiBonding;
import com.velledex.proxyserver.stats.ProxyStatsCollector;

import java.util.Date;

/**
 * Counts the bytes the relays pass, by protocol, connection type and app, and keeps when the
 * engine was last active.
 */
public class TrafficStatsRecorder extends ProxyStatsCollector implements ConfigData {

  private volatile Date activeSince;

  /** Adds one transfer: {@code bytesOut} sent to {@code hostAddress}, {@code bytesIn} received. */
  public void record(String label, String port, String hostAddress, long bytesOut, long bytesIn,
      String protocol, ConnectionType connectionType, int networkFlags, String app,
      long accessPointId, int proxyId, boolean dnsRaceWon, WifiBonding.Status bonding) {
    String key = protocol + "." + connectionType + "." + (app == null ? "unknown" : app);
    add(key + ".out", bytesOut);
    add(key + ".in", bytesIn);
    if (bonding == WifiBonding.Status.WIFI_BONDING_ENABLED) {
      add(protocol + ".bonded", bytesOut + bytesIn);
    }
  }

  /** The engine went dormant: the active period ends. */
  public void markDormant() {
    add("dormant", 1);
  }

  /** When the engine became active, or null while it is not. */
  public void setActiveSince(Date activeSince) {
    this.activeSince = activeSince;
  }

  public Date getActiveSince() {
    return activeSince;
  }
}
