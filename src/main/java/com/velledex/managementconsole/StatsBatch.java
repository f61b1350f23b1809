package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.common.logging.stats.StatKeyEntry;
import com.velledex.common.store.account.AccountKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What one stats post carries, kept so that a failed post can put it back. */
public class StatsBatch {
    public final List<StatKeyEntry> entries = new ArrayList<StatKeyEntry>();
    public final Map<AccountKey, AccountUsageStat> accountUsage = new HashMap<AccountKey, AccountUsageStat>();
}
