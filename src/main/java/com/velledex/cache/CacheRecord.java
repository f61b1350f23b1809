package com.velledex.cache;

/**
 * A cached account's usage as offered for eviction: its uid and the bytes it uses.
 */
public final class CacheRecord {

    public final int acctUid;
    public final long bytes;

    public CacheRecord(int acctUid, long bytes) {
        this.acctUid = acctUid;
        this.bytes = bytes;
    }
}
