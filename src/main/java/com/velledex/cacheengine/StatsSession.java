package com.velledex.cacheengine;

import com.velledex.util.pair.DirectoryReaderFactory;

/**
 * The file access that stats reports and cache usage read the cache directories through.
 */
public class StatsSession implements DirectoryReaderFactory {
}
