package com.velledex.proxy;

import com.velledex.common.data.account.Account;
import com.velledex.common.data.files.CacheDirectories;
import com.velledex.common.data.files.CacheFile;
import com.velledex.proxy.cache.CacheKey;
import com.velledex.proxy.cache.CacheLookup;

import java.io.File;

public final class CacheLookupFactory {

    private CacheLookupFactory() {
    }

    /** The lookup of the entry named lookupKey in the account's directory of the cache cacheKey names. */
    public static CacheLookup create(CacheKey cacheKey, Account account, String lookupKey, String method) {
        return new CacheLookup(new CacheFile(CacheDirectories.getPath(account), cacheKey + File.separator + lookupKey),
                method);
    }
}
