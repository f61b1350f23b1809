package com.velledex.settings;

/**
 * The proxy's debug mode, chosen in the debug settings: normal caching, pass everything through,
 * only write responses to the cache, or only answer from the cache.
 */
public enum ProxyMode {
    NORMAL,
    PASSTHROUGH_ONLY,
    WRITE_TO_CACHE,
    READ_FROM_CACHE
}
