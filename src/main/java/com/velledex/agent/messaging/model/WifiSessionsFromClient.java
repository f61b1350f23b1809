package com.velledex.agent.messaging.model;

/**
 * One Wi-Fi session of the agent: the network, when it started and ended, whether the network was
 * secure, the session protected or boosted, and its bytes.
 */
public class WifiSessionsFromClient {

    private String ssid;
    private String bssid;
    private boolean secure;
    private boolean protectedSession;
    private boolean boosted;
    private long startTime;
    private long endTime;
    private long bytes;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setProtectedSession(boolean protectedSession) {
        this.protectedSession = protectedSession;
    }

    public void setBoosted(boolean boosted) {
        this.boosted = boosted;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
