package com.velledex.common.store.rows;

/** A network access point (Wi-Fi or cell) seen by the device; postedTime as in WifiSessionRow. */
public class NetworkAccessPointRow {

    public long id;
    public String apType;
    public String networkAccessPointId;
    public String networkId;
    public String cellType;
    public double latitude;
    public double longitude;
    public String moreInfoClient;
    public long postedTime;
}
