package com.velledex.mmc;

import com.velledex.common.config.MoboConfigInstance;

/** The version of this client as the console knows it: the agent version the config gives. */
public final class ClientVersion {

    private final int agentVersion;

    private ClientVersion(int agentVersion) {
        this.agentVersion = agentVersion;
    }

    public static ClientVersion current() {
        return new ClientVersion(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion());
    }

    @Override
    public String toString() {
        return String.valueOf(agentVersion);
    }
}
