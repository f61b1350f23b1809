package com.velledex.agent.messaging.model;

/**
 * One domain's traffic counters since the last post, or the days-active entry.
 */
public class DomainStatisticFromClient {

    private String domain;
    private String statSource;
    private ConnectionType connectionType;
    private String connectionSubType;
    private boolean tunnelled;
    private String operatingMode;
    private boolean domainCached;
    private String optimizationLevel;
    private String serverRegionHost;
    private int serverRegionPort;
    private long dateTimeMillis;
    private long bytesInTotal;
    private long bytesInCachable;
    private long bytesOutTotal;
    private long bytesOutCachable;
    private long bytesOutFromCache;
    private long bytesInFromCache;
    private long bytesInFromNetworkChunkedProcessed;
    private long requests;
    private long requestsFromCache;
    private long requestsCachable;
    private long responsesChunkedProcessed;
    private long openConnectionCount;
    private long openConnectionDuration;
    private long durationMillis;
    private long durationMillisFromCache;
    private long originalContentLengthFromNetwork;
    private long compressedContentLengthFromNetwork;
    private long compressedRequestsTotal;
    private long compressedRequestsLargerThanOriginal;
    private long bytesOutEncrypted;
    private long bytesInEncrypted;
    private long bytesOutNonEncrypted;
    private long bytesInNonEncrypted;
    private long requestsThrottled;
    private long videoSavings;
    private long videoThrottleRate;
    private long doubletapConnections;
    private long updateDate;
    private long createDate;
    private boolean resourceActivityEntry;
    private long numberDaysActive;
    private String apType;
    private String networkAccessPointId;
    private String networkId;
    private String activeNetwork;
    private long doubletapWinners;
    private int signalLevel;
    private String bondMode;
    private long loadBalanceThresholdDiff;
    private long connections;
    private long doubletapSwitches;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setStatSource(String statSource) {
        this.statSource = statSource;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setConnectionSubType(String connectionSubType) {
        this.connectionSubType = connectionSubType;
    }

    public void setTunnelled(boolean tunnelled) {
        this.tunnelled = tunnelled;
    }

    public void setOperatingMode(String operatingMode) {
        this.operatingMode = operatingMode;
    }

    public void setDomainCached(boolean domainCached) {
        this.domainCached = domainCached;
    }

    public void setOptimizationLevel(String optimizationLevel) {
        this.optimizationLevel = optimizationLevel;
    }

    public void setServerRegionHost(String serverRegionHost) {
        this.serverRegionHost = serverRegionHost;
    }

    public void setServerRegionPort(int serverRegionPort) {
        this.serverRegionPort = serverRegionPort;
    }

    public void setDateTimeMillis(long dateTimeMillis) {
        this.dateTimeMillis = dateTimeMillis;
    }

    public void setBytesInTotal(long bytesInTotal) {
        this.bytesInTotal = bytesInTotal;
    }

    public void setBytesInCachable(long bytesInCachable) {
        this.bytesInCachable = bytesInCachable;
    }

    public void setBytesOutTotal(long bytesOutTotal) {
        this.bytesOutTotal = bytesOutTotal;
    }

    public void setBytesOutCachable(long bytesOutCachable) {
        this.bytesOutCachable = bytesOutCachable;
    }

    public void setBytesOutFromCache(long bytesOutFromCache) {
        this.bytesOutFromCache = bytesOutFromCache;
    }

    public void setBytesInFromCache(long bytesInFromCache) {
        this.bytesInFromCache = bytesInFromCache;
    }

    public void setBytesInFromNetworkChunkedProcessed(long bytesInFromNetworkChunkedProcessed) {
        this.bytesInFromNetworkChunkedProcessed = bytesInFromNetworkChunkedProcessed;
    }

    public void setRequests(long requests) {
        this.requests = requests;
    }

    public void setRequestsFromCache(long requestsFromCache) {
        this.requestsFromCache = requestsFromCache;
    }

    public void setRequestsCachable(long requestsCachable) {
        this.requestsCachable = requestsCachable;
    }

    public void setResponsesChunkedProcessed(long responsesChunkedProcessed) {
        this.responsesChunkedProcessed = responsesChunkedProcessed;
    }

    public void setOpenConnectionCount(long openConnectionCount) {
        this.openConnectionCount = openConnectionCount;
    }

    public void setOpenConnectionDuration(long openConnectionDuration) {
        this.openConnectionDuration = openConnectionDuration;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setDurationMillisFromCache(long durationMillisFromCache) {
        this.durationMillisFromCache = durationMillisFromCache;
    }

    public void setOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork) {
        this.originalContentLengthFromNetwork = originalContentLengthFromNetwork;
    }

    public void setCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork) {
        this.compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;
    }

    public void setCompressedRequestsTotal(long compressedRequestsTotal) {
        this.compressedRequestsTotal = compressedRequestsTotal;
    }

    public void setCompressedRequestsLargerThanOriginal(long compressedRequestsLargerThanOriginal) {
        this.compressedRequestsLargerThanOriginal = compressedRequestsLargerThanOriginal;
    }

    public void setBytesOutEncrypted(long bytesOutEncrypted) {
        this.bytesOutEncrypted = bytesOutEncrypted;
    }

    public void setBytesInEncrypted(long bytesInEncrypted) {
        this.bytesInEncrypted = bytesInEncrypted;
    }

    public void setBytesOutNonEncrypted(long bytesOutNonEncrypted) {
        this.bytesOutNonEncrypted = bytesOutNonEncrypted;
    }

    public void setBytesInNonEncrypted(long bytesInNonEncrypted) {
        this.bytesInNonEncrypted = bytesInNonEncrypted;
    }

    public void setRequestsThrottled(long requestsThrottled) {
        this.requestsThrottled = requestsThrottled;
    }

    public void setVideoSavings(long videoSavings) {
        this.videoSavings = videoSavings;
    }

    public void setVideoThrottleRate(long videoThrottleRate) {
        this.videoThrottleRate = videoThrottleRate;
    }

    public void setDoubletapConnections(long doubletapConnections) {
        this.doubletapConnections = doubletapConnections;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setResourceActivityEntry(boolean resourceActivityEntry) {
        this.resourceActivityEntry = resourceActivityEntry;
    }

    public void setNumberDaysActive(long numberDaysActive) {
        this.numberDaysActive = numberDaysActive;
    }

    public void setApType(String apType) {
        this.apType = apType;
    }

    public void setNetworkAccessPointId(String networkAccessPointId) {
        this.networkAccessPointId = networkAccessPointId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public void setActiveNetwork(String activeNetwork) {
        this.activeNetwork = activeNetwork;
    }

    public void setDoubletapWinners(long doubletapWinners) {
        this.doubletapWinners = doubletapWinners;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public void setBondMode(String bondMode) {
        this.bondMode = bondMode;
    }

    public void setLoadBalanceThresholdDiff(long loadBalanceThresholdDiff) {
        this.loadBalanceThresholdDiff = loadBalanceThresholdDiff;
    }

    public void setConnections(long connections) {
        this.connections = connections;
    }

    public void setDoubletapSwitches(long doubletapSwitches) {
        this.doubletapSwitches = doubletapSwitches;
    }
}
