package com.velledex.cache.entry;

/** A cached file as counted in an account's usage: its key, size (null if unknown) and time. */
public final class CacheEntry {

    public final String key;
    public final Long size;
    public final long lastModified;

    public CacheEntry(String key, Long size, long lastModified) {
        this.key = key;
        this.size = size;
        this.lastModified = lastModified;
    }

    @Override
    public String toString() {
        return "CacheEntry[" + key + " size=" + size + "]";
    }
}
