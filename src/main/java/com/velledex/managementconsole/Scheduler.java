package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.settings.Clock;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * When the console client may post: over a connection, with the client not disabled. A pass
 * that failed is retried after the client's usual wait.
 */
public class Scheduler {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(Scheduler.class.getSimpleName());

    public final Clock clock;
    public final IoIntervals intervals;
    private final SettingsStore settings;

    public Scheduler(Clock clock, IoIntervals intervals, SettingsStore settings) {
        this.clock = clock;
        this.intervals = intervals;
        this.settings = settings;
    }

    public boolean isPostAllowed(ConnectionType connectionType, AgentPreferences preferences) {
        return connectionType != null && connectionType != ConnectionType.NONE
                && !settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED);
    }

    public void onPostFinished(boolean succeeded) {
        log.debug("Post finished, succeeded={}", succeeded);
    }

    public long getRetryDelay(ConnectionType connectionType) {
        return intervals.getSleepMillis();
    }
}
