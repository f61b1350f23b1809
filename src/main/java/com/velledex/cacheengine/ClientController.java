package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.CacheConfigSource;
import com.velledex.cacheengine.manager.CacheEngineController;
import com.velledex.cacheengine.manager.ConfigData;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.Callback;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The client's pause listener: loads the config before the engine starts and keeps the message
 * of the last failure for the settings screen (empty when there was none).
 */
public class ClientController implements PauseListener {

    private static final Logger log = LoggerProvider.INSTANCE.getLogger(ClientController.class.getSimpleName());

    private volatile String statusMessage = "";
    private final Provider<CacheEngineController> engineController;

    @Inject
    public ClientController(Provider<CacheEngineController> engineController) {
        this.engineController = engineController;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    /** No cache config source is attached to the client, so the settings show no cache summary. */
    @Override
    public CacheConfigSource getState() {
        return null;
    }

    /**
     * Loads the config and registers the callback for its reloads, then starts the engine's
     * controller (once); false, with the reason kept as the status message, when the config cannot
     * be loaded.
     */
    @Override
    public boolean handleConfigUpdate(ConfigData velledexData, Callback<MoboConfig> configCallback) {
        try {
            MoboConfigInstance.get(configCallback);
            statusMessage = "";
            engineController.get().start();
            return true;
        } catch (IllegalStateException e) {
            log.error("Config update failed", e);
            statusMessage = String.valueOf(e.getMessage());
            return false;
        }
    }

    @Override
    public void onReady() {
        log.debug("onReady");
    }

    @Override
    public void onRefresh() {
        log.debug("onRefresh");
    }

    @Override
    public void onStop() {
        log.debug("onStop");
    }

    @Override
    public void onError() {
        log.debug("onError");
    }
}
