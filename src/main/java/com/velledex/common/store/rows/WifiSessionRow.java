package com.velledex.common.store.rows;

/**
 * One connection to a Wi-Fi network, from startTime to endTime (0 while it lasts). bytes is the
 * device's traffic during it, counted once it ends from startTraffic, the traffic counter at its
 * start. postedTime is when it was posted to the management console, 0 while it has not been.
 */
public class WifiSessionRow {

    public long id;
    public String ssid;
    public String bssid;
    public boolean secure;
    public boolean protectedSession;
    public boolean boosted;
    public long startTime;
    public long endTime;
    public long bytes;
    public long startTraffic;
    public long postedTime;
}
