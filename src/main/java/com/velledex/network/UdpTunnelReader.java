package com.velledex.network;

import com.velledex.packet.ip.Ipv4Packet;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A reader that relays one UDP flow between the tunnel and a datagram channel.
 */
public interface UdpTunnelReader {

  boolean start();

  void stop();

  void close();

  int getId();

  /** Sends the packet's UDP payload to the server. */
  void sendPacket(Ipv4Packet packet);

  /** Writes the packet back into the tunnel. */
  void writeToChannel(Ipv4Packet packet) throws IOException;

  int getLocalPort();

  long getLastActivity();

  InetSocketAddress getServerAddress();

  InetSocketAddress getLocalAddressInside();

  int getProtocol();
}
