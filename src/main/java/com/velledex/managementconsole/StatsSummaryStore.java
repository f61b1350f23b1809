package com.velledex.managementconsole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** Browser summary rows by bucket, until the next summary post drains them. */
public class StatsSummaryStore {

    public enum NetworkState { ONLINE, OFFLINE }

    public enum CacheResult { CACHE_HIT, CACHE_MISS }

    public enum KeyType { PAGE, OBJECT, SYNC }

    /** One summarized span. */
    public static class SummaryRow {
        public KeyType keyType;
        public NetworkState networkState;
        public CacheResult cacheResult;
        public String readCacheMode;
        public String statSource;
        public String statSourceVersion;
        public long startTime;
        public long endTime;
        public long bytesTotal;
        public long count;
        public long durationTotal;
        public long durationMax;
    }

    public static class Bucket {
        public final List<SummaryRow> entries = new ArrayList<SummaryRow>();
    }

    public final ReentrantLock lock = new ReentrantLock();
    public final Map<String, Bucket> buckets = new HashMap<String, Bucket>();

    /** Every row held, oldest bucket entries first; the buckets are left empty. */
    public List<SummaryRow> drainSummaries() {
        lock.lock();
        try {
            List<SummaryRow> rows = new ArrayList<SummaryRow>();
            for (Bucket bucket : buckets.values()) {
                rows.addAll(bucket.entries);
                bucket.entries.clear();
            }
            return rows;
        } finally {
            lock.unlock();
        }
    }
}
