package com.velledex.proxyserver;

/**
 * The proxy's buffer size and the largest tunnel MTU; a device with enough memory switches both
 * to the large sizes.
 */
public final class ProxyBufferSizes {

    private static volatile int proxyBufferSize = 8192;
    private static volatile int maxMtu = 1500;

    private ProxyBufferSizes() {
    }

    public static void useLargeProxyBuffer() {
        proxyBufferSize = 16384;
    }

    public static void useLargeMtu() {
        maxMtu = 8192;
    }

    public static int getProxyBufferSize() {
        return proxyBufferSize;
    }

    public static int getMaxMtu() {
        return maxMtu;
    }
}
