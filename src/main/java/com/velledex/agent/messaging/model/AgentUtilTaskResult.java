package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

/**
 * The outcome of one agent task, posted back to the console. A result code of "OK" is a success.
 */
public class AgentUtilTaskResult implements Message {

    private String taskId;
    private String resultCode;
    private String resultMessage;
    private boolean successFlag;
    private Long serverDateTimeMillis;

    public AgentUtilTaskResult() {
    }

    public AgentUtilTaskResult(String taskId, String resultCode, String resultMessage) {
        this.taskId = taskId;
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
        this.serverDateTimeMillis = System.currentTimeMillis();
    }

    @Override
    public String getMessageType() {
        return MoboPostLogType.AGENT_UTIL.getMessageTypeString();
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public boolean isSuccessFlag() {
        return successFlag;
    }

    public void setSuccessFlag(boolean successFlag) {
        this.successFlag = successFlag;
    }

    @Override
    public String toString() {
        return "AgentUtilTaskResult[taskId=" + taskId + " resultCode=" + resultCode + " success=" + successFlag + "]";
    }
}
