package com.velledex.common.logging.stats;

/** What a statistic is kept for: an account and a URL; getKey tells keys apart. */
public abstract class StatKey {

    public final StatAccount account;
    private final String url;

    protected StatKey(StatAccount account, String url) {
        this.account = account;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Object getKey() {
        return getClass().getSimpleName() + ":" + (account == null ? "" : account.uid) + ":" + url;
    }

    @Override
    public String toString() {
        return String.valueOf(getKey());
    }
}
