package com.velledex.network.pcap;

import com.velledex.packet.ip.IpPacket;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Where captured packets go while packet tracing is on.
 */
public interface PcapSink {

  void open(File output) throws FileNotFoundException;

  void close();

  /** Writes a packet built for the tunnel: its headers and the payload sent after them. */
  void writeIpPacket(IpPacket ipPacket, ByteBuffer payload) throws IOException;

  /** Writes a TCP packet read from the tunnel. */
  void writeTcpPacket(Ipv4Packet capturePacket, TcpPacket capturePayload) throws IOException;

  /** Writes a UDP packet read from the tunnel; the buffer holds the whole packet. */
  void writeUdpPacket(Ipv4Packet capturePacket, ByteBuffer capturePayload) throws IOException;
}
