/*
 * Declares per-account cache accounting: usage and account-count queries, recording new entries,
 * refreshing totals against disk, purging an account or files matching a pattern, clearing stored
 * usage data and shutting down.
 */
package com.velledex.cache;

import com.velledex.common.data.account.Account;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.entry.CacheEntry;

import java.sql.SQLException;
import java.util.Set;

public interface CacheUsageTracker {

	int getAccountCount();

	int purgeCache(Account acct, boolean wait);

	long getAccountUsage(final Account acct);

	void flushCachePattern(final Account acct, final String pattern);

	void updateCacheUsage(AccountManager accountManager, int acctUid, final Set<CacheEntry> files);

	boolean refreshUsage(final Account[] accounts, boolean start);

    CacheUsageService getUsageData();

    void clearUsageData() throws SQLException;

    void close();

}
