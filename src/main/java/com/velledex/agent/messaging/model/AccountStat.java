package com.velledex.agent.messaging.model;

/**
 * The account a statistic belongs to, as posted.
 */
public class AccountStat {

    private String url;
    private String appType;
    private int uid;
    private boolean online;
    private boolean usedCache;
    private String user;
    private String readCacheMode;
    private String statSource;
    private String statSourceVersion;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setUsedCache(boolean usedCache) {
        this.usedCache = usedCache;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setReadCacheMode(String readCacheMode) {
        this.readCacheMode = readCacheMode;
    }

    public void setStatSource(String statSource) {
        this.statSource = statSource;
    }

    public void setStatSourceVersion(String statSourceVersion) {
        this.statSourceVersion = statSourceVersion;
    }
}
