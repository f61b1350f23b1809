package com.velledex.usage.aggregation;

import com.velledex.common.data.model.DomainStatistic;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The current top sites, whose resources are tracked. */
public class DataUsageAggregatorIntermediate {

    private volatile Set<String> topSites = new HashSet<>();

    public void updateTopSites(List<DomainStatistic> sites) {
        Set<String> domains = new HashSet<>();
        for (DomainStatistic site : sites) {
            domains.add(site.getDomain());
        }
        topSites = domains;
    }

    public boolean isTopSite(String domain) {
        return topSites.contains(domain);
    }
}
