package com.velledex.cache.aggregation.intermediate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples recorded since the last aggregation, grouped by key. Each get method hands over what
 * has been gathered and starts afresh, so every sample is aggregated once.
 */
public class DataUsageIntermediateStorage {

    private Map<RequestStatisticAggregateKey, List<UsageSample>> requestStats = new HashMap<>();
    private Map<ResourceAggregateKey, List<UsageSample>> resourceStats = new HashMap<>();
    private Map<RequestStatisticAggregateKey, List<UsageSample>> openConnectionStats = new HashMap<>();

    public synchronized void addRequestSample(RequestStatisticAggregateKey key, UsageSample sample) {
        add(requestStats, key, sample);
    }

    public synchronized void addResourceSample(ResourceAggregateKey key, UsageSample sample) {
        add(resourceStats, key, sample);
    }

    public synchronized void addOpenConnectionSample(RequestStatisticAggregateKey key, UsageSample sample) {
        add(openConnectionStats, key, sample);
    }

    public synchronized Map<RequestStatisticAggregateKey, List<UsageSample>> getRequestStats() {
        Map<RequestStatisticAggregateKey, List<UsageSample>> result = requestStats;
        requestStats = new HashMap<>();
        return result;
    }

    public synchronized Map<ResourceAggregateKey, List<UsageSample>> getResourceStats() {
        Map<ResourceAggregateKey, List<UsageSample>> result = resourceStats;
        resourceStats = new HashMap<>();
        return result;
    }

    public synchronized Map<RequestStatisticAggregateKey, List<UsageSample>> getOpenConnectionStats() {
        Map<RequestStatisticAggregateKey, List<UsageSample>> result = openConnectionStats;
        openConnectionStats = new HashMap<>();
        return result;
    }

    private static <K> void add(Map<K, List<UsageSample>> map, K key, UsageSample sample) {
        List<UsageSample> samples = map.get(key);
        if (samples == null) {
            samples = new ArrayList<>();
            map.put(key, samples);
        }
        samples.add(sample);
    }
}
