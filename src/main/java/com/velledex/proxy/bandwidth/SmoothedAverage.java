package com.velledex.proxy.bandwidth;

/**
 * A moving average that starts as the plain mean of its samples, until there are as many as one
 * over the weight, so that the first samples do not dominate; after that it moves exponentially.
 */
public class SmoothedAverage extends MovingAverage {

    public SmoothedAverage(double weight) {
        super(weight);
    }

    @Override
    public synchronized void add(double sample) {
        if (count < Math.ceil(1.0D / weight)) {
            value = count == 0 ? sample : (value * count + sample) / (count + 1);
            count++;
        } else {
            super.add(sample);
        }
    }
}
