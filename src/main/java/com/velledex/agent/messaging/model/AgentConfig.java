package com.velledex.agent.messaging.model;

/**
 * The console's settings for this agent, sent with its agent message.
 */
public class AgentConfig {

    private long agentOid;

    public long getAgentOid() {
        return agentOid;
    }
}
