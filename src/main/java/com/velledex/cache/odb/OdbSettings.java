package com.velledex.cache.odb;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.managementconsole.OdbOverride;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;

import org.slf4j.Logger;

/** Replaces the partner configuration with a YAML file read through odbOverride. */
public class OdbSettings {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(OdbSettings.class.getSimpleName());

    public SettingsStore settingsStore;

    public OdbOverride odbOverride = new OdbOverride();

    /** True when the YAML at yamlPath was read and the configuration reloaded from it. */
    public boolean loadYaml(String yamlPath) {
        try {
            return MoboConfigInstance.applyYaml(odbOverride.read(yamlPath));
        } catch (IOException e) {
            log.warn("loadYaml {} failed: {}", yamlPath, e.toString());
            return false;
        }
    }
}
