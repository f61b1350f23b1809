package com.velledex.packet.ip;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * An IPv4 or IPv6 packet, or the headers of one, held in a heap buffer that starts at array
 * offset 0. Fields are read by absolute index, so the buffer's position does not matter.
 */
public abstract class IpPacket {
  static final int PROTOCOL_TCP = 6;
  static final int PROTOCOL_UDP = 17;
  static final int IPV4_HEADER_LENGTH = 20;
  static final int IPV6_HEADER_LENGTH = 40;

  protected final ByteBuffer buffer;

  protected IpPacket(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public final ByteBuffer getBuffer() {
    return buffer;
  }

  /**
   * The bytes to write before any payload: from offset 0 to the buffer's limit, on a view whose
   * position the caller may consume.
   */
  public final ByteBuffer getHeaderBuffer() {
    ByteBuffer header = buffer.duplicate();
    ((Buffer) header).position(0);
    return header;
  }

  public final int getVersion() {
    return (buffer.get(0) >> 4) & 0xf;
  }

  /** Length of the IP header: the IHL field for IPv4, the fixed 40 bytes for IPv6. */
  public final int getHeaderLength() {
    return getVersion() == 4 ? (buffer.get(0) & 0xf) * 4 : IPV6_HEADER_LENGTH;
  }

  /** The protocol field for IPv4, the next-header field for IPv6. */
  public final int getProtocol() {
    return (getVersion() == 4 ? buffer.get(9) : buffer.get(6)) & 0xff;
  }

  final int getTotalLength() {
    return getVersion() == 4 ? buffer.getShort(2) & 0xffff
        : IPV6_HEADER_LENGTH + (buffer.getShort(4) & 0xffff);
  }

  /** Length of what follows the IP header: the transport header and its payload. */
  public final int getPayloadLength() {
    return getTotalLength() - getHeaderLength();
  }

  public final InetAddress getSourceAddress() {
    return getVersion() == 4 ? address(12, 4) : address(8, 16);
  }

  public final InetAddress getDestinationAddress() {
    return getVersion() == 4 ? address(16, 4) : address(24, 16);
  }

  private InetAddress address(int offset, int length) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = buffer.get(offset + i);
    }
    try {
      return InetAddress.getByAddress(bytes);
    } catch (UnknownHostException e) {
      throw new IllegalStateException(e);
    }
  }

  public final String describe() {
    return "v" + getVersion() + " protocol=" + getProtocol() + " " + getSourceAddress().getHostAddress()
        + " > " + getDestinationAddress().getHostAddress() + " length=" + getTotalLength();
  }

  /**
   * Writes an IP header without options at offset 0 of {@code out}, IPv4 when
   * {@code ipHeaderLength} is 20 and IPv6 when it is 40. For IPv4 the header checksum is filled
   * in. Addresses of the other family, or a packet longer than 65535 bytes, do not fit.
   */
  static void writeIpHeader(ByteBuffer out, int ipHeaderLength, InetAddress source,
      InetAddress destination, int protocol, int transportLength) {
    byte[] src = source.getAddress();
    byte[] dst = destination.getAddress();
    int addressLength = ipHeaderLength == IPV4_HEADER_LENGTH ? 4 : 16;
    if (src.length != addressLength || dst.length != addressLength
        || ipHeaderLength + transportLength > 0xffff) {
      throw new BufferOverflowException();
    }
    if (ipHeaderLength == IPV4_HEADER_LENGTH) {
      out.put(0, (byte) 0x45);
      out.put(1, (byte) 0);
      out.putShort(2, (short) (IPV4_HEADER_LENGTH + transportLength));
      out.putInt(4, 0x4000); // identification 0, don't fragment
      out.put(8, (byte) 64);
      out.put(9, (byte) protocol);
      out.putShort(10, (short) 0);
      putBytes(out, 12, src);
      putBytes(out, 16, dst);
      out.putShort(10, (short) checksum(0, out, 0, IPV4_HEADER_LENGTH));
    } else {
      out.putInt(0, 0x60000000);
      out.putShort(4, (short) transportLength);
      out.put(6, (byte) protocol);
      out.put(7, (byte) 64);
      putBytes(out, 8, src);
      putBytes(out, 24, dst);
    }
  }

  static int ipHeaderLengthFor(InetAddress address) {
    return address instanceof Inet4Address ? IPV4_HEADER_LENGTH : IPV6_HEADER_LENGTH;
  }

  private static void putBytes(ByteBuffer out, int offset, byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      out.put(offset + i, bytes[i]);
    }
  }

  /**
   * Sum of the TCP/UDP pseudo header for the IP header at offset 0 of {@code ip}, to be passed
   * on to {@link #checksum}.
   */
  static long pseudoHeaderSum(ByteBuffer ip, int protocol, int transportLength) {
    boolean v4 = ((ip.get(0) >> 4) & 0xf) == 4;
    return sum(0, ip, v4 ? 12 : 8, v4 ? 8 : 32) + protocol + transportLength;
  }

  /** Adds up the 16-bit big-endian words of {@code data[offset, offset + length)}. */
  static long sum(long sum, ByteBuffer data, int offset, int length) {
    int i = 0;
    for (; i + 1 < length; i += 2) {
      sum += data.getShort(offset + i) & 0xffff;
    }
    if (i < length) {
      sum += (data.get(offset + i) & 0xff) << 8;
    }
    return sum;
  }

  /** Ones' complement checksum of {@code initialSum} plus the given range. */
  static int checksum(long initialSum, ByteBuffer data, int offset, int length) {
    long s = sum(initialSum, data, offset, length);
    while ((s >> 16) != 0) {
      s = (s & 0xffff) + (s >> 16);
    }
    return (int) (~s & 0xffff);
  }
}
