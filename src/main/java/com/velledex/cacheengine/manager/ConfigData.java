package com.velledex.cacheengine.manager;

/** The engine data handed to the pause listener with a config update. */
public interface ConfigData {
}
