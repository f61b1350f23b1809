package com.velledex.common.data.model;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Traffic of one domain for one key (app, request type, content type, response code, network,
 * SIM, access point ...). createdTime dates the row. syncedBytes and syncedRequestCount are the
 * bytes and requests already posted to the management console, postedTime when that was.
 */
public class DomainStatisticRow {

    public long id;
    public String domain;
    public String source;
    public String clientId;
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
    public long createdTime;
    public long openConnectionCreatedTime;
    public long postedTime;
    public long syncedBytes;
    public long syncedRequestCount;
    public long inboundBytes;
    public long foregroundInboundBytes;
    public long outboundBytes;
    public long foregroundOutboundBytes;
    public long outboundBodyBytes;
    public long inboundBodyBytes;
    public long requestCount;
    public long foregroundRequestCount;
    public long redirectCount;
    public long firstPartyRequestCount;
    public long firstPartyHeaderBytes;
    public long openConnectionCount;
    public long openConnectionTime;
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
    public long maxThroughput;
    public long totalResponseTime;
    public double compressionRatio;
    public long dnsLookupMillis;
    public long connectMillis;
    public long tlsHandshakeMillis;

    // What the management console reads beside the figures above.
    public String connectionSubType;
    public boolean tunnelled;
    public String operatingMode;
    public boolean domainCached;
    public String optimizationLevel;
    public String serverRegionHost;
    public int serverRegionPort;
    public long bytesInCachable;
    public long bytesOutCachable;
    public long bytesInFromCache;
    public long bytesInFromNetworkChunkedProcessed;
    public long requestsCachable;
    public long responsesChunkedProcessed;
    public long durationMillisFromCache;
    public long originalContentLengthFromNetwork;
    public long compressedRequestsLargerThanOriginal;
    public long bytesOutEncrypted;
    public long bytesInEncrypted;
    public long bytesOutNonEncrypted;
    public long bytesInNonEncrypted;
    public long requestsThrottled;
    public long videoSavings;
    public long videoThrottleRate;
    public long doubletapConnections;
    public long doubletapWinners;
    public long doubletapSwitches;
    public long loadBalanceThresholdDiff;
    public long connections;
    public int signalLevel;
    public String bondMode;
    public String activeNetwork;
    public long updateDate;

    // Each xPosted holds x as it stood at the last post (markPosted); requestCount's is syncedRequestCount.
    public long inboundBytesPosted;
    public long outboundBytesPosted;
    public long cachedBytesPosted;
    public long cachedCountPosted;
    public long openConnectionCountPosted;
    public long openConnectionTimePosted;
    public long totalResponseTimePosted;
    public long compressedBytesPosted;
    public long compressedCountPosted;
    public long bytesInCachablePosted;
    public long bytesOutCachablePosted;
    public long bytesInFromCachePosted;
    public long bytesInFromNetworkChunkedProcessedPosted;
    public long requestsCachablePosted;
    public long responsesChunkedProcessedPosted;
    public long durationMillisFromCachePosted;
    public long originalContentLengthFromNetworkPosted;
    public long compressedRequestsLargerThanOriginalPosted;
    public long bytesOutEncryptedPosted;
    public long bytesInEncryptedPosted;
    public long bytesOutNonEncryptedPosted;
    public long bytesInNonEncryptedPosted;
    public long requestsThrottledPosted;
    public long videoSavingsPosted;
    public long doubletapConnectionsPosted;
    public long doubletapWinnersPosted;
    public long doubletapSwitchesPosted;
    public long loadBalanceThresholdDiffPosted;
    public long connectionsPosted;

    // The access point's own fields, looked up when the row is posted; not stored.
    public transient String apType;
    public transient String apNetworkAccessPointId;
    public transient String networkId;

    public void addInboundBytes(long value) { inboundBytes += value; }
    public void addForegroundInboundBytes(long value) { foregroundInboundBytes += value; }
    public void addOutboundBytes(long value) { outboundBytes += value; }
    public void addForegroundOutboundBytes(long value) { foregroundOutboundBytes += value; }
    public void addOutboundBodyBytes(long value) { outboundBodyBytes += value; }
    public void addInboundBodyBytes(long value) { inboundBodyBytes += value; }
    public void addRequestCount(long value) { requestCount += value; }
    public void addForegroundRequestCount(long value) { foregroundRequestCount += value; }
    public void addRedirectCount(long value) { redirectCount += value; }
    public void addFirstPartyRequestCount(long value) { firstPartyRequestCount += value; }
    public void addFirstPartyHeaderBytes(long value) { firstPartyHeaderBytes += value; }
    public void addOpenConnectionCount(long value) { openConnectionCount += value; }
    public void addOpenConnectionTime(long value) { openConnectionTime += value; }
    public void addTimeoutCount(long value) { timeoutCount += value; }
    public void addCachedBytes(long value) { cachedBytes += value; }
    public void addCachedCount(long value) { cachedCount += value; }
    public void addCompressedBytes(long value) { compressedBytes += value; }
    public void addCompressedCount(long value) { compressedCount += value; }
    public void addImageBytes(long value) { imageBytes += value; }
    public void addImageCount(long value) { imageCount += value; }
    public void addImageSavedBytes(long value) { imageSavedBytes += value; }
    public void addBlockedBytes(long value) { blockedBytes += value; }
    public void addBlockedCount(long value) { blockedCount += value; }
    public void addVideoBytes(long value) { videoBytes += value; }
    public void addVideoCount(long value) { videoCount += value; }
    public void addTotalResponseTime(long value) { totalResponseTime += value; }
    public void addDnsLookupMillis(long value) { dnsLookupMillis += value; }
    public void addConnectMillis(long value) { connectMillis += value; }
    public void addTlsHandshakeMillis(long value) { tlsHandshakeMillis += value; }

    public String getDomain() { return domain; }
    public String getSource() { return source; }
    public ConnectionType getConnectionType() { return connectionType; }
    public boolean isTunnelled() { return tunnelled; }
    public long getBytesInTotal() { return inboundBytes; }
    public long getBytesInCachable() { return bytesInCachable; }
    public long getBytesOutTotal() { return outboundBytes; }
    public long getBytesOutCachable() { return bytesOutCachable; }
    public long getBytesOutFromCache() { return cachedBytes; }
    public long getBytesInFromCache() { return bytesInFromCache; }
    public long getRequests() { return requestCount; }
    public long getRequestsCachable() { return requestsCachable; }
    public long getRequestsFromCache() { return cachedCount; }

    public void updateMaxThroughput(long value) { maxThroughput = Math.max(maxThroughput, value); }

    /** Keeps the latest non-zero ratio. */
    public void updateCompressionRatio(double value) {
        if (value != 0) {
            compressionRatio = value;
        }
    }
}
