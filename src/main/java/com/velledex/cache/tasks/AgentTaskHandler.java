package com.velledex.cache.tasks;

import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;

/** Runs the agent tasks of the types it knows. */
public interface AgentTaskHandler {

    /** The task's result, or null when this handler does not know the task's type. */
    AgentUtilTaskResult handle(AgentUtilTask task);
}
