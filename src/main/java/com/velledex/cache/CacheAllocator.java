package com.velledex.cache;

import com.velledex.settings.paths.AppDirectories;

import java.io.File;

/**
 * The space the cache may take: cachePercent of the free space plus the bytes the cache already
 * holds (reservedBytes), which the free space no longer counts.
 */
public class CacheAllocator {

    public volatile Long reservedBytes = Long.valueOf(0);
    public volatile int cachePercent;

    /** Sets the percent of the space that the cache may take. */
    public void update(int percent) {
        cachePercent = percent;
    }

    /** Sets the bytes that the cache holds now. */
    public void update(long usedBytes) {
        reservedBytes = Long.valueOf(usedBytes);
    }

    public long getUsedBytes() {
        return reservedBytes.longValue();
    }

    public long getAllocatedBytes() {
        long availableSpace = new File(AppDirectories.USER_DIR.toString()).getFreeSpace() + reservedBytes.longValue();
        return cachePercent * availableSpace / 100L;
    }
}
