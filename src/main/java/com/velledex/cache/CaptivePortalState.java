package com.velledex.cache;

import com.velledex.settings.Callback;

import java.util.List;

/**
 * The Wi-Fi networks the app has met, kept per SSID: the current SSID and BSSID, each network's
 * security level and secured / optimized marks, its connection counts and auto-secure state,
 * and the do-not-warn list of networks the user asked not to be warned about again.
 */
public interface CaptivePortalState {

    /** The SSID of the Wi-Fi network the device is on, or null off Wi-Fi. */
    String getSsid();

    String getBssid();

    /** Whether the current network is held by a captive portal. */
    boolean getState();

    boolean isDcpEnabled();

    /** The level at and above which a network counts as "do not warn". */
    int getDoNotWarnLevel();

    /** The security level new networks are stored with. */
    int getSecurityLevel();

    /**
     * Raises the stored level of the SSID to the given one (it never lowers it) and returns the
     * stored level.
     */
    int updateSecurityLevel(String ssid, boolean isSecured, int level);

    /** The SSIDs stored at or above the do-not-warn level. */
    List<String> getDoNotWarnSsids();

    /** Forgets the SSID; returns whether it was stored. */
    boolean deleteSSID(String ssid);

    void setSecured(String ssid, boolean secured, int securityLevel);

    void setOptimized(String ssid, String subType, boolean optimized);

    void recordUnsecuredSession(String ssid);

    boolean isAutoSecure(boolean state, String ssid);

    int getMaxProceedWithoutTimes();

    List<String> getSsidsOverThreshold();

    void processWarning(boolean isPauseServiceRequested);

    boolean isAutoSecureEnabled();

    boolean shouldWarnSsid(String ssid);

    int recordSsidCount(String ssid, boolean isSecured, int count);

    void markSsidUnsecured(String ssid);

    void markSsidSecured(String ssid);

    void clearSsidState(String ssid);

    boolean isAutoSecured(String ssid, boolean isSecureConnectionType);

    void setAutoSecure(String ssid, String typeSecure, boolean autoSecure);

    Callback<String> getSsidCallback();
}
