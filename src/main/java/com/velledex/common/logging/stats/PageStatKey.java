package com.velledex.common.logging.stats;

/** A statistic of one page. */
public class PageStatKey extends StatKey {

    public PageStatKey(StatAccount account, String url) {
        super(account, url);
    }
}
