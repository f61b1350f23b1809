package com.velledex.common.account.match;

/** Finds account managers; handed to the management console's agent task handler. */
public interface AccountManagerLookup {
}
