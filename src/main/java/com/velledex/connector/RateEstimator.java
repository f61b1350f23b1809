/*
 * Holds rate-tracking state: four moving averages, two smoothed averages, six buckets of byte,
 * time and hit and miss totals, a count and an estimate. All of it is public and is set up by
 * reset, which the constructor calls.
 */
package com.velledex.connector;

import com.velledex.proxy.bandwidth.MovingAverage;
import com.velledex.proxy.bandwidth.SmoothedAverage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RateEstimator {

  public static final Logger logger = LoggerFactory.getLogger(
          RateEstimator.class.getSimpleName());

  final double decay1 = 0.87055056329;
  final double decay2 = 0.93303299153;
  final double decay3 = 0.95484160391;
  final double decay4 = 0.96593632892;

  private double decayFast;
  private double decaySlow;
  private double decayMid;
  public MovingAverage fastRate;
  public MovingAverage mediumRate;
  public MovingAverage slowRate;
  public MovingAverage slowestRate;
  public SmoothedAverage readStats;
  public SmoothedAverage slowCounter;

  public Bucket current;
  public Bucket[] buckets;
  public long startTime;
  public long lastSampleTime;

  public long count;
  public double estimate;

  public RateEstimator() {
    reset();
  }

  private void reset() {
    // Replacing the array discards every earlier bucket and its counts.
    buckets = new Bucket[6];
    for (int i = 0; i < buckets.length; i++) {
      buckets[i] = new Bucket();
    }

    count = 0;
    estimate = 0;
    // Complements of decay2, decay1 and decay3.
    decayFast = 0.06696700847000003;
    decaySlow = 0.12944943670999998;
    decayMid = 0.04515839609000005;
    // All six averages are built with the same factor, decaySlow, so they start out alike.
    fastRate = new MovingAverage(decaySlow);
    mediumRate = new MovingAverage(decaySlow);
    readStats = new SmoothedAverage(decaySlow);
    slowCounter = new SmoothedAverage(decaySlow);
    slowRate = new MovingAverage(decaySlow);
    slowestRate = new MovingAverage(decaySlow);
    // Milliseconds since the epoch at the moment reset ran.
    startTime = System.currentTimeMillis();
    logger.debug("reset");
  }

  /**
   * An inner class, so each bucket is tied to its RateEstimator; its constructor is
   * package-private, so only code in this package creates buckets.
   */
  public final class Bucket {
    Bucket() {
    }
    public long totalBytes;
    public long totalTime;
    public int hits;
    public int misses;
    public Map<Object, Integer> counts = new HashMap<Object, Integer>();
  }

}
