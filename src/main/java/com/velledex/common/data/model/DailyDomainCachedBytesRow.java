package com.velledex.common.data.model;

import com.velledex.agent.messaging.model.ConnectionType;

/** Body bytes of one domain on one day and kind of network. */
public class DailyDomainCachedBytesRow {

    public long id;
    public String domain;
    public long timestamp;
    public long bytesFromCache;
    public ConnectionType connectionType;

    public String getDomain() { return domain; }
    public long getTimestamp() { return timestamp; }
    public long getBytesFromCache() { return bytesFromCache; }
    public ConnectionType getConnectionType() { return connectionType; }
}
