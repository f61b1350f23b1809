package com.velledex.proxy.bandwidth;

import static org.junit.Assert.assertEquals;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.BandwidthHistory;

import org.junit.Test;

public class BandwidthEstimatorTest {

    @Test
    public void rateIsBytesOverTimeOfMeasuredTransfers() {
        com.velledex.cache.BandwidthEstimator estimator = new BandwidthEstimator(null);
        // 125000 bytes in 1000 ms are 1000 kbit/s.
        estimator.recordTransfer(125000, 1000, 500000, 1.0, ConnectionType.WIFI);
        assertEquals(1000.0, estimator.getAverage(), 1e-9);
        // 2000 kbit/s moves the average 5% of the way.
        estimator.recordSample(250000, 1000, 1.0, ConnectionType.WIFI);
        assertEquals(1050.0, estimator.getAverage(), 1e-9);
        assertEquals(BandwidthHistory.GOOD, estimator.getHistory());
    }

    @Test
    public void sampleBelowTheLowerBoundIsIgnored() {
        BandwidthEstimator estimator = new BandwidthEstimator(null);
        estimator.addBandwidth(1000, 1000, 100.0, ConnectionType.CELLULAR);
        assertEquals(BandwidthHistory.UNKNOWN, estimator.getState());
    }
}
