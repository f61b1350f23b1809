package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.DomainStatisticFromClient;
import com.velledex.common.data.model.DomainStatisticRow;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Domain statistics summed without their domains, for a console that has not been approved to
 * see them: one summary for each source, connection, tunnel, mode and optimization level, its
 * counters the sums of what each row has not posted yet.
 */
class DomainStatisticsBuilder {

    final Map<String, DomainStatisticFromClient> summaries = new LinkedHashMap<String, DomainStatisticFromClient>();
    private final Map<String, long[]> totals = new HashMap<String, long[]>();

    void addRows(List<DomainStatisticRow> rows, long endTime) {
        for (DomainStatisticRow row : rows) {
            addRow(row, endTime);
        }
    }

    private void addRow(DomainStatisticRow row, long endTime) {
        String key = row.source + "|" + row.connectionType + "|" + row.connectionSubType + "|" + row.tunnelled
                + "|" + row.operatingMode + "|" + row.optimizationLevel;
        DomainStatisticFromClient summary = summaries.get(key);
        long[] total = totals.get(key);
        if (summary == null) {
            summary = new DomainStatisticFromClient();
            summary.setStatSource(row.source);
            summary.setConnectionType(row.connectionType);
            summary.setConnectionSubType(row.connectionSubType);
            summary.setTunnelled(row.tunnelled);
            summary.setOperatingMode(row.operatingMode);
            summary.setOptimizationLevel(row.optimizationLevel);
            summary.setDateTimeMillis(endTime);
            summary.setResourceActivityEntry(false);
            summaries.put(key, summary);
            total = new long[30];
            totals.put(key, total);
        }
        long[] delta = {
                row.inboundBytes - row.inboundBytesPosted,
                row.bytesInCachable - row.bytesInCachablePosted,
                row.outboundBytes - row.outboundBytesPosted,
                row.bytesOutCachable - row.bytesOutCachablePosted,
                row.cachedBytes - row.cachedBytesPosted,
                row.bytesInFromCache - row.bytesInFromCachePosted,
                row.bytesInFromNetworkChunkedProcessed - row.bytesInFromNetworkChunkedProcessedPosted,
                row.requestCount - row.syncedRequestCount,
                row.cachedCount - row.cachedCountPosted,
                row.requestsCachable - row.requestsCachablePosted,
                row.responsesChunkedProcessed - row.responsesChunkedProcessedPosted,
                row.openConnectionCount - row.openConnectionCountPosted,
                row.openConnectionTime - row.openConnectionTimePosted,
                row.totalResponseTime - row.totalResponseTimePosted,
                row.durationMillisFromCache - row.durationMillisFromCachePosted,
                row.originalContentLengthFromNetwork - row.originalContentLengthFromNetworkPosted,
                row.compressedBytes - row.compressedBytesPosted,
                row.compressedCount - row.compressedCountPosted,
                row.compressedRequestsLargerThanOriginal - row.compressedRequestsLargerThanOriginalPosted,
                row.bytesOutEncrypted - row.bytesOutEncryptedPosted,
                row.bytesInEncrypted - row.bytesInEncryptedPosted,
                row.bytesOutNonEncrypted - row.bytesOutNonEncryptedPosted,
                row.bytesInNonEncrypted - row.bytesInNonEncryptedPosted,
                row.requestsThrottled - row.requestsThrottledPosted,
                row.videoSavings - row.videoSavingsPosted,
                row.doubletapConnections - row.doubletapConnectionsPosted,
                row.doubletapWinners - row.doubletapWinnersPosted,
                row.loadBalanceThresholdDiff - row.loadBalanceThresholdDiffPosted,
                row.connections - row.connectionsPosted,
                row.doubletapSwitches - row.doubletapSwitchesPosted
        };
        for (int i = 0; i < delta.length; i++) {
            total[i] += delta[i];
        }
        summary.setBytesInTotal(total[0]);
        summary.setBytesInCachable(total[1]);
        summary.setBytesOutTotal(total[2]);
        summary.setBytesOutCachable(total[3]);
        summary.setBytesOutFromCache(total[4]);
        summary.setBytesInFromCache(total[5]);
        summary.setBytesInFromNetworkChunkedProcessed(total[6]);
        summary.setRequests(total[7]);
        summary.setRequestsFromCache(total[8]);
        summary.setRequestsCachable(total[9]);
        summary.setResponsesChunkedProcessed(total[10]);
        summary.setOpenConnectionCount(total[11]);
        summary.setOpenConnectionDuration(total[12]);
        summary.setDurationMillis(total[13]);
        summary.setDurationMillisFromCache(total[14]);
        summary.setOriginalContentLengthFromNetwork(total[15]);
        summary.setCompressedContentLengthFromNetwork(total[16]);
        summary.setCompressedRequestsTotal(total[17]);
        summary.setCompressedRequestsLargerThanOriginal(total[18]);
        summary.setBytesOutEncrypted(total[19]);
        summary.setBytesInEncrypted(total[20]);
        summary.setBytesOutNonEncrypted(total[21]);
        summary.setBytesInNonEncrypted(total[22]);
        summary.setRequestsThrottled(total[23]);
        summary.setVideoSavings(total[24]);
        summary.setDoubletapConnections(total[25]);
        summary.setDoubletapWinners(total[26]);
        summary.setLoadBalanceThresholdDiff(total[27]);
        summary.setConnections(total[28]);
        summary.setDoubletapSwitches(total[29]);
    }
}
