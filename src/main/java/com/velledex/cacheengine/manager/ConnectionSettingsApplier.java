package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/** Records the connection the engine starts on, as the connection settings make it. */
public final class ConnectionSettingsApplier {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(ConnectionSettingsApplier.class.getSimpleName());

    private ConnectionSettingsApplier() {
    }

    public static void apply(ConnectionType preferred) {
        log.info("engine starts on connection {}", preferred);
    }
}
