package com.velledex.common.account.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.account.match.AccountMatcher;
import com.velledex.common.data.account.Account;
import com.velledex.net.util.HostMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AccountMatchingTest {

    @Test
    public void requestMatchesConfiguredAccountByHostAndName() throws Exception {
        Account corpBob = new Account(1, "http://intranet.example:8080/", "CORP\\bob", HostMatcher.MATCH_SUBDOMAINS, true);
        Account alice = new Account(2, "http://mail.example/", "alice", 0, false);

        AccountMatcher matcher = new AccountMatcher();
        matcher.addAccount(corpBob);
        matcher.addAccount(alice);
        assertTrue(matcher.matchesRequest("http://intranet.example:8080/app"));
        assertTrue(matcher.matchesRequest("http://wiki.intranet.example:8080/"));
        assertTrue(matcher.matchesRequest("http://MAIL.example:80/inbox"));
        assertFalse(matcher.matchesRequest("http://intranet.example/app"));
        assertFalse(matcher.matchesRequest("http://webmail.example/"));

        AccountListStore store = new AccountListStore();
        store.setAccounts(new Account[] {corpBob, alice});
        assertEquals(Collections.singletonList(corpBob), store.findMatches(new ArrayList<Account>(), user("corp\\BOB"), null, null));
        assertEquals(Collections.singletonList(corpBob), store.findMatches(new ArrayList<Account>(), user("bob"), null, null));
        assertTrue(store.findMatches(new ArrayList<Account>(), user("OTHER\\bob"), null, null).isEmpty());
        // alice's name is compared with case.
        List<Account> found = store.findMatches(new ArrayList<Account>(), user("Alice"), null, null);
        assertTrue(found.isEmpty());
    }

    private static Account user(String name) {
        return new Account(0, null, name, 0, false);
    }
}
