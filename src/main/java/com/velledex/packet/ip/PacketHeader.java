package com.velledex.packet.ip;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A copy of the IP and transport headers of another packet, to send that packet's payload on
 * with the same headers.
 */
public class PacketHeader extends IpPacket {

  /** Sized for the largest headers of the addresses' family. */
  public PacketHeader(InetAddress source, InetAddress destination) {
    super(ByteBuffer.allocate(
        source instanceof Inet4Address && destination instanceof Inet4Address ? 120 : 100));
  }

  /**
   * Copies the IP header and the UDP (8 bytes) or TCP header of {@code packet}; the buffer's
   * limit marks their end.
   */
  public final void fill(Ipv4Packet packet) {
    ByteBuffer source = packet.getBuffer();
    int headerLength = packet.getHeaderLength();
    if (packet.getProtocol() == PROTOCOL_UDP) {
      headerLength += 8;
    } else if (packet.getProtocol() == PROTOCOL_TCP) {
      headerLength += ((source.get(headerLength + 12) >> 4) & 0xf) * 4;
    }
    ((Buffer) buffer).clear();
    for (int i = 0; i < headerLength; i++) {
      buffer.put(i, source.get(i));
    }
    ((Buffer) buffer).limit(headerLength);
  }
}
