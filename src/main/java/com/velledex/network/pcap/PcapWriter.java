/*
 * Converts the program's own IP, TCP and UDP packet objects into pkts packet objects and appends
 * them to a pcap file. open creates the output stream with a default global header and close
 * releases it. The three write methods add records only while a file is open, and all three work
 * under one lock. Each record is built from a fixed Ethernet frame, a pcap record header with the
 * current time, the IP header, the transport header and the payload, each wrapped as a slice of a
 * backing array.
 */
package com.velledex.network.pcap;

import io.pkts.PcapOutputStream;
import io.pkts.buffer.Buffer;
import io.pkts.buffer.Buffers;
import io.pkts.frame.PcapGlobalHeader;
import io.pkts.frame.PcapRecordHeader;
import io.pkts.packet.IPPacket;
import io.pkts.packet.MACPacket;
import io.pkts.packet.impl.IPv4PacketImpl;
import io.pkts.packet.impl.IPv6PacketImpl;
import io.pkts.packet.impl.MACPacketImpl;
import io.pkts.packet.impl.PCapPacketImpl;
import io.pkts.packet.impl.TcpPacketImpl;
import io.pkts.packet.impl.UdpPacketImpl;

import com.velledex.core.io.PcapUtils;
import com.velledex.packet.ip.IpPacket;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.packet.ip.TcpPacketHeader;
import com.velledex.packet.ip.UdpPacket;
import com.velledex.settings.logging.LoggerProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Writes captured TCP and UDP packets to a PCAP file. Thread safe.
 */
public class PcapWriter implements PacketCapture {
  private static final Logger LOG = LoggerProvider.INSTANCE.getLogger(PcapWriter.class.getSimpleName());

