package com.velledex.common.logging.stats;

/** A statistic of one object. */
public class ObjectStatKey extends StatKey {

    public ObjectStatKey(StatAccount account, String url) {
        super(account, url);
    }
}
