package com.velledex.mmc.tasks;

import com.velledex.agent.messaging.model.AgentConfig;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cache.tasks.AgentTaskHandler;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.json.JsonParser;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Runs the tasks of one agent message in order, on the executor given, and queues each result
 * with the console for the next post. UPDATE_BLACKLIST hands the "domains" parameter (a JSON
 * object of domain to category) of the given "version" to the blacklist updater; other types go
 * to the task handler, and a type nobody knows gives UNSUPPORTED.
 */
public class AgentTaskRunner {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(AgentTaskRunner.class.getSimpleName());

    static final String UPDATE_BLACKLIST = "UPDATE_BLACKLIST";

    private final ManagementConsole console;
    private final AgentTaskHandler handler;
    private final DomainBlacklistUpdater blacklistUpdater;

    public AgentTaskRunner(ManagementConsole console, AgentConfig config, AgentTaskHandler handler,
            AgentPreferences preferences, PreferencesManager preferencesManager, SettingsStore settings,
            DirectoryReaderFactory directoryReaderFactory, DomainBlacklistUpdater blacklistUpdater,
            JsonParser jsonParser, CacheUsageTracker cacheUsage) {
        this.console = console;
        this.handler = handler;
        this.blacklistUpdater = blacklistUpdater;
    }

    public void run(List<AgentUtilTask> tasks, Executor executor) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        final List<AgentUtilTask> toRun = new ArrayList<AgentUtilTask>(tasks);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (AgentUtilTask task : toRun) {
                    AgentUtilTaskResult result = runTask(task);
                    log.debug("Agent task {} gave {}", task, result);
                    console.addAgentUtilTaskResult(result);
                }
            }
        });
    }

    private AgentUtilTaskResult runTask(AgentUtilTask task) {
        try {
            if (UPDATE_BLACKLIST.equals(task.getTaskType())) {
                JSONObject json = new JSONObject(task.getParameters().get("domains"));
                Map<String, Integer> domains = new HashMap<String, Integer>();
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String domain = it.next();
                    domains.put(domain, json.getInt(domain));
                }
                blacklistUpdater.offer(task.getParameters().get("version"), domains);
                blacklistUpdater.start();
                return new AgentUtilTaskResult(task.getTaskId(), "OK", domains.size() + " domains");
            }
            AgentUtilTaskResult result = handler.handle(task);
            return result != null ? result
                    : new AgentUtilTaskResult(task.getTaskId(), "UNSUPPORTED", "Unknown task type " + task.getTaskType());
        } catch (JSONException | RuntimeException e) {
            log.warn("Agent task {} failed", task, e);
            return new AgentUtilTaskResult(task.getTaskId(), "ERROR", String.valueOf(e.getMessage()));
        }
    }
}
