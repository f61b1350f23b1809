package com.velledex.network;

import com.velledex.packet.ip.Ipv4Packet;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Answers the DNS queries that apps send into the tunnel, and sends the engine's own lookups.
 */
public interface DnsReader {

  void start();

  void close();

  /** Handles a DNS query packet read from the tunnel, sent from {@code source} to {@code destination}. */
  void receive(InetSocketAddress source, InetSocketAddress destination, Ipv4Packet packet)
      throws IOException;

  /** Answers a packet that cannot be forwarded, such as one read while there is no connection. */
  void send(Ipv4Packet packet) throws IOException;

  /** Looks up {@code host}, its AAAA records when {@code ipv6} is set, else its A records. */
  void query(String host, boolean ipv6);

  /** Looks up {@code name}. */
  void query(String name);
}
