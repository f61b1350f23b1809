package com.velledex.cacheengine.vpn;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Robolectric protects only stream sockets; the JVM's datagram sockets never go through the test
 * tun, so protecting them succeeds as well.
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

  @Implementation
  protected boolean protect(DatagramSocket socket) {
    return true;
  }
}
