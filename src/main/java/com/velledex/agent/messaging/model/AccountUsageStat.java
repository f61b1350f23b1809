package com.velledex.agent.messaging.model;

/**
 * An account's cache usage and its limit, in bytes.
 */
public class AccountUsageStat {

    private long usage;
    private long maxUsage;

    public AccountUsageStat(long usage, long maxUsage) {
        this.usage = usage;
        this.maxUsage = maxUsage;
    }

    public long getUsage() {
        return usage;
    }

    public long getMaxUsage() {
        return maxUsage;
    }
}
