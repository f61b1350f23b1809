package com.velledex.packet.ip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The IP and TCP headers (no TCP options) of a TCP segment, built for a payload kept elsewhere.
 * The buffer holds exactly the two headers, for the address family of the constructor's first
 * address.
 */
public class TcpPacketHeader extends IpPacket {
  private static final int TCP_HEADER_LENGTH = 20;

  public TcpPacketHeader(InetAddress source, InetAddress destination) {
    super(ByteBuffer.allocate(ipHeaderLengthFor(source) + TCP_HEADER_LENGTH));
  }

  public final int getTcpHeaderLength() {
    return TCP_HEADER_LENGTH;
  }

  /**
   * Builds the headers for {@code payload} (position to limit, left unmoved; null for none) with
   * the checksums filled in.
   *
   * @param flags the TCP flag bits, e.g. 0x12 for SYN+ACK
   * @throws java.nio.BufferOverflowException when the addresses are not of this header's family
   *     or the packet would be longer than 65535 bytes
   */
  public final void build(InetSocketAddress from, InetSocketAddress to, long seq, long ack,
      int flags, int window, ByteBuffer payload) {
    int ipHeaderLength = buffer.capacity() - TCP_HEADER_LENGTH;
    int payloadLength = payload == null ? 0 : payload.remaining();
    int tcpLength = TCP_HEADER_LENGTH + payloadLength;
    writeIpHeader(buffer, ipHeaderLength, from.getAddress(), to.getAddress(), PROTOCOL_TCP,
        tcpLength);
    buffer.putShort(ipHeaderLength, (short) from.getPort());
    buffer.putShort(ipHeaderLength + 2, (short) to.getPort());
    buffer.putInt(ipHeaderLength + 4, (int) seq);
    buffer.putInt(ipHeaderLength + 8, (int) ack);
    buffer.put(ipHeaderLength + 12, (byte) ((TCP_HEADER_LENGTH / 4) << 4));
    buffer.put(ipHeaderLength + 13, (byte) flags);
    buffer.putShort(ipHeaderLength + 14, (short) window);
    buffer.putInt(ipHeaderLength + 16, 0); // checksum, urgent pointer
    long sum = sum(pseudoHeaderSum(buffer, PROTOCOL_TCP, tcpLength), buffer, ipHeaderLength,
        TCP_HEADER_LENGTH);
    buffer.putShort(ipHeaderLength + 16, (short) (payload == null ? checksum(sum, buffer, 0, 0)
        : checksum(sum, payload, payload.position(), payloadLength)));
    ((Buffer) buffer).clear();
  }
}
