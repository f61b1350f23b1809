package com.velledex.proxyserver;

/**
 * The result of the last accessibility test of the remote compression proxy: null until one ran.
 */
public class DataCompressionProxyTestResults {

    private volatile Boolean accessible;

    public Boolean getAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    @Override
    public String toString() {
        return "DataCompressionProxyTestResults{accessible=" + accessible + "}";
    }
}
