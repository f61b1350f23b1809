package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

import java.util.List;
import java.util.Map;

/**
 * The statistics post: per-key statistic results, account usage and the disk space for the cache.
 */
public class MoboManagerResult implements Message {

    private String agentGuid;
    private Long serverDateTimeMillis;
    private List<StatisticResult> statisticResultList;
    private Map<AccountStat, AccountUsageStat> accountUsageResultMap;
    private long diskSpace;

    @Override
    public String getMessageType() {
        return MoboPostLogType.STATS.getMessageTypeString();
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public List<StatisticResult> getStatisticResultList() {
        return statisticResultList;
    }

    public void setStatisticResultList(List<StatisticResult> statisticResultList) {
        this.statisticResultList = statisticResultList;
    }

    public void setAccountUsageResultMap(Map<AccountStat, AccountUsageStat> accountUsageResultMap) {
        this.accountUsageResultMap = accountUsageResultMap;
    }

    public void setDiskSpace(long diskSpace) {
        this.diskSpace = diskSpace;
    }
}
