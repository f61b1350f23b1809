package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.ConnectionType;

/** What one pass of the console client hands the next: whether to retry, and how long to sleep. */
public class TaskState {
    public boolean retry;
    public boolean immediateRetry;
    public long sleepMillis;
    public long sleepStart;
    public long permissionWaitStart;
    public ConnectionType connectionType;

    /** The sleep planned for this pass: the retry delay of the connection when retrying. */
    public long getPlannedSleep(Scheduler scheduler) {
        return retry ? Math.min(sleepMillis, scheduler.getRetryDelay(connectionType)) : sleepMillis;
    }
}
