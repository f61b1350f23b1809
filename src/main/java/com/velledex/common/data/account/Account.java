package com.velledex.common.data.account;

import com.velledex.common.config.AppConfig;
import com.velledex.common.data.store.ObjectStatistics;
import com.velledex.common.sync.SyncStatus;
import com.velledex.settings.exceptions.AgentNotFoundException;

/**
 * A configured account: the site it caches (url, unless noUrl), its uid, its cache limit, the
 * qualified user name ("DOMAIN\\user" or "user") and how its host is matched (HostMatcher options).
 */
public class Account {

    public final int uid;
    public final String url;
    public boolean noUrl;
    public int cacheLimitMB;
    private final String qualifiedUsername;
    private final int hostMatchOptions;
    /** Read through AccountProperties. */
    public final boolean usernameIgnoreCase;
    private final ObjectStatistics statistics = new ObjectStatistics();
    private final ObjectStatistics historicStatistics = new ObjectStatistics();

    public Account(int uid, String url, String qualifiedUsername, int hostMatchOptions, boolean usernameIgnoreCase) {
        this.uid = uid;
        this.url = url;
        this.qualifiedUsername = qualifiedUsername;
        this.hostMatchOptions = hostMatchOptions;
        this.usernameIgnoreCase = usernameIgnoreCase;
    }

    public int getId() {
        return uid;
    }

    public String getQualifiedUsername() {
        return qualifiedUsername;
    }

    /** The owner the stats report names the account by: the account itself, by its user name. */
    public Account getOwner() {
        return this;
    }

    public String getName() {
        return qualifiedUsername;
    }

    public int getHostMatchOptions() {
        return hostMatchOptions;
    }

    public String getUrl() {
        return noUrl ? null : url;
    }

    /** The cache limit in bytes. */
    public long getCacheSize() {
        return cacheLimitMB * 1024L * 1024L;
    }

    /** A user name is configured, so the site is reached signed in. */
    public boolean isAuthRequired() {
        return qualifiedUsername != null && !qualifiedUsername.isEmpty();
    }

    /** Every account runs under the config's generic app profile. */
    public String getAppType() throws AgentNotFoundException {
        return AppConfig.AppConfigName.GENERIC.getName();
    }

    /** No sync is recorded for an account here, so there is no last status (null). */
    public SyncStatus getLastSyncStatus() throws AgentNotFoundException {
        return null;
    }

    public ObjectStatistics getStatistics() {
        return statistics;
    }

    public ObjectStatistics getCurrentStats() {
        return statistics;
    }

    public ObjectStatistics getHistoricStats() {
        return historicStatistics;
    }

    /** No account is configured to keep its cache from the user, so each one may be purged. */
    public boolean canPurge() {
        return true;
    }

    @Override
    public String toString() {
        return "Account[uid=" + uid + " url=" + url + " user=" + qualifiedUsername + "]";
    }
}
