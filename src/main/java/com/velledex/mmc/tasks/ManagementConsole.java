package com.velledex.mmc.tasks;

import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.cache.PrHelper;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.common.data.store.ObjectStoreManager;

/** The console client as agent tasks see it. */
public interface ManagementConsole {

    /** Queues a task's result for the next post. */
    void addAgentUtilTaskResult(AgentUtilTaskResult taskResult);

    AccountManager getAccountManager();

    PrHelper getProblemReportHelper();

    PreferencesManager getPreferencesManager();

    ObjectStoreManager getObjectStore();

    void setForceUpdate(boolean restart);

    void setMmcClientDisabled(boolean disableMmcClient);

    String getOwnerGuid();
}
