package com.velledex.agent.messaging.model;

/**
 * A network access point (Wi-Fi or cell) the agent has used.
 */
public class NetworkAccessPointFromClient {

    private String apType;
    private String networkAccessPointId;
    private String networkId;
    private String cellType;
    private double latitude;
    private double longitude;
    private String moreInfoClient;

    public void setApType(String apType) {
        this.apType = apType;
    }

    public void setNetworkAccessPointId(String networkAccessPointId) {
        this.networkAccessPointId = networkAccessPointId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMoreInfoClient(String moreInfoClient) {
        this.moreInfoClient = moreInfoClient;
    }
}
