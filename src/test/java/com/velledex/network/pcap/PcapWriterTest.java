package com.velledex.network.pcap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.packet.ip.TcpPacketHeader;
import com.velledex.packet.ip.UdpPacket;
import com.velledex.proxyserver.RawPacket;

import io.pkts.Pcap;
import io.pkts.packet.IPv4Packet;
import io.pkts.packet.TransportPacket;
import io.pkts.packet.impl.AbstractPacket;
import io.pkts.protocol.Protocol;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PcapWriterTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static final InetSocketAddress APP = new InetSocketAddress(address("10.8.0.1"), 40001);
  private static final InetSocketAddress SERVER = new InetSocketAddress(address("192.0.2.9"), 53);

  private static InetAddress address(String literal) {
    try {
      return InetAddress.getByName(literal);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A whole packet in a raw tunnel buffer, as the service reads it. */
  private static RawPacket readFromTunnel(ByteBuffer headers, byte[] payload) {
    RawPacket raw = new RawPacket(1, 2048, tag -> { });
    raw.buffer.put(headers).put(payload);
    raw.buffer.flip();
    return raw;
  }

  @Test
  public void capturedPacketsReadBackAsValidPcap() throws Exception {
    byte[] query = "query".getBytes(StandardCharsets.US_ASCII);
    byte[] answer = "answer!".getBytes(StandardCharsets.US_ASCII);
    byte[] request = "GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    byte[] response = "HTTP/1.1 204\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    File file = folder.newFile("trace.pcap");
    PcapSink writer = new PcapWriter();
    writer.open(file);

    // UDP from the app, read from the tunnel.
    UdpPacket udpOut = new UdpPacket(APP.getAddress(), SERVER.getAddress());
    udpOut.build(APP, SERVER, ByteBuffer.wrap(query), false);
    RawPacket udpRaw = readFromTunnel(udpOut.getHeaderBuffer(), query);
    writer.writeUdpPacket(new Ipv4Packet(udpRaw.buffer), udpRaw.buffer);

    // The UDP answer, built for the tunnel.
    UdpPacket udpIn = new UdpPacket(SERVER.getAddress(), APP.getAddress());
    udpIn.build(SERVER, APP, ByteBuffer.wrap(answer), false);
    writer.writeIpPacket(udpIn, ByteBuffer.wrap(answer));

    // TCP from the app, read from the tunnel.
    InetSocketAddress web = new InetSocketAddress(SERVER.getAddress(), 80);
    TcpPacketHeader tcpOut = new TcpPacketHeader(APP.getAddress(), web.getAddress());
    tcpOut.build(APP, web, 100, 200, 0x18, 65535, ByteBuffer.wrap(request));
    RawPacket tcpRaw = readFromTunnel(tcpOut.getHeaderBuffer(), request);
    Ipv4Packet tcpIp = new Ipv4Packet(tcpRaw.buffer);
    writer.writeTcpPacket(tcpIp, new TcpPacket(tcpRaw, tcpIp.getHeaderLength(), tcpIp.getPayloadLength()));

    // The TCP answer, built for the tunnel.
    TcpPacketHeader tcpIn = new TcpPacketHeader(web.getAddress(), APP.getAddress());
    tcpIn.build(web, APP, 200, 100 + request.length, 0x18, 65535, ByteBuffer.wrap(response));
    writer.writeIpPacket(tcpIn, ByteBuffer.wrap(response));
    writer.close();

    // Once closed, writes are dropped.
    long length = file.length();
    writer.writeIpPacket(udpIn, ByteBuffer.wrap(answer));
    assertEquals(length, file.length());

    final List<AbstractPacket> packets = new ArrayList<>();
    Pcap pcap = Pcap.openStream(file);
    pcap.loop(packet -> packets.add((AbstractPacket) packet));
    pcap.close();

    assertEquals(4, packets.size());
    int[][] ports = {{40001, 53}, {53, 40001}, {40001, 80}, {80, 40001}};
    byte[][] payloads = {query, answer, request, response};
    for (int i = 0; i < 4; i++) {
      Protocol protocol = i < 2 ? Protocol.UDP : Protocol.TCP;
      assertTrue(packets.get(i).hasProtocol(protocol));
      IPv4Packet ip = (IPv4Packet) packets.get(i).getPacket(Protocol.IPv4);
      assertTrue(ip.verifyIpChecksum());
      TransportPacket transport = (TransportPacket) packets.get(i).getPacket(protocol);
      assertEquals(ports[i][0], transport.getSourcePort());
      assertEquals(ports[i][1], transport.getDestinationPort());
      assertArrayEquals(payloads[i], ((AbstractPacket) transport).getPayload().getArray());
    }
  }
}
