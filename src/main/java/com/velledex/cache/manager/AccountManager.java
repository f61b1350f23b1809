package com.velledex.cache.manager;

import com.velledex.common.data.account.Account;
import com.velledex.common.data.store.DataSourceException;
import com.velledex.common.data.store.ObjectStoreException;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.util.List;

/** The stored accounts. */
public interface AccountManager {

    Account getByUid(int uid) throws AgentNotFoundException;

    Account[] getAll() throws DataSourceException;

    /** Every account, the reserved ones too. */
    List<Account> findAllIncludingReserved();

    /** The account that stands for traffic of no configured site. */
    Account getNonMobolizedAccount();

    void updateObject(Account account) throws AgentNotFoundException, ObjectStoreException;
}
