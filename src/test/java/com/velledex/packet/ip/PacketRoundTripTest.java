package com.velledex.packet.ip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velledex.proxyserver.RawPacket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PacketRoundTripTest {
  private static final byte[] PAYLOAD = "hello, tunnel".getBytes(StandardCharsets.US_ASCII);

  /** Headers and payload laid out as the tunnel carries them. */
  static ByteBuffer assemble(IpPacket header, ByteBuffer payload) {
    ByteBuffer packet = ByteBuffer.allocate(2048);
    packet.put(header.getHeaderBuffer());
    packet.put(payload.duplicate());
    packet.flip();
    return packet;
  }

  /** Ones' complement sum over [offset, offset + length) plus an initial sum, folded. */
  private static int onesSum(long sum, ByteBuffer b, int offset, int length) {
    for (int i = 0; i < length; i += 2) {
      sum += ((b.get(offset + i) & 0xff) << 8) | (i + 1 < length ? b.get(offset + i + 1) & 0xff : 0);
    }
    while ((sum >> 16) != 0) {
      sum = (sum & 0xffff) + (sum >> 16);
    }
    return (int) sum;
  }

  /** The transport checksum verifies when the sum over pseudo header and segment is 0xffff. */
  private static void assertTransportChecksum(Ipv4Packet ip, ByteBuffer b) {
    boolean v4 = ip.getVersion() == 4;
    long pseudo = onesSum(0, b, v4 ? 12 : 8, v4 ? 8 : 32) + ip.getProtocol() + ip.getPayloadLength();
    assertEquals(0xffff, onesSum(pseudo, b, ip.getHeaderLength(), ip.getPayloadLength()));
  }

  @Test
  public void udpIpv4RoundTrip() throws Exception {
    InetSocketAddress from = new InetSocketAddress(InetAddress.getByName("10.8.0.1"), 5353);
    InetSocketAddress to = new InetSocketAddress(InetAddress.getByName("192.0.2.7"), 53);
    UdpPacket header = new UdpPacket(from.getAddress(), to.getAddress());
    ByteBuffer payload = ByteBuffer.wrap(PAYLOAD);
    header.build(from, to, payload, false);
    assertEquals(0, payload.position());

    ByteBuffer b = assemble(header, payload);
    Ipv4Packet ip = new Ipv4Packet(b);
    assertEquals(4, ip.getVersion());
    assertEquals(17, ip.getProtocol());
    assertEquals(from.getAddress(), ip.getSourceAddress());
    assertEquals(to.getAddress(), ip.getDestinationAddress());
    assertEquals(8 + PAYLOAD.length, ip.getPayloadLength());
    assertEquals(5353, b.getShort(20) & 0xffff);
    assertEquals(53, b.getShort(22) & 0xffff);
    assertEquals(0xffff, onesSum(0, b, 0, 20));
    assertTransportChecksum(ip, b);
  }

  @Test
  public void udpIpv6ChecksumCoversItsPseudoHeader() throws Exception {
    InetSocketAddress from = new InetSocketAddress(InetAddress.getByName("fd12:3456:789a:1::1"), 40000);
    InetSocketAddress to = new InetSocketAddress(InetAddress.getByName("2001:db8::53"), 53);
    UdpPacket header = new UdpPacket(from.getAddress(), to.getAddress());
    header.build(from, to, ByteBuffer.wrap(PAYLOAD), true);

    Ipv4Packet ip = new Ipv4Packet(assemble(header, ByteBuffer.wrap(PAYLOAD)));
    assertEquals(6, ip.getVersion());
    assertEquals(40, ip.getHeaderLength());
    assertEquals(to.getAddress(), ip.getDestinationAddress());
    assertTransportChecksum(ip, ip.getBuffer());
  }

  @Test
  public void tcpIpv4RoundTrip() throws Exception {
    InetSocketAddress from = new InetSocketAddress(InetAddress.getByName("192.0.2.80"), 443);
    InetSocketAddress to = new InetSocketAddress(InetAddress.getByName("10.8.0.1"), 51000);
    TcpPacketHeader header = new TcpPacketHeader(from.getAddress(), to.getAddress());
    ByteBuffer payload = ByteBuffer.wrap(PAYLOAD);
    header.build(from, to, 0xfffffff0L, 1001L, 0x18, 65535, payload);

    RawPacket raw = new RawPacket(1, 2048, tag -> { });
    raw.buffer.put(assemble(header, payload));
    raw.buffer.flip();
    Ipv4Packet ip = new Ipv4Packet(raw.buffer);
    TcpPacket tcp = new TcpPacket(raw, ip.getHeaderLength(), ip.getPayloadLength());
    assertEquals(443, tcp.getSourcePort());
    assertEquals(51000, tcp.getDestinationPort());
    assertEquals(0xfffffff0L, tcp.getSeq());
    assertEquals(1001L, tcp.getAck());
    assertTrue(tcp.hasFlag(16) && tcp.hasFlag(8) && !tcp.hasFlag(2));
    assertEquals("PSH|ACK", tcp.getFlagsString());
    assertEquals(20, tcp.getHeaderLength());
    byte[] read = new byte[tcp.getPayloadLength()];
    System.arraycopy(raw.buffer.array(), tcp.getPayloadOffset(), read, 0, read.length);
    assertArrayEquals(PAYLOAD, read);
    assertEquals(0xffff, onesSum(0, raw.buffer, 0, 20));
    assertTransportChecksum(ip, raw.buffer);
  }

  @Test
  public void synOptionsAreRead() throws Exception {
    // A SYN from the app with MSS 1400, SACK permitted, a timestamp and window scale 7.
    byte[] options = {2, 4, 0x05, 0x78, 4, 2, 8, 10, 0, 0, 0, 1, 0, 0, 0, 0, 1, 3, 3, 7};
    RawPacket raw = new RawPacket(1, 2048, tag -> { });
    ByteBuffer b = raw.buffer;
    b.put(0, (byte) 0x45).putShort(2, (short) (20 + 20 + options.length)).put(9, (byte) 6);
    b.put(32, (byte) (((20 + options.length) / 4) << 4)).put(33, (byte) 2);
    for (int i = 0; i < options.length; i++) {
      b.put(40 + i, options[i]);
    }
    b.limit(20 + 20 + options.length);
    Ipv4Packet ip = new Ipv4Packet(b);
    TcpPacket tcp = new TcpPacket(raw, ip.getHeaderLength(), ip.getPayloadLength());
    assertEquals(1400, tcp.getMss());
    assertEquals(7, tcp.getWindowScale());
    assertTrue(tcp.isSackAllowed() && tcp.isTimestampSet());
    assertEquals(0, tcp.getPayloadLength());
  }

  @Test
  public void malformedOrTruncatedPacketsAreRefused() throws Exception {
    InetSocketAddress from = new InetSocketAddress(InetAddress.getByName("10.8.0.1"), 1000);
    InetSocketAddress to = new InetSocketAddress(InetAddress.getByName("192.0.2.1"), 2000);
    TcpPacketHeader header = new TcpPacketHeader(from.getAddress(), to.getAddress());
    header.build(from, to, 1, 0, 2, 1024, ByteBuffer.wrap(PAYLOAD));
    ByteBuffer whole = assemble(header, ByteBuffer.wrap(PAYLOAD));

    ByteBuffer truncated = whole.duplicate();
    truncated.limit(whole.limit() - 1);
    assertThrows(IllegalArgumentException.class, () -> new Ipv4Packet(truncated));
    ByteBuffer tiny = ByteBuffer.wrap(new byte[] {0x45, 0, 0});
    assertThrows(IllegalArgumentException.class, () -> new Ipv4Packet(tiny));

    // A TCP data offset past the segment's end.
    RawPacket raw = new RawPacket(1, 2048, tag -> { });
    raw.buffer.put(whole.duplicate());
    raw.buffer.flip();
    raw.buffer.put(32, (byte) 0xf0);
    Ipv4Packet ip = new Ipv4Packet(raw.buffer);
    assertThrows(IllegalArgumentException.class,
        () -> new TcpPacket(raw, ip.getHeaderLength(), ip.getPayloadLength()));
    assertThrows(IllegalArgumentException.class,
        () -> new TcpPacket(raw, ip.getHeaderLength(), ip.getPayloadLength() + 1));
    ByteBuffer notIp = whole;
    notIp.put(0, (byte) 0x25);
    assertThrows(IllegalArgumentException.class, () -> new Ipv4Packet(notIp));
  }
}
