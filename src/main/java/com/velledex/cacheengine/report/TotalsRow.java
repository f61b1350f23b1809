package com.velledex.cacheengine.report;

/**
 * The totals row of the stats report: sums over the report's account and domain rows. StatsReport
 * fills it and StatsAdapter shows it.
 */
public class TotalsRow {
    public long accountCount;
    public long activeAccountCount;
    public long accountHitCount;
    public long accountDataUsage;
    public long accountBytesSaved;
    public long accountBytesRequested;
    public long accountSpaceSaved;

    public long fileCount;
    public long httpBytes;
    public long httpsBytes;
    public long totalBytes;
    public long totalBytesFromCache;
    public long cacheableBytes;
    public long cacheableBytesFromCache;
    public long trackedBytes;
    public long trackedBytesFromCache;
    public long networkBytes;
    public long cachedBytes;
    public long connectionCount;
    public long connectionDuration;
    public long requestCount;
    public long requestsFromCache;
    public long originalBytes;
    public long compressedBytes;
    public long videoRequestsThrottled;
    public long videoBytesSaved;

    public long missCount;
    public long bytesSaved;
    public long cellularHits;
    public long wifiHits;
    public long cellularMisses;
    public long wifiMisses;
    public long cellularRequests;
    public long wifiRequests;
    public long cachedBytesExcludingPrefetch;
    public long prefetchedBytes;
    public long wifiDataUsage;
    public long cellularDataUsage;
    public long wifiBytesSaved;
    public long cellularBytesSaved;
    public long wifiCachedBytes;
    public long cellularCachedBytes;
    public long cellularCachedRequests;
    public long wifiCachedRequests;
    public long transferCount;
    public long transferBytes;
}
