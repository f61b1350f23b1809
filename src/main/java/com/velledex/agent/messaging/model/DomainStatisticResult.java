package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

import java.util.List;

public class DomainStatisticResult implements Message {

    private String agentGuid;
    private Long serverDateTimeMillis;
    private List<DomainStatisticFromClient> domainStatisticList;

    @Override
    public String getMessageType() {
        return MoboPostLogType.DOMAIN_STATISTICS.getMessageTypeString();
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

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public List<DomainStatisticFromClient> getDomainStatisticList() {
        return domainStatisticList;
    }

    public void setDomainStatisticList(List<DomainStatisticFromClient> domainStatisticList) {
        this.domainStatisticList = domainStatisticList;
    }
}
