package com.velledex.cacheengine.manager;

/** Names the connection a config is fetched for. */
public interface ConnectionKey {
}
