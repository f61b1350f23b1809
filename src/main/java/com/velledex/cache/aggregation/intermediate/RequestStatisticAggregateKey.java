package com.velledex.cache.aggregation.intermediate;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.Arrays;
import java.util.Objects;

/** What request samples are grouped by: the identity of a domain row and of a user row. */
public class RequestStatisticAggregateKey {

    public String domain;
    public String source;
    public String clientId;
    public String browserClientId;
    public int requestType;
    public String contentType;
    public int responseCode;
    public ConnectionType connectionType;
    public String networkName;
    public boolean roaming;
    public String operatorCode;
    public int simSlot;
    public int appUid;
    public int subscriptionId;
    public long networkAccessPointId;
    public boolean zeroRated;
    public boolean tethered;
    public boolean proxied;
    public boolean foreground;
    public boolean firstParty;
    public long timestamp;

    private Object[] fields() {
        return new Object[]{domain, source, clientId, browserClientId, requestType, contentType, responseCode,
                connectionType, networkName, roaming, operatorCode, simSlot, appUid, subscriptionId,
                networkAccessPointId, zeroRated, tethered, proxied, foreground, firstParty, timestamp};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RequestStatisticAggregateKey
                && Arrays.equals(fields(), ((RequestStatisticAggregateKey) o).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public String toString() {
        return Objects.toString(domain) + Arrays.toString(fields());
    }
}
