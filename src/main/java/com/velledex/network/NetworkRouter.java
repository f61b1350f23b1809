package com.velledex.network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.packet.ip.IpPacket;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Network device that provides the I/O for IP datagrams.
 */
public interface NetworkRouter {

  /**
   * Returns the valid IP addresses of the current interface.
   */
  ValidAddress getValidAddress(boolean isPrimary);
  /**
   * Overload that also takes the connection type the address is wanted for.
   */
  ValidAddress getValidAddress(boolean isPrimary, ConnectionType connectionType);

  /**
   * @return true if a valid address has been assigned
   */
  boolean hasValidAddress();

  void pause(boolean shouldPause);

  void restart(String key);

  void restart(String key, long delay, boolean skipHaltProxy);

  /**
   * Captures a TCP packet.
   * @param capturePacket packet to capture
   * @param capturePayload TCP portion of the packet
   */
  void capture(Ipv4Packet capturePacket, TcpPacket capturePayload);

  /**
   * Captures a UDP packet.
   * @param capturePacket packet to capture
   * @param capturePayload buffer holding the {@code capturePacket}
   */
  void capture(Ipv4Packet capturePacket, ByteBuffer capturePayload);

  /**
   * Writes a packet with its payload.
   */
  long write(IpPacket capturePacket, ByteBuffer payload) throws IOException;

  /**
   * Creates a reader for a UDP flow.
   */
  UdpTunnelReader createUDPReader(InetSocketAddress resolverAddress, InetSocketAddress sourceAddress);

  /**
   * Called when connectivity is available.
   */
  void onConnectivity(ConnectionType connectionType);

  /**
   * Called when there is no connectivity.
   */
  void onNoConnectivity(ConnectionType connectionType);

  /**
   * Called when the connection type changes.
   */
  void onConnectionChange(ConnectionType lastConnectionType, boolean successFailureRequired);

  /**
   * Called when apps incompatible with the proxy are in the foreground.
   */
  void handleIncompatibleForegroundApps(ForegroundAppHandler foregroundAppHandler);

  /**
   * Creates a DNS reader for the given addresses.
   */
  DnsReader createDNSReader(InetSocketAddress mCaptureEndpoint, InetSocketAddress sourceAddress);

  /**
   * @return true if safe DNS is ready
   */
  boolean isSafeDnsReady() throws AgentNotFoundException;
   /**
     * Returns the timestamp of the last TCP activity.
     * @return System.currentTimeMillis at last activity
     */
  long getLastTcpActivityTimestamp();

  /**
   * Container class for a local interface's IP addresses.
   */
  public static final class ValidAddress {
    /**
     * Null means no address is assigned. The field is typed InetAddress, so the setter accepts any
     * address family.
     */
    InetAddress ipv4Address = null;
    Inet6Address ipv6Address;

    public final InetAddress getIpv4Address() {
      return ipv4Address;
    }
    public final void setIpv4Address(InetAddress ipv4Address) {
      this.ipv4Address = ipv4Address;
    }
    /**
     * Checks only for null, not for the address family.
     */
    public final boolean hasIpv4Address() {
      return ipv4Address != null;
    }
    public final boolean hasIpv6Address() {
      return ipv6Address != null;
    }
    public final void setIpv6Address(Inet6Address ipv6Address) {
      this.ipv6Address = ipv6Address;
    }
    @Override
    public final String toString() {
      // Missing addresses print as "null".
      return "ipv4Addr=" + ipv4Address + " ipv6Addr=" + ipv6Address;
    }
  }
}
