package com.velledex.common.model.account;

import com.velledex.common.data.account.Account;

/** The matching properties of an account. */
public final class AccountProperties {

    private final boolean usernameIgnoreCase;

    private AccountProperties(boolean usernameIgnoreCase) {
        this.usernameIgnoreCase = usernameIgnoreCase;
    }

    public static AccountProperties forAccount(Account account) {
        return new AccountProperties(account.usernameIgnoreCase);
    }

    public boolean isUsernameIgnoreCase() {
        return usernameIgnoreCase;
    }
}
