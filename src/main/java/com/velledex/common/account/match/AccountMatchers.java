package com.velledex.common.account.match;

import com.velledex.common.data.account.Account;
import com.velledex.net.util.HostMatcher;

public enum AccountMatchers {

    /**
     * An account matches a user's account when the user's name passes the account's name rules
     * and, when a URL is given, the URL's host and port are the account's. Accounts carry no
     * permissions, so permission is not checked.
     */
    ACCOUNT_MATCHER;

    public boolean matchAccount(Account user, Account acct, String url, String permission) {
        if (url != null && !HostMatcher.matchesHost(acct.url, acct.getHostMatchOptions(), url, false)) {
            return false;
        }
        return AccountNameMatcher.matchesAccount(user.getQualifiedUsername(), acct);
    }
}
