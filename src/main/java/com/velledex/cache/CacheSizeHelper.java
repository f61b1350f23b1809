package com.velledex.cache;

import com.velledex.cache.manager.AccountManager;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.store.DataSourceException;

import javax.inject.Inject;

/** Shares the space that the cache allocator gives out equally among the accounts, as their limits. */
public class CacheSizeHelper {

    private final CacheAllocator allocator;
    private final AccountManager accountManager;

    @Inject
    public CacheSizeHelper(CacheAllocator allocator, AccountManager accountManager) {
        this.allocator = allocator;
        this.accountManager = accountManager;
    }

    public void refresh() {
        Account[] accounts;
        try {
            accounts = accountManager.getAll();
        } catch (DataSourceException e) {
            // Unreadable accounts keep the limits they have.
            return;
        }
        if (accounts.length > 0) {
            long limitMB = allocator.getAllocatedBytes() / accounts.length / (1024 * 1024);
            for (Account account : accounts) {
                account.cacheLimitMB = (int) Math.min(limitMB, Integer.MAX_VALUE);
            }
        }
    }
}
