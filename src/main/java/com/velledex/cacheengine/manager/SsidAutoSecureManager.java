/*
 * Tracks per-SSID connection counts and auto-secure status and decides whether the user should be
 * warned about a network. Thresholds come from the global notification config, while storage,
 * counting and pausing go through abstract hooks that subclasses implement. When the
 * AUTO_WHITELIST_SECURE_WIFIS preference is true, shouldWarnSsid returns false, recordSsidCount
 * stores nothing and returns 0, processWarning and setAutoSecure do nothing, and isAutoSecured
 * returns true. The mark and clear methods write straight through ssidStore.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.cache.CaptivePortalState;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SecurityStatus;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public abstract class SsidAutoSecureManager implements CaptivePortalState {

    protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(SsidAutoSecureManager.class.getSimpleName());

    protected final SsidStore ssidStore;
    protected String currentSsid = null;
    protected final SettingsStore config;

    protected SsidAutoSecureManager(final SsidStore store, final SettingsStore config) {
        this.ssidStore = store;
        this.config = config;
    }

    @Override
    public final int getMaxProceedWithoutTimes() {
        // Takes the larger threshold; for example insecure 3 and secure 5 give 5.
        return Math.max(getInsecureProceedWithoutTimes(), getSecureProceedWithoutTimes());
    }

    public static int getInsecureProceedWithoutTimes() {
        return MoboConfigInstance.get().getGlobal().getNotifications().getAddSecurityInsecureNetworkProceedWithoutTimes();
    }

    public static int getSecureProceedWithoutTimes() {
        return MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes();
    }

    @Override
    public final List<String> getSsidsOverThreshold() {
        // The map mixes per-SSID counts with bookkeeping entries, which the loop filters out by
        // name, ignoring case.
        final Map<String,?> counts = getSsidCounts();
        final List<String> ssidsOverThreshold = new ArrayList<>();

        for (final String s: counts.keySet()) {
            // skip bookkeeping keys that share the map with the per-SSID counts
            if (s != null && !s.equalsIgnoreCase("warn_unsecured_network") && !s.equalsIgnoreCase("number_secured_connections") && !s.equalsIgnoreCase("number_unsecured_connections") && !s.equalsIgnoreCase("manually_secured_ssid_disconnect_time") && !s.equalsIgnoreCase("manually_secured_ssid")) {
                // Every remaining value must be an Integer, or the cast throws; only the insecure
                // threshold is used, and equality counts, so with threshold 3 a count of 3 is
                // included.
                if (((Integer)counts.get(s)).intValue() >= getInsecureProceedWithoutTimes()) {
                    ssidsOverThreshold.add(s);
                }
            }
        }
        return ssidsOverThreshold;
    }

    @Override
    public final void processWarning(final boolean isPauseServiceRequested) {
        // Pausing is applied only while the auto-whitelist preference is off.
        if (!this.config.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            applyPausingState(isPauseServiceRequested);
        }
    }

    @Override
    public final boolean isAutoSecureEnabled() {
        return isWarnUnsecuredNetwork();
    }

    @Override
    public final boolean shouldWarnSsid(final String ssid) {
        if (ssid != null && !this.config.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            final boolean warnUnsecuredNetwork = isWarnUnsecuredNetwork();
            // With threshold 3, counts 0 to 2 warn and 3 or more do not, and nothing warns unless
            // the unsecured-network warning is on.
            return getSsidCount(ssid) < getInsecureProceedWithoutTimes() && warnUnsecuredNetwork;
        }
        return false;
    }

    @Override
    public final int recordSsidCount(final String ssid, final boolean isSecured, final int count) {
        if (this.config.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            return 0;
        }

        // A null SSID stores nothing but still reads and logs getSsidCount(null), and
        // shouldWarnSsid reports false for it.
        if (ssid != null) {
            storeSsidCount(ssid, isSecured, count);
        }

        final int counter = getSsidCount(ssid);
        // Logged at warn level on every call, and shouldWarnSsid re-reads the preference and
        // count.
        logger.warn("SSID count: SSID={}, count={}, shouldWarn={}", ssid, counter, shouldWarnSsid(ssid));

        return counter;
    }

    @Override
    public final void markSsidUnsecured(final String ssid) {
        ssidStore.update(ssid, false, false);
    }

    @Override
    public final void markSsidSecured(final String ssid) {
        ssidStore.update(ssid, true, false);
    }

    @Override
    public final void clearSsidState(final String ssid) {
        // Passes null for the secured value and true as the last argument, where both mark methods
        // pass false.
        ssidStore.update(ssid, null, true);
    }

    @Override
    public final boolean isAutoSecured(final String ssid, final boolean isSecureConnectionType) {
        if (logger.isDebugEnabled()) {
            logger.debug("autosecured={}, secureConnectionType={}", isSsidAutoSecured(ssid), isSecureConnectionType);
        }
        // Short-circuits, so isSsidAutoSecured runs only when the preference is off and the
        // connection type is secure, though the debug log above calls it regardless.
        return this.config.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS) ||
                !isSecureConnectionType || isSsidAutoSecured(ssid);
    }

    @Override
    public final void setAutoSecure(final String ssid, final String typeSecure, final boolean autoSecure) {
        logger.warn("setAutoSecure, ssid: {}, autoSecure: {}, connectionSubType: {}", ssid, autoSecure, typeSecure);
        if (!this.config.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            // Acts only for the SECURED status name, compared ignoring case; typeSecure must not
            // be null or equalsIgnoreCase throws.
            if (typeSecure.equalsIgnoreCase(SecurityStatus.SECURED.toString())) {
                if (autoSecure) {
                    addSecureSsid(ssid, typeSecure);
                } else {
                    removeAutoSecure(ssid);
                }
            }
        }
    }

    @Override
    public final Callback<String> getSsidCallback() {
        // Returns a new callback on each call that marks each SSID it receives as secured.
        return new Callback<String>() {
            @Override
            public final void callback(final String obj) {
                markSsidSecured(obj);
            }
        };
    }

    protected abstract int getSsidCount(final String ssid);
    protected abstract boolean isWarnUnsecuredNetwork();
    protected abstract void applyPausingState(final boolean isPauseServiceRequested);
    protected abstract void addSecureSsid(final String ssid, final String typeSecure);

    protected abstract void storeSsidCount(final String ssid, final boolean isSecured, final int count);
    protected abstract Map<String, ?> getSsidCounts();

    protected abstract boolean isSsidAutoSecured(final String ssid);

    protected abstract void removeAutoSecure(final String ssid);
}
