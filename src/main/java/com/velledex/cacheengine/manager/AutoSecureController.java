package com.velledex.cacheengine.manager;

/** Decides from the network, region and Wi-Fi privacy settings whether the service pauses. */
public interface AutoSecureController {

    /** Returns true to pause and false to resume; showWarnings only controls logging. */
    boolean setPausingState(boolean showWarnings);

    /** Clears the proxy the app set on the device. */
    void disableProxy();
}
