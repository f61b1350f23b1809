package com.velledex.cacheengine.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The tun device for tests: Robolectric has no VpnService.Builder, so this records what the
 * service sets and establish() hands out a descriptor backed by TunDevice's socket pair.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

  static final List<String> addresses = new ArrayList<>();
  static final List<String> routes = new ArrayList<>();
  static final List<String> dnsServers = new ArrayList<>();
  static final List<String> disallowedApps = new ArrayList<>();
  static int mtu;

  @RealObject
  private VpnService.Builder builder;

  static void reset() {
    addresses.clear();
    routes.clear();
    dnsServers.clear();
    disallowedApps.clear();
    mtu = 0;
  }

  @Implementation
  protected VpnService.Builder setMtu(int value) {
    mtu = value;
    return builder;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(address + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(address + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) {
    disallowedApps.add(packageName);
    return builder;
  }

  @Implementation
  protected VpnService.Builder setSession(String session) {
    return builder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    return TunDevice.open();
  }
}
