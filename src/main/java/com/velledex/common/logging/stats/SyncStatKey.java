package com.velledex.common.logging.stats;

/** A statistic of one sync. */
public class SyncStatKey extends StatKey {

    public SyncStatKey(StatAccount account, String url) {
        super(account, url);
    }
}
