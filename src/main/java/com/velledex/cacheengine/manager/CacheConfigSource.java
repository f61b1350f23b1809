/*
 * Declares the operations a cache configuration source offers: opening a cached file as a
 * ProxyContext, which can fail with FileNotFoundException or FileNameException, and fetching or
 * updating a MoboConfig for a ConnectionKey through a Callback. It also covers enabling, status
 * and refresh.
 */
package com.velledex.cacheengine.manager;

import com.velledex.cache.CacheAllocator;
import com.velledex.common.config.MoboConfig;
import com.velledex.proxy.ProxyContext;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.settings.Callback;
import com.velledex.settings.errors.FileNameException;
import com.velledex.settings.storage.CacheKeyTracker;

import java.io.FileNotFoundException;

public interface CacheConfigSource
{
	ProxyContext openCacheFile(String cacheGuid, String filename,
							       CacheKeyTracker cacheKeyTracker,
							       MitmBaseAction fetchAction)
	throws FileNotFoundException, FileNameException;
	void fetchConfig(ConnectionKey connectionKey, Callback<MoboConfig> callback);
	void updateConfig(ConnectionKey connectionKey, Callback<MoboConfig> callback);
	void setEnabled(boolean active);
	CacheAllocator getStatus();
	void refresh();
}
