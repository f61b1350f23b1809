package com.velledex.cacheengine.manager;

/** Pauses or resumes the Wi-Fi session, given the captive-portal state when it is known. */
public interface WifiPauser {

    void setPauseState(boolean paused, Boolean captivePortalState);
}
