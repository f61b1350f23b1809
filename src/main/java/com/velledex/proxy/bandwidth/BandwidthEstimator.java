/*
 * Tracks observed throughput as running averages, one overall and one each for Wi-Fi and cellular,
 * and classifies the overall average into a BandwidthHistory band. Samples arrive through
 * addSample or addBandwidth, which both run under the instance lock. Per-interface averages use
 * the wall-clock gap between samples on that interface, while the overall average uses the
 * caller's time and lower bound. getState and getAverage read the overall average, and reset
 * clears the averages and the recorded state.
 */
package com.velledex.proxy.bandwidth;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.BandwidthHistory;
import com.velledex.cache.CacheUsageStore;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BandwidthEstimator extends BandwidthSource {
    static final Logger LOG = LoggerFactory.getLogger(BandwidthEstimator.class.getSimpleName());

    private MovingAverage overallAverage = new MovingAverage(0.05D);
    private MovingAverage wifiAverage = new SmoothedAverage(0.03D);
    private MovingAverage cellularAverage = new MovingAverage(0.05D);
    private volatile boolean stabilizing = false;
    private AtomicReference<BandwidthHistory> currentState = new AtomicReference(
            BandwidthHistory.UNKNOWN);
    private AtomicReference<BandwidthHistory> pendingState;
    private ArrayList<Object> samples = new ArrayList();
    /**
     * 0 means no sample has been seen on that interface yet; reset does not clear these.
     */
    private long lastWifiMillis;
    private long lastCellularMillis;
    /**
     * Counts samples while stabilizing; reaching 5 allows a state change.
     */
    private int stableSamples;
    private final CacheUsageStore clock;

    public BandwidthEstimator(CacheUsageStore clock) {
        this.clock = clock;
    }

    @Override
    public final synchronized void addSample(long bytes, long w, long samStartTime, double lower, ConnectionType connectionType) {
        // Passes samStartTime minus w as the time argument; the synchronized re-entry into
        // addBandwidth is allowed because Java monitors are reentrant.
        this.addBandwidth(bytes, samStartTime - w, lower, connectionType);
    }

    @Override
    public final void addBandwidth(long bytes, long time, double bandwidthLowerBound, ConnectionType connectionType) {
        synchronized (this) {
            MovingAverage interfaceAverage = null;
            // Interface rates use wall-clock time since the previous sample on the same interface,
            // not the time argument. The timestamps start at 0, so the first sample on each
            // interface only records its timestamp.
            long now = System.currentTimeMillis();
            long timeInMS = 0;
            if (connectionType == ConnectionType.WIFI) {
                timeInMS = this.lastWifiMillis == 0L ? 0L : now - this.lastWifiMillis;
                this.lastWifiMillis = now;
                interfaceAverage = this.wifiAverage;
            } else if (connectionType == ConnectionType.CELLULAR) {
                timeInMS = this.lastCellularMillis == 0L ? 0L : now - this.lastCellularMillis;
                this.lastCellularMillis = now;
                interfaceAverage = this.cellularAverage;
            }

            // Bytes times 8 over milliseconds: 1000 bytes after 100 ms gives 80. When timeInMS is
            // 0 the double division yields infinity or NaN rather than throwing, and the check
            // below drops that value.
            double bandwidth = 1.0D * (double)bytes / (double)timeInMS * 8.0D;
            double oldAvg;
            double newAvg;
            // Samples from other connection types, first samples on an interface and zero rates
            // leave the interface averages unchanged, but they still go on to the overall average.
            if (interfaceAverage != null && timeInMS != 0L && bandwidth != 0.0D) {
                oldAvg = interfaceAverage.get();
                interfaceAverage.add(bandwidth);
                newAvg = interfaceAverage.get();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("addBandwidth: aggregate: b {} ms {} bw {} oldAvg {} newAvg {}", new Object[]{bytes, timeInMS, bandwidth, oldAvg, newAvg});
                }
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("Disregarding sample, timeInMS={}, bandwidthLowerBound={}, bandwidth={}, connectionType={}", new Object[]{timeInMS, bandwidthLowerBound, bandwidth, connectionType});
            }

            // The overall average needs a nonzero time and lower bound, and a rate at or above
            // that bound: 5000 bytes over 40 gives 1000, which is dropped if the bound is 1200.
            if (time != 0L && bandwidthLowerBound != 0.0D) {
                bandwidth = 1.0D * (double)bytes / (double)time * 8.0D;
                if (bandwidth < bandwidthLowerBound) {
                    return;
                }
            } else {
                return;
            }

            oldAvg = this.overallAverage.get();
            this.overallAverage.add(bandwidth);
            newAvg = this.overallAverage.get();
            if (LOG.isDebugEnabled()) {
                LOG.debug("addBandwidth: b {} ms {} bw {} oldAvg {} newAvg {} connectionType={}", new Object[]{bytes, time, bandwidth, oldAvg, newAvg, connectionType});
            }

            // While stabilizing, a change in the classified state away from the pending one stops
            // stabilizing and restarts the count at 1.
            if (this.stabilizing) {
                ++this.stableSamples;
                if (this.getState() != this.pendingState.get()) {
                    this.stabilizing = false;
                    this.stableSamples = 1;
                }

                // After five counted samples the band for the current state is chosen; a state
                // outside the listed cases forces the transition.
                if ((double)this.stableSamples >= 5.0D) {
                    boolean transitioned = false;
                    BandwidthHistory currentState = this.getState();
                    double min = 0.0D;
                    double max = 0.0D;
                    switch (currentState) {
                        case POOR:
                            max = BandwidthHistory.POOR.upperBound;
                            break;
                        case MODERATE:
                            min = BandwidthHistory.POOR.upperBound;
                            max = BandwidthHistory.MODERATE.upperBound;
                            break;
                        case GOOD:
                            min = BandwidthHistory.MODERATE.upperBound;
                            max = BandwidthHistory.GOOD.upperBound;
                            break;
                        case EXCELLENT:
                            min = BandwidthHistory.GOOD.upperBound;
                            max = BandwidthHistory.EXCELLENT.upperBound;
                            break;
                        case BLAZING:
                            min = BandwidthHistory.EXCELLENT.upperBound;
                            max = BandwidthHistory.BLAZING.upperBound;
                            break;
                        case FASTEST:
                            min = BandwidthHistory.BLAZING.upperBound;
                            // Open-ended top band, so only a fall below the lower margin can leave
                            // it.
                            max = Float.MAX_VALUE;
                            break;
                        default:
                            transitioned = true;
                    }

                    if (!transitioned) {
                        // Switch state only once the average leaves the current band by a margin.
                        double avg = this.getAverage();
                        // Hysteresis: with a band of 50 to 100, an average of 120 stays put while
                        // 130 moves on, and 45 stays while 35 moves on. For POOR, min is 0, so the
                        // lower test needs a negative average.
                        if ((avg > max ? avg > max * 1.25D : avg < min * 0.8D)) {
                            transitioned = true;
                        }
                    }

                    if (transitioned) {
                        this.stabilizing = false;
                        this.stableSamples = 1;
                        // The new state is the pending one, not one recomputed from the average.
                        this.currentState.set(this.pendingState.get());
                    }
                }
            }

        }
    }

    /**
     * Timestamps, the sample count and the stabilizing flag are left as they were.
     */
    @Override
    public final synchronized void reset() {
        if (this.overallAverage != null) {
            this.overallAverage.reset();
        }

        if (this.wifiAverage != null) {
            this.wifiAverage.reset();
        }

        if (this.cellularAverage != null) {
            this.cellularAverage.reset();
        }

        this.currentState.set(BandwidthHistory.UNKNOWN);
    }

    /**
     * Classifies the overall average on every call; it does not read currentState.
     */
    @Override
    public final synchronized BandwidthHistory getState() {
        return this.overallAverage == null ? BandwidthHistory.UNKNOWN : BandwidthHistory.fromBandwidth(this.overallAverage.get());
    }

    @Override
    public final synchronized double getAverage() {
        return this.overallAverage == null ? -1.0D : this.overallAverage.get();
    }

    /**
     * Unlike the other getters it takes no lock; -1 signals a type with no average.
     */
    @Override
    public final double getAverageFor(ConnectionType type) {
        switch (type) {
            case WIFI:
                return this.wifiAverage == null ? -1.0D : this.wifiAverage.get();
            case CELLULAR:
                return this.cellularAverage == null ? -1.0D : this.cellularAverage.get();
            default:
                return -1.0D;
        }
    }
}
