package com.velledex.cache.aggregation.intermediate;

import java.util.Objects;

/** What resource samples are grouped by. */
public class ResourceAggregateKey {

    public final String domain;
    public final String resourcePath;
    public final String resourceInfo;

    public ResourceAggregateKey(String domain, String resourcePath, String resourceInfo) {
        this.domain = domain;
        this.resourcePath = resourcePath;
        this.resourceInfo = resourceInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceAggregateKey)) {
            return false;
        }
        ResourceAggregateKey other = (ResourceAggregateKey) o;
        return Objects.equals(domain, other.domain) && Objects.equals(resourcePath, other.resourcePath)
                && Objects.equals(resourceInfo, other.resourceInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, resourcePath, resourceInfo);
    }
}
