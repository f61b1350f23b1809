package com.velledex.packet.ip;

import com.velledex.proxyserver.RawPacket;

import java.nio.ByteBuffer;

/**
 * The TCP segment of a packet read from the tunnel: header, options and payload, at an offset of
 * the raw packet's buffer.
 */
public class TcpPacket {
  private static final String[] FLAG_NAMES = {"FIN", "SYN", "RST", "PSH", "ACK", "URG"};

  private final RawPacket packet;
  private final ByteBuffer buffer;
  private final int offset;
  private final int length;
  private int mss;
  private int windowScale = -1;
  private boolean sackAllowed;
  private boolean timestampSet;

  /**
   * @param offset where the TCP header starts in the packet's buffer
   * @param length of the TCP header and payload
   * @throws IllegalArgumentException when the segment is truncated or its header is malformed
   */
  public TcpPacket(RawPacket packet, int offset, int length) {
    this.packet = packet;
    this.buffer = packet.buffer;
    this.offset = offset;
    this.length = length;
    if (length < 20 || offset + length > buffer.limit()) {
      throw new IllegalArgumentException("Truncated TCP segment: offset=" + offset + " length="
          + length + " available=" + buffer.limit());
    }
    int headerLength = getHeaderLength();
    if (headerLength < 20 || headerLength > length) {
      throw new IllegalArgumentException("Malformed TCP header length: " + headerLength);
    }
    readOptions(offset + 20, offset + headerLength);
  }

  private void readOptions(int start, int end) {
    int i = start;
    while (i < end) {
      int kind = buffer.get(i) & 0xff;
      if (kind == 0) {
        break;
      }
      if (kind == 1) {
        i++;
        continue;
      }
      if (i + 1 >= end) {
        break;
      }
      int optionLength = buffer.get(i + 1) & 0xff;
      if (optionLength < 2 || i + optionLength > end) {
        break;
      }
      if (kind == 2 && optionLength == 4) {
        mss = buffer.getShort(i + 2) & 0xffff;
      } else if (kind == 3 && optionLength == 3) {
        windowScale = buffer.get(i + 2) & 0xff;
      } else if (kind == 4) {
        sackAllowed = true;
      } else if (kind == 8) {
        timestampSet = true;
      }
      i += optionLength;
    }
  }

  public final RawPacket getPacket() {
    return packet;
  }

  public final int getSourcePort() {
    return buffer.getShort(offset) & 0xffff;
  }

  public final int getDestinationPort() {
    return buffer.getShort(offset + 2) & 0xffff;
  }

  public final long getSeq() {
    return buffer.getInt(offset + 4) & 0xffffffffL;
  }

  public final long getAck() {
    return buffer.getInt(offset + 8) & 0xffffffffL;
  }

  /** The data offset field: the header length in 32-bit words. */
  public final int getDataOffset() {
    return (buffer.get(offset + 12) >> 4) & 0xf;
  }

  public final int getHeaderLength() {
    return getDataOffset() * 4;
  }

  private int getFlags() {
    return buffer.get(offset + 13) & 0x3f;
  }

  /** True when all bits of {@code flag} (1 FIN, 2 SYN, 4 RST, 8 PSH, 16 ACK, 32 URG) are set. */
  public final boolean hasFlag(int flag) {
    return (getFlags() & flag) == flag;
  }

  public final String getFlagsString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < FLAG_NAMES.length; i++) {
      if ((getFlags() & (1 << i)) != 0) {
        sb.append(sb.length() == 0 ? "" : "|").append(FLAG_NAMES[i]);
      }
    }
    return sb.toString();
  }

  private int getWindow() {
    return buffer.getShort(offset + 14) & 0xffff;
  }

  /** Offset of the payload in the packet's buffer. */
  public final int getPayloadOffset() {
    return offset + getHeaderLength();
  }

  public final int getPayloadLength() {
    return length - getHeaderLength();
  }

  /** The MSS option, 0 when absent. */
  public final int getMss() {
    return mss;
  }

  /** The window scale option, -1 when absent. */
  public final int getWindowScale() {
    return windowScale;
  }

  public final boolean isSackAllowed() {
    return sackAllowed;
  }

  public final boolean isTimestampSet() {
    return timestampSet;
  }

  /** Describes the segment with its sequence number relative to {@code baseSeq}. */
  public final String formatRelative(long baseSeq) {
    return getSourcePort() + ">" + getDestinationPort() + " [" + getFlagsString() + "] seq="
        + ((getSeq() - baseSeq) & 0xffffffffL) + " ack=" + getAck() + " win=" + getWindow()
        + " len=" + getPayloadLength();
  }
}