  /**
   * Fake ethernet header with ether type of 0x0800
   */
  private static final byte[] ETHERNET_HEADER = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      8, 0
  };

  /**
   * Guards pcapWriter so that open, close and writes from different threads do not interleave.
   */
  private final Object lock = new Object();
  private final Buffer packetFactory;
  /**
   * Null while no file is open; writes then drop their packet without error.
   */
  private PcapOutputStream pcapWriter;

  public PcapWriter() {
    packetFactory = Buffers.wrap(ETHERNET_HEADER);
  }

  @Override
  public final void open(File output) throws FileNotFoundException {
    // The file is truncated; if a writer is already open, that writer is kept.
    FileOutputStream outputStream = new FileOutputStream(output, false);
    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
    synchronized (lock) {
      if (pcapWriter == null) {
        pcapWriter = PcapOutputStream.create(PcapGlobalHeader.createDefaultHeader(), bufferedOutputStream);
      }
    }
    LOG.warn("Pcap file: {}", output);
  }

  @Override
  public final void close() {
    // Clearing the field makes later writes no-ops until open is called again.
    synchronized (lock) {
      PcapUtils.closeQuietly(pcapWriter);
      pcapWriter = null;
    }
    LOG.warn("Closed pcap file");
  }

  @Override
  public final void writeIpPacket(IpPacket ipPacket, ByteBuffer payload) throws IOException {

    TcpPacketImpl tcpPacket = null;
    UdpPacketImpl udpPacket = null;

    // 6 and 17 are the IP protocol numbers for TCP and UDP; another protocol, or a packet not of
    // the expected class, leaves both objects null and nothing is written.
    switch (ipPacket.getProtocol()) {
      case 6:
        if (ipPacket instanceof TcpPacketHeader) {
          TcpPacketHeader tcpPacketHeader = (TcpPacketHeader) ipPacket;
          // Buffers.wrap takes start and end indices: with a 20-byte IP header and a 32-byte TCP
          // header the header slice is 20 to 52, and a payload at position 20 with 100 bytes
          // remaining becomes 20 to 120.
          tcpPacket = new TcpPacketImpl(toPacket(ipPacket),
              Buffers.wrap(
                  ipPacket.getBuffer().array(),
                  ipPacket.getHeaderLength(),
                  ipPacket.getHeaderLength() + tcpPacketHeader.getTcpHeaderLength()),
              null,
              payload == null ? null :
                  Buffers.wrap(payload.array(),
                      payload.position(),
                      payload.position() + payload.remaining()));
        }
        break;
      case 17:
        if (ipPacket instanceof UdpPacket) {
          // The UDP header is the fixed 8 bytes after the IP header, for example 20 to 28.
          udpPacket = new UdpPacketImpl(toPacket(ipPacket),
              Buffers.wrap(ipPacket.getBuffer().array(), ipPacket.getHeaderLength(), ipPacket.getHeaderLength() + 8),
              payload != null ?
                  Buffers.wrap(payload.array(), payload.position(), payload.position() + payload.remaining()) : null
          );
        }
        break;
      default:
        LOG.warn("Unhandled protocol: {}", ipPacket.getProtocol());
        break;
    }

    // Packets are built outside the lock, so the lock is held only while appending to the file.
    synchronized (lock) {
      if (pcapWriter != null) {
        if (tcpPacket != null) {
          tcpPacket.write(pcapWriter);
        } else if (udpPacket != null) {
          udpPacket.write(pcapWriter);
        }
      }
    }
  }

  @Override
  public final void writeTcpPacket(Ipv4Packet capturePacket, TcpPacket capturePayload)
      throws IOException {

    TcpPacketImpl rawPacket = null;
    switch (capturePacket.getProtocol()) {
      case 6:
        // Header and payload come from the TcpPacket's own buffer; a zero-length payload is
        // written with no payload buffer.
        rawPacket = new TcpPacketImpl(
            toPacket(capturePacket),
            Buffers.wrap(
                capturePayload.getPacket().buffer.array(),
                capturePacket.getHeaderLength(),
                capturePacket.getHeaderLength() + capturePayload.getHeaderLength()),
            null,
            capturePayload.getPayloadLength() == 0 ? null :
                Buffers.wrap(
                    capturePayload.getPacket().buffer.array(),
                    capturePayload.getPayloadOffset(),
                    capturePayload.getPayloadOffset() + capturePayload.getPayloadLength()));
        break;
      default:
        LOG.warn("Unhandled protocol: {}", capturePacket.getProtocol());
        break;
    }

    synchronized (lock) {
      if (pcapWriter != null && rawPacket != null) {
        rawPacket.write(pcapWriter);
      }
    }
  }

  @Override
  public final void writeUdpPacket(Ipv4Packet capturePacket, ByteBuffer capturePayload)
      throws IOException {

    UdpPacketImpl rawPacket = null;
    switch (capturePacket.getProtocol()) {
      case 17:
        // capturePayload holds the whole datagram. Example: a 20-byte IP header and a payload
        // length of 48 give a header of 20 to 28 and a payload of 28 to 68.
        rawPacket = new UdpPacketImpl(
            toPacket(capturePacket),
            Buffers.wrap(
                capturePayload.array(),
                capturePacket.getHeaderLength(),
                capturePacket.getHeaderLength() + 8),
            capturePacket.getPayloadLength() == 0 ? null :
                Buffers.wrap(
                    capturePayload.array(),
                    capturePacket.getHeaderLength() + 8,
                    capturePacket.getHeaderLength() + capturePacket.getPayloadLength()));
        break;
      default:
        LOG.warn("Unhandled protocol: {}", capturePacket.getProtocol());
        break;
    }

    synchronized (lock) {
      if (pcapWriter != null && rawPacket != null) {
        rawPacket.write(pcapWriter);
      }
    }
  }

  /**
   * Two overloads let both packet types reach the same three-argument builder.
   */
  private IPPacket toPacket(Ipv4Packet capturePacket) throws IOException {
    return toPacket(
        capturePacket.getBuffer(),
        capturePacket.getHeaderLength(),
        capturePacket.getVersion()
    );
  }

  private IPPacket toPacket(IpPacket ipPacket) throws IOException {
    return toPacket(
        ipPacket.getBuffer(),
        ipPacket.getHeaderLength(),
        ipPacket.getVersion()
    );
  }

  /**
   * Wraps bytes 0 to offset, which is the IP header alone; version 4 selects IPv4, and any other
   * value selects IPv6.
   */
  private IPPacket toPacket(ByteBuffer buffer, int offset, int ipVersion)
      throws IOException {
    MACPacket packetContext = createContext();
    if (ipVersion == 4) {
      return new IPv4PacketImpl(
          packetContext,
          Buffers.wrap(buffer.array(), 0, offset), 0, null
      );
    } else {
      return new IPv6PacketImpl(
          packetContext,
          Buffers.wrap(buffer.array(), 0, offset), 6, null
      );
    }
  }

  private MACPacket createContext() {
    // Each packet gets a fresh record header stamped with the current time at conversion, so pcap
    // timestamps show when the packet was written rather than when it was captured.
    PcapRecordHeader recordHeader = PcapRecordHeader.createDefaultHeader(System.currentTimeMillis());
    return MACPacketImpl.create(
        new PCapPacketImpl(recordHeader, null), packetFactory);
  }

}
