package com.velledex.proxy.cache;

/** The key a cached response is stored under. */
public final class CacheKey {

    private final String key;

    public CacheKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
