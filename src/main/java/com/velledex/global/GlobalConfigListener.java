package com.velledex.global;

import com.velledex.common.config.GlobalConfig;
import com.velledex.settings.NetworkInfo2;

/**
 * The network details the DCP config is built from, kept in step with the config's global
 * section: a new config's section is applied to it, and a package change makes it refresh from
 * the section it holds (installed apps change which ones the section's rules match).
 */
public interface GlobalConfigListener extends NetworkInfo2 {

    void applyGlobalConfig(GlobalConfig globalConfig);

    void refresh();
}
