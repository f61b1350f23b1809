package com.velledex.settings;

/**
 * One row of the cache statistics: an account (labelPrefix "(a) ") or a domain, with its byte,
 * request and timing counts. Times are in milliseconds. The report that fills a row writes its
 * fields; natural order is by bytes saved.
 */
public class CacheStats implements Comparable<CacheStats> {
    public Integer accountId;
    public String accountName;
    public String accountType;
    public String labelPrefix;
    public String domain;
    public String packageName;
    public String appName;
    public long totalBytes;
    public long cachedBytes;
    public long cacheSize;
    public long repeatResponseBytes;
    public long totalBytesOut;
    public long totalBytesIn;
    public long httpBytes;
    public long httpsBytes;
    public long cachedBytesOut;
    public long cachedBytesIn;
    public long cacheableBytes;
    public long repeatCacheableBytes;
    public long trackedBytes;
    public long chunkedBytes;
    public long connectionTime;
    public long cacheFileCount;
    public long cacheableRequestCount;
    public long cachedRequestCount;
    public long chunkedResponseCount;
    public long connectionCount;
    public long domainRequestCount;
    public long networkTime;
    public long repeatResponseCount;
    public long requestCount;
    public long totalTime;
    public long cachedItemCount;
    public long duplicateBytes;
    public long duplicateCount;
    public long compressedBytes;
    public long compressedRequestCount;
    public long compressionLargerCount;
    public long uncompressedBytes;
    public long videoBytesSaved;
    public long videoRequestCount;
    public long transferBytes;
    public long transferCount;
    public long bytesSaved;
    public long missCount;
    public long hitCount;
    public long spaceSaved;
    public long bytesRequested;
    public long dataUsage;
    public long cellularBytesSaved;
    public long cellularCachedBytes;
    public long cellularCachedRequests;
    public long cellularDataUsage;
    public long cellularHits;
    public long cellularMisses;
    public long cellularRequests;
    public long wifiBytesSaved;
    public long wifiCachedBytes;
    public long wifiCachedRequests;
    public long wifiDataUsage;
    public long wifiHits;
    public long wifiMisses;
    public long wifiRequests;
    public long prefetchedBytes;
    public long compressedTotalBytes;
    public long trackedResourceCount;
    public long uniqueResourceCount;
    public boolean repeatTrackingEnabled;
    public boolean tracked;
    public Object series;

    public Integer getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getDomain() {
        return domain;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCachedBytes() {
        return cachedBytes;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getRepeatResponseBytes() {
        return repeatResponseBytes;
    }

    public long getTotalBytesOut() {
        return totalBytesOut;
    }

    public long getTotalBytesIn() {
        return totalBytesIn;
    }

    public long getHttpBytes() {
        return httpBytes;
    }

    public long getHttpsBytes() {
        return httpsBytes;
    }

    public long getCachedBytesOut() {
        return cachedBytesOut;
    }

    public long getCachedBytesIn() {
        return cachedBytesIn;
    }

    public long getCacheableBytes() {
        return cacheableBytes;
    }

    public long getRepeatCacheableBytes() {
        return repeatCacheableBytes;
    }

    public long getTrackedBytes() {
        return trackedBytes;
    }

    public long getChunkedBytes() {
        return chunkedBytes;
    }

    public long getConnectionTime() {
        return connectionTime;
    }

    public long getCacheFileCount() {
        return cacheFileCount;
    }

    public long getCacheableRequestCount() {
        return cacheableRequestCount;
    }

    public long getCachedRequestCount() {
        return cachedRequestCount;
    }

    public long getChunkedResponseCount() {
        return chunkedResponseCount;
    }

    public long getConnectionCount() {
        return connectionCount;
    }

    public long getDomainRequestCount() {
        return domainRequestCount;
    }

    public long getNetworkTime() {
        return networkTime;
    }

    public long getRepeatResponseCount() {
        return repeatResponseCount;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getCachedItemCount() {
        return cachedItemCount;
    }

    public long getDuplicateBytes() {
        return duplicateBytes;
    }

    public long getDuplicateCount() {
        return duplicateCount;
    }

    public long getCompressedBytes() {
        return compressedBytes;
    }

    public long getCompressedRequestCount() {
        return compressedRequestCount;
    }

    public long getCompressionLargerCount() {
        return compressionLargerCount;
    }

    public long getUncompressedBytes() {
        return uncompressedBytes;
    }

    public long getVideoBytesSaved() {
        return videoBytesSaved;
    }

    public long getVideoRequestCount() {
        return videoRequestCount;
    }

    public long getTransferBytes() {
        return transferBytes;
    }

    public long getTransferCount() {
        return transferCount;
    }

    public long getBytesSaved() {
        return bytesSaved;
    }

    public long getMissCount() {
        return missCount;
    }

    public long getHitCount() {
        return hitCount;
    }

    public long getSpaceSaved() {
        return spaceSaved;
    }

    public long getBytesRequested() {
        return bytesRequested;
    }

    public long getDataUsage() {
        return dataUsage;
    }

    public long getCellularBytesSaved() {
        return cellularBytesSaved;
    }

    public long getCellularCachedBytes() {
        return cellularCachedBytes;
    }

    public long getCellularCachedRequests() {
        return cellularCachedRequests;
    }

    public long getCellularDataUsage() {
        return cellularDataUsage;
    }

    public long getCellularHits() {
        return cellularHits;
    }

    public long getCellularMisses() {
        return cellularMisses;
    }

    public long getCellularRequests() {
        return cellularRequests;
    }

    public long getWifiBytesSaved() {
        return wifiBytesSaved;
    }

    public long getWifiCachedBytes() {
        return wifiCachedBytes;
    }

    public long getWifiCachedRequests() {
        return wifiCachedRequests;
    }

    public long getWifiDataUsage() {
        return wifiDataUsage;
    }

    public long getWifiHits() {
        return wifiHits;
    }

    public long getWifiMisses() {
        return wifiMisses;
    }

    public long getWifiRequests() {
        return wifiRequests;
    }

    public long getPrefetchedBytes() {
        return prefetchedBytes;
    }

    public long getCompressedTotalBytes() {
        return compressedTotalBytes;
    }

    public long getTransferredBytes() {
        return transferBytes;
    }

    public long getRepeatBytes() {
        return repeatResponseBytes;
    }

    public long getConnectionDuration() {
        return connectionTime;
    }

    public String getDomainName() {
        return domain;
    }

    public String getHost() {
        return domain;
    }

    public String getName() {
        return accountName;
    }

    public String getNamePrefix() {
        return labelPrefix;
    }

    public boolean isRepeatTrackingEnabled() {
        return repeatTrackingEnabled;
    }

    public Object getSeries() {
        return series;
    }

    public void setSeries(Object series) {
        this.series = series;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setLabelPrefix(String labelPrefix) {
        this.labelPrefix = labelPrefix;
    }

    /** Marks the domain as one whose resources are tracked. */
    public void markTracked() {
        tracked = true;
    }

    public void setTrackedResourceCount(long trackedResourceCount) {
        this.trackedResourceCount = trackedResourceCount;
    }

    public void setUniqueResourceCount(long uniqueResourceCount) {
        this.uniqueResourceCount = uniqueResourceCount;
    }

    @Override
    public int compareTo(CacheStats other) {
        return Long.compare(bytesSaved, other.bytesSaved);
    }
}
