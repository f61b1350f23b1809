package com.velledex.packet.ip;

import java.nio.ByteBuffer;

/**
 * An IP packet read from the tunnel, IPv4 or IPv6, starting at offset 0 of its buffer and
 * ending at or before the buffer's limit.
 */
public class Ipv4Packet extends IpPacket {

  /**
   * @throws IllegalArgumentException when the buffer holds no whole IPv4 or IPv6 packet
   */
  public Ipv4Packet(ByteBuffer buffer) {
    super(buffer);
    int available = buffer.limit();
    if (available < IPV4_HEADER_LENGTH) {
      throw new IllegalArgumentException("Truncated packet: " + available + " bytes");
    }
    int version = getVersion();
    if (version == 4) {
      if (getHeaderLength() < IPV4_HEADER_LENGTH || getTotalLength() < getHeaderLength()) {
        throw new IllegalArgumentException("Malformed IPv4 header");
      }
    } else if (version != 6 || available < IPV6_HEADER_LENGTH) {
      throw new IllegalArgumentException("Malformed packet: version " + version);
    }
    if (getTotalLength() > available) {
      throw new IllegalArgumentException(
          "Truncated packet: length " + getTotalLength() + " > " + available + " bytes");
    }
  }
}
