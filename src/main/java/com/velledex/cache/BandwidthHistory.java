package com.velledex.cache;

/**
 * Bandwidth classes in kilobits per second; each holds the averages below its upper bound.
 */
public enum BandwidthHistory {
    POOR(150.0D),
    MODERATE(550.0D),
    GOOD(2000.0D),
    EXCELLENT(10000.0D),
    BLAZING(50000.0D),
    FASTEST(Double.MAX_VALUE),
    UNKNOWN(-1.0D);

    public final double upperBound;

    BandwidthHistory(double upperBound) {
        this.upperBound = upperBound;
    }

    /** A negative average (no samples) is UNKNOWN. */
    public static BandwidthHistory fromBandwidth(double kbps) {
        if (kbps < 0 || Double.isNaN(kbps)) {
            return UNKNOWN;
        }
        for (BandwidthHistory history : values()) {
            if (history != UNKNOWN && kbps < history.upperBound) {
                return history;
            }
        }
        return FASTEST;
    }
}
