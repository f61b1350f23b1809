package com.velledex.agent.messaging.model;

import java.util.Map;

/**
 * One task the console hands the agent in its agent message: an id, a type naming what to do,
 * and the type's parameters.
 */
public class AgentUtilTask {

    private String taskId;
    private String taskType;
    private Map<String, String> parameters;

    public String getTaskId() {
        return taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "AgentUtilTask[taskId=" + taskId + " taskType=" + taskType + " parameters=" + parameters + "]";
    }
}
