package com.velledex.settings.storage;

/**
 * Tracks the cache keys of a cache file being opened; handed through
 * CacheConfigSource.openCacheFile and called on by nothing yet.
 */
public interface CacheKeyTracker {
}
