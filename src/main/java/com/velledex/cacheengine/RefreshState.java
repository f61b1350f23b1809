package com.velledex.cacheengine;

/** Process-wide refresh flags: whether the first refresh after start has run. */
public enum RefreshState {
    INSTANCE;

    public volatile boolean initialRefreshDone;
}
