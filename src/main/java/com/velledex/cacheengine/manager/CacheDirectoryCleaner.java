package com.velledex.cacheengine.manager;

import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * At boot, deletes the temporary files that writes cut short by the shutdown left in the cache
 * directory and its account directories (named "_temp", as CleanupTask treats the user
 * directory's).
 */
public class CacheDirectoryCleaner implements CacheCleaner {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(CacheDirectoryCleaner.class.getSimpleName());

    @Inject
    public CacheDirectoryCleaner() {
    }

    @Override
    public void clean() {
        String path = AppDirectories.CACHE_DIR.getPath();
        if (path != null) {
            clean(new File(path));
        }
    }

    private void clean(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clean(file);
            } else if (file.getName().contains("_temp") && !file.delete()) {
                log.warn("Unable to delete {}", file);
            }
        }
    }
}
