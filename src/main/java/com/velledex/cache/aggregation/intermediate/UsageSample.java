package com.velledex.cache.aggregation.intermediate;

/** The figures of one request (or one open connection) as recorded, before aggregation. */
public class UsageSample {

    public long inboundHeaderBytes;
    public long inboundBodyBytes;
    public long outboundHeaderBytes;
    public long outboundBodyBytes;
    public long requestCount;
    public long redirectCount;
    public long timeoutCount;
    public long cachedBytes;
    public long cachedCount;
    public long compressedBytes;
    public long compressedCount;
    public long imageBytes;
    public long imageCount;
    public long imageSavedBytes;
    public long blockedBytes;
    public long blockedCount;
    public long videoBytes;
    public long videoCount;
    public long trackerBytes;
    public long trackerCount;
    public long maxThroughput;
    public long totalResponseTime;
    public double compressionRatio;
    public long dnsLookupMillis;
    public long connectMillis;
    public long tlsHandshakeMillis;
    public long openConnectionCount;
    public long openConnectionTime;
}
