package com.velledex.mmc.tasks;

import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.tasks.AgentTaskHandler;
import com.velledex.common.account.match.AccountManagerLookup;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.util.pair.DirectoryReaderFactory;

/**
 * The account tasks: PURGE_CACHE empties the cache of the account whose uid the "uid" parameter
 * gives.
 */
public class DefaultAgentTaskHandler implements AgentTaskHandler {

    static final String PURGE_CACHE = "PURGE_CACHE";

    private final AccountManager accountManager;
    private final AccountManagerLookup accountLookup;
    private final DirectoryReaderFactory directoryReaderFactory;
    private final CacheUsageTracker cacheUsage;

    public DefaultAgentTaskHandler(AccountManager accountManager, AccountManagerLookup accountLookup,
            DirectoryReaderFactory directoryReaderFactory, CacheUsageTracker cacheUsage) {
        this.accountManager = accountManager;
        this.accountLookup = accountLookup;
        this.directoryReaderFactory = directoryReaderFactory;
        this.cacheUsage = cacheUsage;
    }

    @Override
    public AgentUtilTaskResult handle(AgentUtilTask task) {
        if (!PURGE_CACHE.equals(task.getTaskType())) {
            return null;
        }
        try {
            int uid = Integer.parseInt(task.getParameters().get("uid"));
            int purged = cacheUsage.purgeCache(accountManager.getByUid(uid), true);
            return new AgentUtilTaskResult(task.getTaskId(), "OK", "purged " + purged);
        } catch (AgentNotFoundException | RuntimeException e) {
            return new AgentUtilTaskResult(task.getTaskId(), "ERROR", String.valueOf(e.getMessage()));
        }
    }
}
