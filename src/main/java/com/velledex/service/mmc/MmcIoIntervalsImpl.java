package com.velledex.service.mmc;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.managementconsole.IoIntervals;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

/**
 * The management-console waits: the interval set in the debug settings when it is overridden
 * there, otherwise the config's request interval.
 */
public class MmcIoIntervalsImpl implements IoIntervals {

    static final long PERMISSION_WAIT_MILLIS = 10L * 60L * 1000L;

    private final SettingsStore settings;

    public MmcIoIntervalsImpl(SettingsStore settings) {
        this.settings = settings;
    }

    @Override
    public long getSleepMillis() {
        if (settings.getBoolean(PreferenceKey.MMC_REQUEST_INTERVAL_OVERRIDDEN)) {
            return settings.getLong(PreferenceKey.MMC_REQUEST_INTERVAL);
        }
        return MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval();
    }

    @Override
    public long getPermissionWaitMillis() {
        return PERMISSION_WAIT_MILLIS;
    }
}
