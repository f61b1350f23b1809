package com.velledex.account;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.global.GlobalConfigListener;
import com.velledex.util.NetworkState;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * The effective optimization level (the NetworkInfo2 binding): the current network as the engine
 * context reports it, and whether a connection is optimized under the config's global section,
 * which reaches it through the managers that OptimizationLevelApiFactory registers.
 */
public class AccountDataSource implements GlobalConfigListener, NetworkState {
  private final NetworkInfoProvider networkInfoProvider;
  private final SettingsStore settings;
  private final Set<String> sessions = new LinkedHashSet<>();
  private volatile GlobalConfig global;
  private volatile boolean wifiAllowed = true;
  private volatile boolean cellularAllowed = true;

  @Inject
  public AccountDataSource(NetworkInfoProvider networkInfoProvider, SettingsStore settings) {
    this.networkInfoProvider = networkInfoProvider;
    this.settings = settings;
  }

  /** Takes the network types the section allows to be optimized, and keeps the section. */
  @Override
  public void applyGlobalConfig(GlobalConfig global) {
    this.global = global;
    wifiAllowed = global.isWifiAllowed();
    cellularAllowed = global.isCellularAllowed();
  }

  /** Reads the section it holds again. */
  @Override
  public void refresh() {
    if (global != null) {
      applyGlobalConfig(global);
    }
  }

  private ConnectionTypeInfo current() {
    return networkInfoProvider.getCurrentNetwork();
  }

  @Override
  public String getSubType() {
    return current().getSubType();
  }

  @Override
  public boolean isWifi() {
    return current().connectionType == ConnectionType.WIFI;
  }

  /** The SSID on Wi-Fi, null elsewhere. */
  @Override
  public String getNetworkId() {
    return current().getSsid();
  }

  @Override
  public String getNetworkName() {
    return current().getSsid();
  }

  @Override
  public String getNetworkAddress() {
    return current().getBssid();
  }

  /** The keys of the sessions tracked so far, comma-separated. */
  @Override
  public synchronized String getKnownNetworks() {
    return String.join(",", sessions);
  }

  /** Optimization on (a level other than "0") and cellular allowed. */
  @Override
  public boolean isCellularForwarding() {
    return cellularAllowed && isOptimizationOn();
  }

  /**
   * Exempt while optimization is off, and on a network type the config does not allow. A null
   * connection means the current one.
   */
  @Override
  public boolean isExempt(ConnectionTypeInfo connection) {
    ConnectionTypeInfo network = connection != null ? connection : current();
    boolean allowed = network.connectionType == ConnectionType.WIFI ? wifiAllowed : cellularAllowed;
    return !isOptimizationOn() || !allowed;
  }

  /** "0" while the current network is optimized, "1" while it is exempt. */
  @Override
  public String getStateCode() {
    return isExempt(null) ? "1" : "0";
  }

  /** A connection that optimization covers keeps the service running. */
  @Override
  public boolean isRestricted(ConnectionTypeInfo network) {
    return !isExempt(network);
  }

  @Override
  public synchronized void trackSession(String sessionKey) {
    if (sessionKey != null) {
      sessions.add(sessionKey);
    }
  }

  private boolean isOptimizationOn() {
    return !"0".equals(settings.getString(PreferenceKey.OPTIMIZATION_LEVEL));
  }
}
