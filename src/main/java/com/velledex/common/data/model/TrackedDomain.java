package com.velledex.common.data.model;

/** A domain whose resources are tracked, with the number of its tracked resources. */
public class TrackedDomain {

    public String domain;
    public long resourceCount;

    public String getDomain() { return domain; }
    public long getResourceCount() { return resourceCount; }
}
