package com.velledex.cache.aggregation.intermediate;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.Objects;

/** A domain's traffic at one time on one network. */
public class DomainConnectionKey {

    public final String domain;
    public final long timestamp;
    public final ConnectionType connectionType;
    public final String networkName;

    public DomainConnectionKey(String domain, long timestamp, ConnectionType connectionType, String networkName) {
        this.domain = domain;
        this.timestamp = timestamp;
        this.connectionType = connectionType;
        this.networkName = networkName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DomainConnectionKey)) {
            return false;
        }
        DomainConnectionKey other = (DomainConnectionKey) o;
        return Objects.equals(domain, other.domain) && timestamp == other.timestamp
                && connectionType == other.connectionType && Objects.equals(networkName, other.networkName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, timestamp, connectionType, networkName);
    }
}
