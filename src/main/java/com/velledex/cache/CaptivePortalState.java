package com.velledex.cache;

import com.velledex.settings.Callback;

import java.util.List;

/**
 * The Wi-Fi networks the app has met, kept per SSID: the current SSID and BSSID, each network's
 * secured / optimized marks and auto-secure state, and its count of times the user went on
 * without security. An SSID whose count reaches the threshold is on the do-not-warn list.
 */
public interface CaptivePortalState {

    /** The SSID of the Wi-Fi network the device is on, or null off Wi-Fi. */
    String getSsid();

    String getBssid();

    /** Whether the current network is held by a captive portal. */
    boolean getState();

    boolean isDcpEnabled();

    /** The stored security level of the current SSID. */
    int getSecurityLevel();

    /** Forgets the SSID; returns whether it was stored. */
    boolean deleteSSID(String ssid);

    void setSecured(String ssid, boolean secured, int securityLevel);

    void setOptimized(String ssid, String subType, boolean optimized);

    void recordUnsecuredSession(String ssid);

    boolean isAutoSecure(boolean state, String ssid);

    /**
     * The count at which an SSID is on the do-not-warn list whether it is secured or not; "do
     * not warn again" records this count at once.
     */
    int getMaxProceedWithoutTimes();

    /** The do-not-warn list: the SSIDs whose count reached the insecure threshold. */
    List<String> getSsidsOverThreshold();

    void processWarning(boolean isPauseServiceRequested);

    boolean isAutoSecureEnabled();

    boolean shouldWarnSsid(String ssid);

    /** Adds count to the SSID's count and returns the SSID's count. */
    int recordSsidCount(String ssid, boolean isSecured, int count);

    void markSsidUnsecured(String ssid);

    void markSsidSecured(String ssid);

    void clearSsidState(String ssid);

    boolean isAutoSecured(String ssid, boolean isSecureConnectionType);

    void setAutoSecure(String ssid, String typeSecure, boolean autoSecure);

    Callback<String> getSsidCallback();
}
