package com.velledex.cache.manager;

import com.velledex.common.account.store.AccountListStore;
import com.velledex.common.account.store.AccountStore;
import com.velledex.common.data.account.Account;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The accounts of an account store, and the one reserved account (uid 0, no site) that the
 * traffic of no configured site is counted under.
 */
public class AccountManagerImpl implements AccountManager {

    static final int NON_MOBOLIZED_UID = 0;

    private final AccountStore store;
    private final Account nonMobolized = new Account(NON_MOBOLIZED_UID, null, "", 0, false);

    public AccountManagerImpl() {
        this(new AccountListStore());
    }

    public AccountManagerImpl(AccountStore store) {
        this.store = store;
        nonMobolized.noUrl = true;
    }

    @Override
    public Account getByUid(int uid) throws AgentNotFoundException {
        for (Account account : findAllIncludingReserved()) {
            if (account.uid == uid) {
                return account;
            }
        }
        throw new AgentNotFoundException("No account with uid " + uid);
    }

    @Override
    public Account[] getAll() {
        Account[] accounts = store.getAccounts();
        return accounts == null ? new Account[0] : accounts;
    }

    @Override
    public List<Account> findAllIncludingReserved() {
        List<Account> all = new ArrayList<Account>(Arrays.asList(getAll()));
        all.add(nonMobolized);
        return all;
    }

    @Override
    public Account getNonMobolizedAccount() {
        return nonMobolized;
    }

    /** Replaces the stored account of the same uid; the reserved account is the one callers hold. */
    @Override
    public synchronized void updateObject(Account account) throws AgentNotFoundException {
        if (account == nonMobolized) {
            return;
        }
        Account[] accounts = getAll().clone();
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].uid == account.uid) {
                accounts[i] = account;
                store.setAccounts(accounts);
                return;
            }
        }
        throw new AgentNotFoundException("No account with uid " + account.uid);
    }
}
