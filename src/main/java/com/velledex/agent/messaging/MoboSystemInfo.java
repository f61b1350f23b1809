/*
 * Holds a snapshot of one agent's identity, version, license entries, preferences, site accounts,
 * operating system and runtime versions, and a file size, all filled through setters. dumpInfo
 * turns the snapshot into labeled multi-line text in a fixed section order. Null license info
 * prints "- N/A", and null accounts print only the "Sites" heading. Null preferences leave out the
 * cache line, and most other null strings print as "null". The setters keep the map and array
 * references they are given.
 */
package com.velledex.agent.messaging;

import com.velledex.common.data.account.Account;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.sync.SyncStatus;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.Serializable;
import java.util.Map;

public class MoboSystemInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String agentGuid;
    private String ownerGuid;
    private String clientVersion;
    /**
     * dumpInfo prints one line per entry, in the map's own iteration order.
     */
    private Map<String, String> licenseInfo;
    private AgentPreferences preferences;
    private Account[] accounts;
    /**
     * Stays 0 until it is set, and dumpInfo always prints it.
     */
    private long odbSize;
    private String loginUserName;
    private String osName;
    private String osArch;
    private String osVersion;
    private String officeVersion;
    private String ieVersion;
    private String javaVersion;
    
    public String getClientVersion() {
        return clientVersion;
    }
    
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }
    
    public Map<String, String> getLicenseInfo() {
        return licenseInfo;
    }
    
    public void setLicenseInfo(Map<String, String> licenseInfo) {
        this.licenseInfo = licenseInfo;
    }
    
    public String getAgentGuid() {
        return agentGuid;
    }
    
    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }
    
    public String getOwnerGuid() {
        return ownerGuid;
    }
    
    public void setOwnerGuid(String ownerGuid) {
        this.ownerGuid = ownerGuid;
    }
    
    public AgentPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(AgentPreferences preferences) {
        this.preferences = preferences;
    }

    public Account[] getAccounts() {
        return accounts;
    }

    public void setAccounts(Account[] accounts) {
        this.accounts = accounts;
    }
    
    public long getOdbSize() {
        return odbSize;
    }

    public void setOdbSize(long odbSize) {
        this.odbSize = odbSize;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOfficeVersion() {
        return officeVersion;
    }

    public void setOfficeVersion(String officeVersion) {
        this.officeVersion = officeVersion;
    }
    
    public String getIeVersion() {
        return ieVersion;
    }

    public void setIeVersion(String ieVersion) {
        this.ieVersion = ieVersion;
    }
    
    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    /**
     * Return a human readable info
     * 
     * @return the system info as multi-line text
     */
    public String dumpInfo() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("Agent Guid: ").append(agentGuid).append("\n");
        sb.append("Owner Guid: ").append(ownerGuid).append("\n");
        sb.append("Client Verrsion: ").append(clientVersion).append("\n");
        sb.append("License Info: ").append("\n");
                
        // An empty but non-null map prints nothing under the heading, unlike a null map, which
        // prints "- N/A".
        if (licenseInfo != null) {
            for (Map.Entry<String, String> entry : licenseInfo.entrySet()) {
                sb.append(" ").append(entry.getKey()).append(": ")
                        .append(entry.getValue()).append("\n");
            }
        } else {
            sb.append("- N/A").append("\n");
        }
        
        sb.append("\n");
        // Only the user name maps null to an empty string. The other fields in this section go
        // through StringBuilder.append(String), which writes "null".
        sb.append("Username: ").append(loginUserName == null ? "" : loginUserName).append("\n");
        sb.append("OS Name: ").append(osName).append("\n");
        sb.append("OS Arch: ").append(osArch).append("\n");
        sb.append("OS Version: ").append(osVersion).append("\n");
        sb.append("Java Version: ").append(javaVersion).append("\n");
        sb.append("IE Version: ").append(ieVersion).append("\n");
        sb.append("Office Version: ").append(officeVersion).append("\n");
        sb.append("\n");
        sb.append("Sites").append("\n");
        
        if (accounts != null) {
            
            // Each element is dereferenced, so the array must not contain null entries.
            for (Account account : accounts) {
                sb.append("- Url: ").append(account.getUrl()).append("\n");
                sb.append("  Cache Size: ").append(account.getCacheSize()).append("\n");
                sb.append("  App Type: ");
                
                String appType = null;
                // A failed lookup is swallowed and leaves appType null, which then prints as
                // "null".
                try {
                    appType = account.getAppType();
                } catch (AgentNotFoundException e) {
                }
                
                sb.append(appType).append("\n");
                sb.append("  Auth Required: ").append(account.isAuthRequired()).append("\n");
                sb.append("  Last Sync Status: ");
                
                SyncStatus syncStatus = null;

                // A failed lookup leaves syncStatus null, which is printed as "N/A" below.
                try {
                    syncStatus = account.getLastSyncStatus();
                } catch (AgentNotFoundException e) {
                }
                
                sb.append(syncStatus != null ? syncStatus.toString() : "N/A")
                        .append("\n");
            }
        }
        
        // The cache-encryption line appears only when preferences are set.
        if (preferences != null) {
            sb.append("\n");
            sb.append("Cache encrypted: ").append(preferences.isCacheEncrypted()).append("\n");
        }
        
        sb.append("\n");
        // Printed as a plain number, and 0 when it was never set.
        sb.append("ODB File Size: ").append(odbSize).append("\n");
        
        return sb.toString();
    }
}
