package com.velledex.common.data.model;

/** A domain's totals over its rows: the unit of the top-sites list. */
public class DomainStatistic {

    public String domain;
    public long requestCount;
    public long totalBytes;

    public String getDomain() {
        return domain;
    }
}
