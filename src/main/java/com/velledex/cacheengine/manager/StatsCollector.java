package com.velledex.cacheengine.manager;

import java.util.Map;

/**
 * Counts the proxy's statistics by name.
 */
public interface StatsCollector {

    void add(String name, long amount);

    /** A copy of the counts so far. */
    Map<String, Long> snapshot();
}
