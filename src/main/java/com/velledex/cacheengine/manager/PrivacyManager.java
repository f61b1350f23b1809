package com.velledex.cacheengine.manager;

import com.velledex.settings.Callback;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.ProxyState;

/** Turns Wi-Fi privacy on and off as the Wi-Fi connection, the DCP's reachability and its quota change. */
public interface PrivacyManager {

    void setStateCallback(HandlerFilter<Void, ProxyState> stateCallback);

    void reset();

    void setSessionTime(long time);

    void updateSsid(String ssid);

    void onWifiConnectionChanged(ConnectionTypeInfo connection);

    void onDcpAccessibilityChange(boolean accessible, Callback<String> callback);

    void onMaxQuotaReached();

    Boolean getDcpAccessible();

    void clearDcpAccessible();

    boolean isWifiPrivacyEnabled();

    void setProxyState(ProxyState state);
}
