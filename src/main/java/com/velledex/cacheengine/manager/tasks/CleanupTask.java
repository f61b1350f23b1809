package com.velledex.cacheengine.manager.tasks;

import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;

/** At boot, deletes the temporary files an interrupted write left in the user directory. */
public class CleanupTask {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(CleanupTask.class.getSimpleName());

    @Inject
    public CleanupTask() {
    }

    public void execute() {
        File[] files = new File(AppDirectories.USER_DIR.getPath()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().contains("_temp") && !file.delete()) {
                log.warn("Unable to delete {}", file);
            }
        }
    }
}
