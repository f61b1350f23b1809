package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.common.store.account.AccountKey;

import java.util.HashMap;
import java.util.Map;

/** Adds up each account's usage (and keeps its largest) until the next stats post takes it. */
public class AccountUsageTracker {

    private final Map<AccountKey, long[]> usage = new HashMap<AccountKey, long[]>();

    public synchronized void addUsage(AccountKey account, long used, long maxUsage) {
        long[] total = usage.get(account);
        if (total == null) {
            usage.put(account, new long[] {used, maxUsage});
        } else {
            total[0] += used;
            total[1] = Math.max(total[1], maxUsage);
        }
    }

    public synchronized void reset() {
        usage.clear();
    }

    /** Moves the usage counted so far into results and into batch, which can give it back. */
    public synchronized void collect(StatsBatch batch, Map<AccountStat, AccountUsageStat> results, long now) {
        for (Map.Entry<AccountKey, long[]> e : usage.entrySet()) {
            AccountUsageStat stat = new AccountUsageStat(e.getValue()[0], e.getValue()[1]);
            AccountStat account = new AccountStat();
            account.setUid(e.getKey().uid);
            account.setUrl(e.getKey().url);
            results.put(account, stat);
            batch.accountUsage.put(e.getKey(), stat);
        }
        usage.clear();
    }
}
