package com.velledex.agent.messaging;

import static org.junit.Assert.assertTrue;

import com.velledex.common.data.account.Account;

import org.junit.Test;

public class MoboSystemInfoTest {

    @Test
    public void dumpInfoListsSitesAndFillsUnsetValues() {
        Account account = new Account(7, "http://example.test/", "DOMAIN\\user", 0, false);
        account.cacheLimitMB = 2;
        MoboSystemInfo info = new MoboSystemInfo();
        info.setAccounts(new Account[] {account});

        String dump = info.dumpInfo();

        assertTrue(dump.contains("License Info: \n- N/A\n"));
        assertTrue(dump.contains("Username: \n"));
        assertTrue(dump.contains("- Url: http://example.test/\n  Cache Size: 2097152\n"));
        assertTrue(dump.contains("  Auth Required: true\n  Last Sync Status: N/A\n"));
        assertTrue(!dump.contains("Cache encrypted"));
        assertTrue(dump.endsWith("ODB File Size: 0\n"));
    }
}
