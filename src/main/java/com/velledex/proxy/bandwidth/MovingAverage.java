package com.velledex.proxy.bandwidth;

/**
 * Exponential moving average. Each sample moves the average by the given weight towards it; the
 * first sample sets it. With no sample the average is -1 (unknown).
 */
public class MovingAverage {

    protected final double weight;
    protected double value = -1.0D;
    protected int count;

    public MovingAverage(double weight) {
        this.weight = weight;
    }

    public synchronized void add(double sample) {
        value = count == 0 ? sample : value + weight * (sample - value);
        count++;
    }

    public synchronized double get() {
        return value;
    }

    public synchronized void reset() {
        value = -1.0D;
        count = 0;
    }
}
