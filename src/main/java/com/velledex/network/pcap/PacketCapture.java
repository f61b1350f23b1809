package com.velledex.network.pcap;

/**
 * The capture side's name for {@link PcapSink}.
 */
public interface PacketCapture extends PcapSink {
}
