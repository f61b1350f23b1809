package com.velledex.common.storage.model;

import com.velledex.common.data.model.ResourceStatistic;

/** A tracked-resource row: requests and bytes of one resource (path) of a tracked domain. */
public class TrackedResource extends ResourceStatistic {

    public long id;
    public String resourceInfo;

    public void addRequestCount(long value) { requestCount += value; }
    public void addInboundBytes(long value) { inboundBytes += value; }
    public void addOutboundBytes(long value) { outboundBytes += value; }
}
