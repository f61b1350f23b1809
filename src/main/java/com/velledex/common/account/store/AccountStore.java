package com.velledex.common.account.store;

import com.velledex.common.data.account.Account;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.net.URL;
import java.util.List;

/** The configured accounts. */
public interface AccountStore {

    boolean matchesHost(String uri);

    void setAccounts(Account[] accounts);

    void removeAccount(Account acct);

    void addAccount(Account acct);

    Account[] getAccounts();

    List<Account> findMatches(List<Account> results, Account qualifiedUserAccount, String url, String permission);

    URL getUrl(Account acct) throws AgentNotFoundException;
}
