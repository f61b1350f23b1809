package com.velledex.common.data.model;

/**
 * Requests and bytes of tracked resources: of one resource (a tracked-resource row), or of all
 * of a domain's resources, with how many distinct ones there are.
 */
public class ResourceStatistic {

    public String domain;
    public String resourcePath;
    public long requestCount;
    public long inboundBytes;
    public long outboundBytes;
    public long lastRequested;
    public transient long uniqueResourceCount = 1;

    public String getDomain() { return domain; }
    public String getResource() { return resourcePath; }
    public long getRequests() { return requestCount; }
    public long getBytesIn() { return inboundBytes; }
    public long getBytesOut() { return outboundBytes; }
    public long getLastRequested() { return lastRequested; }
    public long getUniqueResourceCount() { return uniqueResourceCount; }
}
