package com.velledex.cache;

import com.velledex.common.data.account.Account;

import javax.inject.Inject;

/** Clears accounts' caches through the cache service. */
public class AccountCacheManager {

    private final CacheService cacheService;

    @Inject
    public AccountCacheManager(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    /** Returns how many files were removed, once done when wait is set. */
    public int clear(Account account, boolean wait) {
        return cacheService.purgeCache(account, wait);
    }

    public void clear(Account[] accounts, boolean wait) {
        for (Account account : accounts) {
            clear(account, wait);
        }
    }
}
