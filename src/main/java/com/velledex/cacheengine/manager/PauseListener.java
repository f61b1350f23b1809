/*
 * Callbacks for status text, state, config updates and lifecycle events; AbstractPauseController
 * stores one through setListener.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.settings.Callback;

public interface PauseListener {

	String getStatusMessage();
	CacheConfigSource getState();
	boolean handleConfigUpdate(ConfigData velledexData, Callback<MoboConfig> configCallback);
	void onReady();
	void onRefresh();
	void onStop();
	void onError();

}
