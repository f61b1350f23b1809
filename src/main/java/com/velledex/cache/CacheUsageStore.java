/*
 * Declares a per-account store of used bytes with ratio-based eviction, trimming, removal, a
 * global clear and eviction candidates.
 */
package com.velledex.cache;

import java.util.List;

public interface CacheUsageStore {

	long getBytes(int acctUid);
	long evictByRatio(int acctUid, double removalRatio, long appLimitMB);
	void clearAll();
	void setBytes(int acctUid, long usedData);
	List<CacheRecord> listEvictionCandidates();
    void removeAccount(int acctUid);
	void trimAccount(int acctUid);
	boolean hasAccount(int acctUid);
}
