package com.velledex.proxy.bandwidth;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.BandwidthHistory;

/**
 * A bandwidth estimate fed with measured transfers. It answers the cache's BandwidthEstimator
 * calls: a sample or a transfer is bytes over milliseconds, the estimate of a connection type its
 * average, and the history the state of the overall average.
 */
public abstract class BandwidthSource implements com.velledex.cache.BandwidthEstimator {

    public abstract void addSample(long bytes, long w, long samStartTime, double lower, ConnectionType connectionType);

    public abstract void addBandwidth(long bytes, long time, double bandwidthLowerBound, ConnectionType connectionType);

    public abstract BandwidthHistory getState();

    public abstract double getAverageFor(ConnectionType type);

    @Override
    public double getEstimate(ConnectionType activeType) {
        return getAverageFor(activeType);
    }

    @Override
    public void recordSample(long downloadedBytes, long downloadTimeMS, double estBandwidth, ConnectionType conn) {
        addBandwidth(downloadedBytes, downloadTimeMS, estBandwidth, conn);
    }

    @Override
    public void recordTransfer(long availableBytes, long timeMS, long totalFileBytes, double estBandwidth, ConnectionType conn) {
        addBandwidth(availableBytes, timeMS, estBandwidth, conn);
    }

    @Override
    public BandwidthHistory getHistory() {
        return getState();
    }
}
