package com.velledex.packet.ip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The IP and UDP headers of a UDP packet, built for a payload kept elsewhere. The buffer holds
 * exactly the two headers, for the address family of the constructor's first address.
 */
public class UdpPacket extends IpPacket {
  private static final int UDP_HEADER_LENGTH = 8;

  public UdpPacket(InetAddress source, InetAddress destination) {
    super(ByteBuffer.allocate(ipHeaderLengthFor(source) + UDP_HEADER_LENGTH));
    prepare();
  }

  /** Zeroes the headers. */
  public final void reset() {
    byte[] array = buffer.array();
    Arrays.fill(array, (byte) 0);
    ((Buffer) buffer).clear();
  }

  /** Writes the version and protocol, so the headers read as an empty UDP packet. */
  public final void prepare() {
    int ipHeaderLength = buffer.capacity() - UDP_HEADER_LENGTH;
    if (ipHeaderLength == IPV4_HEADER_LENGTH) {
      buffer.put(0, (byte) 0x45);
      buffer.putShort(2, (short) buffer.capacity());
      buffer.put(9, (byte) PROTOCOL_UDP);
    } else {
      buffer.put(0, (byte) 0x60);
      buffer.putShort(4, (short) UDP_HEADER_LENGTH);
      buffer.put(6, (byte) PROTOCOL_UDP);
    }
  }

  /**
   * Builds the headers for {@code payload} (position to limit, left unmoved) sent from
   * {@code from} to {@code to}.
   *
   * @param noChecksum leaves the UDP checksum 0 ("none", IPv4 only), for a packet whose headers
   *     are stripped before it is sent
   * @throws java.nio.BufferOverflowException when the addresses are not of this header's family
   *     or the packet would be longer than 65535 bytes
   */
  public final void build(InetSocketAddress from, InetSocketAddress to, ByteBuffer payload,
      boolean noChecksum) {
    int ipHeaderLength = buffer.capacity() - UDP_HEADER_LENGTH;
    int udpLength = UDP_HEADER_LENGTH + payload.remaining();
    writeIpHeader(buffer, ipHeaderLength, from.getAddress(), to.getAddress(), PROTOCOL_UDP,
        udpLength);
    buffer.putShort(ipHeaderLength, (short) from.getPort());
    buffer.putShort(ipHeaderLength + 2, (short) to.getPort());
    buffer.putShort(ipHeaderLength + 4, (short) udpLength);
    buffer.putShort(ipHeaderLength + 6, (short) 0);
    if (!noChecksum || ipHeaderLength != IPV4_HEADER_LENGTH) {
      long sum = sum(pseudoHeaderSum(buffer, PROTOCOL_UDP, udpLength), buffer, ipHeaderLength,
          UDP_HEADER_LENGTH);
      int checksum = checksum(sum, payload, payload.position(), payload.remaining());
      // A computed 0 is sent as 0xffff, since 0 means no checksum.
      buffer.putShort(ipHeaderLength + 6, (short) (checksum == 0 ? 0xffff : checksum));
    }
    ((Buffer) buffer).clear();
  }
}
