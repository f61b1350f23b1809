package com.velledex.cacheengine.manager;

/** Starts the cache engine and tells whether it has come up. */
public interface EngineStarter {

    void start();

    boolean isReady();
}
