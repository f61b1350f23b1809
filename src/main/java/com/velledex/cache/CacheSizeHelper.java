package com.velledex.cache;

import com.velledex.cache.manager.AccountManager;
import com.velledex.common.data.account.Account;

import java.util.List;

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
        // The reserved accounts (traffic of no configured site) take their share too.
        List<Account> accounts = accountManager.findAllIncludingReserved();
        if (!accounts.isEmpty()) {
            long limitMB = allocator.getAllocatedBytes() / accounts.size() / (1024 * 1024);
            for (Account account : accounts) {
                account.cacheLimitMB = (int) Math.min(limitMB, Integer.MAX_VALUE);
            }
        }
    }
}
