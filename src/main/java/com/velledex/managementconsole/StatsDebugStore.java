package com.velledex.managementconsole;

import com.velledex.common.logging.stats.StatKeyEntry;
import com.velledex.settings.DebugFileWriter;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * The statistics waiting for the console: stat entries (their list is also the lock of the
 * summaries), the browser summaries, and the debug copy written to the configured stats file.
 */
public class StatsDebugStore {
    public static final Logger log = LoggerProvider.INSTANCE.getLogger(StatsDebugStore.class.getSimpleName());

    public final LinkedList<StatKeyEntry> pendingStatKeys = new LinkedList<StatKeyEntry>();
    public final StatsSummaryStore summaryStore = new StatsSummaryStore();
    public final DebugFileWriter debugFileWriter = new DebugFileWriter();
    public volatile Object debugStats;

    /** Puts an entry of a failed post back in front of the entries waiting. */
    public void requeue(StatKeyEntry entry) {
        synchronized (pendingStatKeys) {
            pendingStatKeys.addFirst(entry);
        }
    }

    /** The debug file in the user directory, or null (no debug copy) when no name is set. */
    public static File resolveDebugFile(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return new File(AppDirectories.USER_DIR.toString(), name);
    }
}
