package com.velledex.common.data.source;

import android.content.ContentValues;

import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.model.TrackedResource;

import java.sql.SQLException;
import java.util.List;

/** Requests and bytes per resource of the tracked (top) domains. */
public class TrackedResourceDataSource extends StatisticDataSource {

    public TrackedResourceDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "tracked_resource", TrackedResource.class);
    }

    public List<TrackedResource> getRows() throws SQLException {
        return query(TrackedResource.class, null, "id", null);
    }

    public TrackedResource findResource(String domain, String resourcePath) throws SQLException {
        List<TrackedResource> found = query(TrackedResource.class, "domain = ? AND resourcePath = ?", null, "1",
                domain, resourcePath);
        return found.isEmpty() ? null : found.get(0);
    }

    public long insertResource(String domain, String resourcePath, long requestCount, long inboundBytes,
                               long outboundBytes, String resourceInfo) throws SQLException {
        TrackedResource resource = new TrackedResource();
        resource.domain = domain;
        resource.resourcePath = resourcePath;
        resource.requestCount = requestCount;
        resource.inboundBytes = inboundBytes;
        resource.outboundBytes = outboundBytes;
        resource.resourceInfo = resourceInfo;
        resource.lastRequested = System.currentTimeMillis();
        return insertRow(resource);
    }

    public int updateResource(String domain, String resourcePath, long requestCount, long inboundBytes,
                              long outboundBytes, String resourceInfo) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("requestCount", requestCount);
        values.put("inboundBytes", inboundBytes);
        values.put("outboundBytes", outboundBytes);
        values.put("resourceInfo", resourceInfo);
        values.put("lastRequested", System.currentTimeMillis());
        return update(values, "domain = ? AND resourcePath = ?", domain, resourcePath);
    }

    /** Deletes the resources last requested before the given time. */
    public int deleteOlderThan(long time) throws SQLException {
        return delete("lastRequested < ?", time);
    }
}
