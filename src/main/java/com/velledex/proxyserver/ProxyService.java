package com.velledex.proxyserver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The proxy's Wi-Fi Boost load balancing, as the settings service applies its settings: double
 * tap (a connection tried on Wi-Fi and cellular at once) and its minimum Wi-Fi signal, splitting
 * traffic between Wi-Fi and cellular with its threshold and percent, and switching away from a
 * weak Wi-Fi signal.
 */
@Singleton
public class ProxyService {

    private volatile int doubleTapMinRssi;
    private volatile boolean doubleTapEnabled;
    private volatile boolean loadBalancingEnabled;
    private volatile int wifiThreshold;
    private volatile String loadBalancePercent;
    private volatile boolean rssiAutoSwitch;

    @Inject
    public ProxyService() {
    }

    /** The weakest Wi-Fi signal (dBm) at which double tap still uses Wi-Fi. */
    public void setDoubleTapMinRssi(int doubleTapMinRssi) {
        this.doubleTapMinRssi = doubleTapMinRssi;
    }

    public void setDoubleTapEnabled(boolean doubleTapEnabled) {
        this.doubleTapEnabled = doubleTapEnabled;
    }

    public void setLoadBalancingEnabled(boolean loadBalancingEnabled) {
        this.loadBalancingEnabled = loadBalancingEnabled;
    }

    public void setWifiThreshold(int wifiThreshold) {
        this.wifiThreshold = wifiThreshold;
    }

    /** The share of traffic sent over Wi-Fi, as the setting holds it. */
    public void setLoadBalancePercent(String loadBalancePercent) {
        this.loadBalancePercent = loadBalancePercent;
    }

    public void setRssiAutoSwitch(boolean rssiAutoSwitch) {
        this.rssiAutoSwitch = rssiAutoSwitch;
    }
}
