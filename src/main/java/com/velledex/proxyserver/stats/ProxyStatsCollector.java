package com.velledex.proxyserver.stats;

import com.velledex.cacheengine.manager.StatsCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the proxy's counts in memory.
 */
public class ProxyStatsCollector implements StatsCollector {

    private final Map<String, Long> counts = new HashMap<>();

    @Override
    public synchronized void add(String name, long amount) {
        Long count = counts.get(name);
        counts.put(name, count == null ? amount : count + amount);
    }

    @Override
    public synchronized Map<String, Long> snapshot() {
        return new HashMap<>(counts);
    }
}
