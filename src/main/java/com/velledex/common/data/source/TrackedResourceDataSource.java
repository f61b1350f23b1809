package com.velledex.common.data.source;

import android.content.ContentValues;
import android.database.Cursor;

import com.velledex.common.data.model.ResourceStatistic;
import com.velledex.common.data.model.TrackedDomain;

import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.model.TrackedResource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Requests and bytes per resource of the tracked (top) domains. */
public class TrackedResourceDataSource extends StatisticDataSource {

    public TrackedResourceDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "tracked_resource", TrackedResource.class);
    }

    public List<TrackedResource> getRows() throws SQLException {
        return query(TrackedResource.class, null, "id", null);
    }

    /** The tracked domains with how many resources each has. */
    public List<TrackedDomain> getTrackedDomains() throws SQLException {
        open();
        List<TrackedDomain> result = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT domain, COUNT(*) FROM " + table + " GROUP BY domain", null)) {
            while (cursor.moveToNext()) {
                TrackedDomain domain = new TrackedDomain();
                domain.domain = cursor.getString(0);
                domain.resourceCount = cursor.getLong(1);
                result.add(domain);
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
        return result;
    }

    /** Per domain: the totals of its resources and how many distinct ones there are. */
    public List<ResourceStatistic> getResourceStatistics() throws SQLException {
        open();
        List<ResourceStatistic> result = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT domain, SUM(requestCount), SUM(inboundBytes),"
                + " SUM(outboundBytes), MAX(lastRequested), COUNT(DISTINCT resourcePath) FROM " + table
                + " GROUP BY domain", null)) {
            while (cursor.moveToNext()) {
                ResourceStatistic statistic = new ResourceStatistic();
                statistic.domain = cursor.getString(0);
                statistic.requestCount = cursor.getLong(1);
                statistic.inboundBytes = cursor.getLong(2);
                statistic.outboundBytes = cursor.getLong(3);
                statistic.lastRequested = cursor.getLong(4);
                statistic.uniqueResourceCount = cursor.getLong(5);
                result.add(statistic);
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
        return result;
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
