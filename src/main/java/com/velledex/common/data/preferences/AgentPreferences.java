package com.velledex.common.data.preferences;

import com.velledex.common.data.store.ObjectStatistics;
import com.velledex.common.store.prefs.PreferenceEntryKey;
import com.velledex.settings.PreferenceValue;

import java.io.Serializable;
import java.util.Map;

/**
 * The agent's own preferences, kept in the object store: its management-console identity (agent
 * and owner GUIDs, agent OID), its active days and last post, and the properties it reports.
 */
public class AgentPreferences implements Serializable {

    public String agentGuid = "";
    public String ownerGuid = "";
    public long agentOid = -1;
    public long daysActive;
    public long daysActiveLastPosted;
    public long lastActiveUpdate;
    public long lastMmcPostTime;
    public boolean cacheEncrypted;
    public Map<PreferenceEntryKey, PreferenceValue> mobileProperties;
    public Map<String, String> serverProperties;
    private final ObjectStatistics statistics = new ObjectStatistics();

    public String getAgentGuid() { return agentGuid; }
    public void setAgentGuid(String agentGuid) { this.agentGuid = agentGuid; }
    public String getOwnerGuid() { return ownerGuid; }
    public void setOwnerGuid(String ownerGuid) { this.ownerGuid = ownerGuid; }
    public String getManagementConsoleAgentGuid() { return agentGuid; }
    public String getMcag() { return agentGuid; }
    public String getMcog() { return ownerGuid; }
    public long getAoid() { return agentOid; }
    public long getLastPostTime() { return lastMmcPostTime; }
    public boolean isCacheEncrypted() { return cacheEncrypted; }

    public ObjectStatistics getStatistics() { return statistics; }

    /** Gives the agent the GUID, an empty one to make it register with the console again. */
    public void reset(String agentGuid) {
        this.agentGuid = agentGuid;
    }
}
