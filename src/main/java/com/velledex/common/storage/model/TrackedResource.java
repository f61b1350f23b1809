package com.velledex.common.storage.model;

/** Requests and bytes of one resource (path) of a tracked domain. */
public class TrackedResource {

    public long id;
    public String domain;
    public String resourcePath;
    public String resourceInfo;
    public long requestCount;
    public long inboundBytes;
    public long outboundBytes;
    public long lastRequested;

    public void addRequestCount(long value) { requestCount += value; }
    public void addInboundBytes(long value) { inboundBytes += value; }
    public void addOutboundBytes(long value) { outboundBytes += value; }
}
