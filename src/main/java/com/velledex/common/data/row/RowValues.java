package com.velledex.common.data.row;

/** The columns of a cache-usage entry. */
public class RowValues {

    public long id;
    public long acctUid;
    public String lookupKey;
    public long fileSize;
    public long fileTimestamp;
}
