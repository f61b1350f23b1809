package com.velledex.cacheengine.manager;

/** Removes what the HTTP cache left behind when the device went down; run at boot. */
public interface CacheCleaner {

    void clean();
}
