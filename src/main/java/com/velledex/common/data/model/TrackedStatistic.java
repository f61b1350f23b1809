package com.velledex.common.data.model;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Usage of one client (app) on one kind of network over one period: a day in the user statistics,
 * a calendar month in the monthly ones. The identity is client, source, connection type, roaming,
 * operator, SIM slot, app uid, subscription and zero-rating; the rest are counters.
 */
public class TrackedStatistic {

    public long id;
    public String clientId;
    public String source;
    public ConnectionType connectionType;
    public String operatorCode;
    public int simSlot;
    public boolean roaming;
    public int appUid;
    public int subscriptionId;
    public boolean zeroRated;
    public long timestamp;
    public long bodyBytes;
    public long totalBytes;
    public long cachedCount;
    public long cachedBytes;
    public long compressedBytes;
    public long compressedCount;
    public long blockedBytes;
    public long blockedCount;
    public long videoBytes;
    public long videoCount;
    public long maxThroughput;
    public long totalResponseTime;
    public long requestCount;
    public long trackerBytes;
    public long trackerCount;
    public double compressionRatio;

    public long getId() { return id; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public ConnectionType getConnectionType() { return connectionType; }
    public void setConnectionType(ConnectionType connectionType) { this.connectionType = connectionType; }
    public String getOperatorCode() { return operatorCode; }
    public void setOperatorCode(String operatorCode) { this.operatorCode = operatorCode; }
    public int getSimSlot() { return simSlot; }
    public void setSimSlot(int simSlot) { this.simSlot = simSlot; }
    public boolean getRoaming() { return roaming; }
    public void setRoaming(boolean roaming) { this.roaming = roaming; }
    public int getAppUid() { return appUid; }
    public void setAppUid(int appUid) { this.appUid = appUid; }
    public int getSubscriptionId() { return subscriptionId; }
    public void setSubscriptionId(int subscriptionId) { this.subscriptionId = subscriptionId; }
    public boolean getZeroRated() { return zeroRated; }
    public void setZeroRated(boolean zeroRated) { this.zeroRated = zeroRated; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    /** The stats report's account of the row: its app, by uid and source. */
    public Integer getAccountId() { return appUid; }
    public String getAccountName() { return source; }
    /** The figure the stats report's chart adds up: bytes served from the cache. */
    public long getValue() { return cachedBytes; }

    public long getBodyBytes() { return bodyBytes; }
    public long getTotalBytes() { return totalBytes; }
    public long getCachedCount() { return cachedCount; }
    public long getCachedBytes() { return cachedBytes; }
    public long getCompressedBytes() { return compressedBytes; }
    public long getCompressedCount() { return compressedCount; }
    public long getBlockedBytes() { return blockedBytes; }
    public long getBlockedCount() { return blockedCount; }
    public long getVideoBytes() { return videoBytes; }
    public long getVideoCount() { return videoCount; }
    public long getMaxThroughput() { return maxThroughput; }
    public long getTotalResponseTime() { return totalResponseTime; }
    public long getRequestCount() { return requestCount; }
    public long getTrackerBytes() { return trackerBytes; }
    public long getTrackerCount() { return trackerCount; }

    public void addBodyBytes(long value) { bodyBytes += value; }
    public void addTotalBytes(long value) { totalBytes += value; }
    public void addCachedCount(long value) { cachedCount += value; }
    public void addCachedBytes(long value) { cachedBytes += value; }
    public void addCompressedBytes(long value) { compressedBytes += value; }
    public void addCompressedCount(long value) { compressedCount += value; }
    public void addBlockedBytes(long value) { blockedBytes += value; }
    public void addBlockedCount(long value) { blockedCount += value; }
    public void addVideoBytes(long value) { videoBytes += value; }
    public void addVideoCount(long value) { videoCount += value; }
    public void addTotalResponseTime(long value) { totalResponseTime += value; }
    public void addRequestCount(long value) { requestCount += value; }
    public void addTrackerBytes(long value) { trackerBytes += value; }
    public void addTrackerCount(long value) { trackerCount += value; }

    public void updateMaxThroughput(long value) { maxThroughput = Math.max(maxThroughput, value); }

    /** Keeps the latest non-zero ratio. */
    public void updateCompressionRatio(double value) {
        if (value != 0) {
            compressionRatio = value;
        }
    }
}
