package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * The console's answer to getAgentMessage: the agent's configuration, the tasks to run, or an
 * error.
 */
public class AgentMessage {

    private AgentConfig agentConfig;
    private List<AgentUtilTask> agentTaskList;
    private String error;

    public AgentConfig getAgentConfig() {
        return agentConfig;
    }

    public List<AgentUtilTask> getAgentTaskList() {
        return agentTaskList;
    }

    /**
     * The console's error as an exception carrying its text, or null when there is none.
     */
    public RuntimeException getError() {
        return error == null ? null : new RuntimeException(error);
    }
}
