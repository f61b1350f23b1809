package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.cacheengine.manager.SsidAutoSecureManager;
import com.velledex.cacheengine.manager.SsidStore;
import com.velledex.proxyserver.CaptivePortalDetector;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.util.NetworkUtils;

import java.util.Map;

/**
 * The Wi-Fi networks met, kept in two preference files: "ssid_counts" holds each SSID's count of
 * times the user went on without security (and the connection tallies beside them), and
 * "ssid_state" each SSID's secured, security-level, optimized and auto-secure marks.
 */
public class SSIDPreferencesImpl extends SsidAutoSecureManager {

    static final String COUNTS_FILE = "ssid_counts";
    static final String STATE_FILE = "ssid_state";
    static final String NUMBER_SECURED_CONNECTIONS = "number_secured_connections";
    static final String NUMBER_UNSECURED_CONNECTIONS = "number_unsecured_connections";

    private static final String SECURED = "|secured";
    private static final String SECURITY_LEVEL = "|security_level";
    private static final String OPTIMIZED = "|optimized";
    private static final String AUTO_SECURE = "|auto_secure";

    private final Context context;
    private final SharedPreferences counts;
    private final SharedPreferences state;

    public SSIDPreferencesImpl(Context context, SsidStore store, SettingsStore config) {
        super(store, config);
        this.context = context;
        this.counts = context.getSharedPreferences(COUNTS_FILE, Context.MODE_PRIVATE);
        this.state = context.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public String getSsid() {
        String ssid = NetworkUtils.getSsid(context);
        currentSsid = (ssid == null || ssid.isEmpty() || "<unknown ssid>".equalsIgnoreCase(ssid)) ? null : ssid;
        return currentSsid;
    }

    @Override
    public String getBssid() {
        try {
            return NetworkUtils.getBssid(context);
        } catch (AgentNotFoundException e) {
            return null;
        }
    }

    /** Runs the configured captive-portal checks, so it reaches the network. */
    @Override
    public boolean getState() {
        return CaptivePortalDetector.isCaptive();
    }

    /** Whether traffic on the current SSID goes through the compression proxy. */
    @Override
    public boolean isDcpEnabled() {
        String ssid = getSsid();
        return ssid != null && state.getBoolean(ssid + OPTIMIZED, false);
    }

    @Override
    public int getSecurityLevel() {
        String ssid = getSsid();
        return ssid == null ? 0 : state.getInt(ssid + SECURITY_LEVEL, 0);
    }

    @Override
    public boolean deleteSSID(String ssid) {
        boolean stored = counts.contains(ssid);
        counts.edit().remove(ssid).apply();
        return stored;
    }

    @Override
    public void setSecured(String ssid, boolean secured, int securityLevel) {
        state.edit().putBoolean(ssid + SECURED, secured).putInt(ssid + SECURITY_LEVEL, securityLevel).apply();
    }

    @Override
    public void setOptimized(String ssid, String subType, boolean optimized) {
        state.edit().putBoolean(ssid + OPTIMIZED, optimized).apply();
    }

    @Override
    public void recordUnsecuredSession(String ssid) {
        counts.edit().putInt(NUMBER_UNSECURED_CONNECTIONS, counts.getInt(NUMBER_UNSECURED_CONNECTIONS, 0) + 1).apply();
    }

    /** Auto-secure applies only out of a captive portal, to an SSID marked auto-secured. */
    @Override
    public boolean isAutoSecure(boolean captivePortal, String ssid) {
        return !captivePortal && isSsidAutoSecured(ssid);
    }

    @Override
    protected int getSsidCount(String ssid) {
        return ssid == null ? 0 : counts.getInt(ssid, 0);
    }

    @Override
    protected boolean isWarnUnsecuredNetwork() {
        return config.getBoolean(PreferenceKey.NOTIFY_OPEN_WIFI);
    }

    @Override
    protected void applyPausingState(boolean isPauseServiceRequested) {
        logger.warn("pausing state: pauseRequested={}", isPauseServiceRequested);
    }

    @Override
    protected void addSecureSsid(String ssid, String typeSecure) {
        state.edit().putBoolean(ssid + AUTO_SECURE, true).apply();
    }

    /** Adds count to the SSID's count, and one to the tally of secured or unsecured connections. */
    @Override
    protected void storeSsidCount(String ssid, boolean isSecured, int count) {
        String tally = isSecured ? NUMBER_SECURED_CONNECTIONS : NUMBER_UNSECURED_CONNECTIONS;
        counts.edit()
                .putInt(ssid, counts.getInt(ssid, 0) + count)
                .putInt(tally, counts.getInt(tally, 0) + 1)
                .apply();
    }

    @Override
    protected Map<String, ?> getSsidCounts() {
        return counts.getAll();
    }

    @Override
    protected boolean isSsidAutoSecured(String ssid) {
        return ssid != null && state.getBoolean(ssid + AUTO_SECURE, false);
    }

    @Override
    protected void removeAutoSecure(String ssid) {
        state.edit().remove(ssid + AUTO_SECURE).apply();
    }
}
