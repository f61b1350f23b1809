package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

import java.util.List;

public class WifiSessionsResult implements Message {

    private String agentGuid;
    private Long serverDateTimeMillis;
    private List<WifiSessionsFromClient> wifiSessionsList;

    @Override
    public String getMessageType() {
        return MoboPostLogType.WIFI_SESSIONS.getMessageTypeString();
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

    public List<WifiSessionsFromClient> getWifiSessionsList() {
        return wifiSessionsList;
    }

    public void setWifiSessionsList(List<WifiSessionsFromClient> wifiSessionsList) {
        this.wifiSessionsList = wifiSessionsList;
    }
}
