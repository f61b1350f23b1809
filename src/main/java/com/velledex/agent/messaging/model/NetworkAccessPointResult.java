package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

import java.util.List;

public class NetworkAccessPointResult implements Message {

    private String agentGuid;
    private Long serverDateTimeMillis;
    private List<NetworkAccessPointFromClient> networkAccessPointList;

    @Override
    public String getMessageType() {
        return MoboPostLogType.NETWORK_ACCESS_POINT.getMessageTypeString();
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

    public List<NetworkAccessPointFromClient> getNetworkAccessPointList() {
        return networkAccessPointList;
    }

    public void setNetworkAccessPointList(List<NetworkAccessPointFromClient> networkAccessPointList) {
        this.networkAccessPointList = networkAccessPointList;
    }
}
