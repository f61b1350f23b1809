package com.velledex.proxy;

import com.velledex.cache.CacheRecord;
import com.velledex.cache.CacheUsageStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * The proxy's byte totals per account uid, kept in memory. An account not used for longer than
 * the config's cache-usage age is an eviction candidate; CacheEngineModule's listeners hand it the
 * config and clear it when the cache is cleared.
 */
public class ProxyBitrateStore implements CacheUsageStore {
  private static final long MB = 1024L * 1024L;

  private final Map<Integer, Long> bytesByUid = new ConcurrentHashMap<>();
  private final Map<Integer, Long> lastAccessByUid = new ConcurrentHashMap<>();
  private volatile long maxLastAccessAgeSeconds = Long.MAX_VALUE / 1000L;

  @Inject
  public ProxyBitrateStore() {
  }

  public void setMaxLastAccessAgeSeconds(long seconds) {
    maxLastAccessAgeSeconds = seconds;
  }

  @Override
  public long getBytes(int acctUid) {
    Long bytes = bytesByUid.get(acctUid);
    return bytes == null ? 0L : bytes;
  }

  /**
   * Removes the given share of the account's bytes, and more if it is still over appLimitMB (0 or
   * less is no limit). Returns the bytes removed.
   */
  @Override
  public synchronized long evictByRatio(int acctUid, double removalRatio, long appLimitMB) {
    long bytes = getBytes(acctUid);
    long left = bytes - (long) (bytes * removalRatio);
    if (appLimitMB > 0 && left > appLimitMB * MB) {
      left = appLimitMB * MB;
    }
    left = Math.max(0L, left);
    if (hasAccount(acctUid)) {
      bytesByUid.put(acctUid, left);
    }
    return bytes - left;
  }

  @Override
  public void clearAll() {
    bytesByUid.clear();
    lastAccessByUid.clear();
  }

  @Override
  public synchronized void setBytes(int acctUid, long usedData) {
    bytesByUid.put(acctUid, usedData);
    lastAccessByUid.put(acctUid, System.currentTimeMillis());
  }

  /** The accounts not set within the maximum age, the largest first. */
  @Override
  public List<CacheRecord> listEvictionCandidates() {
    long oldest = System.currentTimeMillis() - maxLastAccessAgeSeconds * 1000L;
    List<CacheRecord> candidates = new ArrayList<>();
    for (Map.Entry<Integer, Long> entry : bytesByUid.entrySet()) {
      Long lastAccess = lastAccessByUid.get(entry.getKey());
      if (lastAccess != null && lastAccess < oldest) {
        candidates.add(new CacheRecord(entry.getKey(), entry.getValue()));
      }
    }
    candidates.sort((a, b) -> Long.compare(b.bytes, a.bytes));
    return candidates;
  }

  @Override
  public synchronized void removeAccount(int acctUid) {
    bytesByUid.remove(acctUid);
    lastAccessByUid.remove(acctUid);
  }

  /** Drops the account once it holds no bytes. */
  @Override
  public synchronized void trimAccount(int acctUid) {
    if (hasAccount(acctUid) && getBytes(acctUid) <= 0) {
      removeAccount(acctUid);
    }
  }

  @Override
  public boolean hasAccount(int acctUid) {
    return bytesByUid.containsKey(acctUid);
  }
}
