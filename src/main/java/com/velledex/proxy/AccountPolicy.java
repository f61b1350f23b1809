package com.velledex.proxy;

import com.velledex.common.data.account.Account;
import com.velledex.proxy.ProxyContext.Settings.CacheMode;

/** Decides whether a response served for an account is marked for global use. */
public final class AccountPolicy {

    /**
     * In shared mode a response is for every account, unless it was served to an account that is
     * signed in to its site: that one stays the account's own.
     */
    public boolean appliesTo(Account account, CacheMode cacheMode) {
        return cacheMode == CacheMode.SHARED && (account == null || !account.isAuthRequired());
    }
}
