package com.velledex.common.logging.stats;

/** The account a statistic was taken for, as it goes to the console. */
public class StatAccount {
    public int uid;
    public String appType;
    public boolean online;
    public boolean usedCache;
    public String user;
    public String url;
    public String readCacheMode;
    public String statSource;
    public String statSourceVersion;
}
