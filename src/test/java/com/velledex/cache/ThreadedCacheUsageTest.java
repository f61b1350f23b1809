package com.velledex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cache.entry.CacheEntry;
import com.velledex.cache.manager.AccountManager;
import com.velledex.common.data.account.Account;
import com.velledex.common.storage.datasource.CacheUsageDataSourceFactoryImpl;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.CacheUsageSchemaFactory;
import com.velledex.proxy.RestrictNetworkFilterTest;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreadedCacheUsageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Account account = new Account(7, "http://example.com/", "user", 0, false);
    private File acctDir;
    private ThreadedCacheUsage usage;
    private long time = 1000000;

    private final AccountManager accounts = new AccountManager() {
        @Override
        public Account getByUid(int uid) throws AgentNotFoundException {
            if (uid != account.uid) {
                throw new AgentNotFoundException("no account " + uid);
            }
            return account;
        }

        @Override
        public Account[] getAll() {
            return new Account[] {account};
        }

        @Override
        public List<Account> findAllIncludingReserved() {
            return Collections.singletonList(account);
        }

        @Override
        public Account getNonMobolizedAccount() {
            return null;
        }

        @Override
        public void updateObject(Account acct) {
        }
    };

    @Before
    public void setUp() throws Exception {
        RestrictNetworkFilterTest.config(tmp, "global:\n  cacheWarnPercent: 90\n");
        AppDirectories.CACHE_DIR.setPath(tmp.newFolder("cache").getPath());
        acctDir = new File(tmp.getRoot(), "cache/7");
        acctDir.mkdirs();
        account.cacheLimitMB = 1;
        usage = new ThreadedCacheUsage(new DirectoryReaderFactory() { },
                new CacheUsageDataSourceFactoryImpl(new DatabaseFactory(RuntimeEnvironment.getApplication(),
                        new CacheUsageSchemaFactory(), null)).getDataSource());
    }

    @After
    public void tearDown() {
        usage.close();
        AppDirectories.CACHE_DIR.setPath(null);
    }

    /** Writes an entry's data and header files, as the cache stores a response, and reports it. */
    private void store(String key, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(acctDir, key))) {
            out.write(new byte[size]);
        }
        new File(acctDir, key + ".responseheaders").createNewFile();
        usage.updateCacheUsage(accounts, account.uid,
                Collections.singleton(new CacheEntry(key, Long.valueOf(size), time++)));
    }

    /** Waits for the queued tasks. */
    private void drain() {
        usage.close();
    }

    @Test
    public void usageIsCountedPerAccountAsEntriesAreWritten() throws Exception {
        assertEquals(-1, usage.getAccountUsage(account));
        store("a", 300);
        store("b", 200);
        // a response stored again under its key counts only its new size
        store("a", 500);
        drain();
        assertEquals(700, usage.getAccountUsage(account));
        assertEquals(2, usage.getUsageData().getUsage(account.uid));
    }

    @Test
    public void theOldestEntriesAreRemovedOnceTheAccountPassesItsLimit() throws Exception {
        store("old", 400000);
        store("mid", 400000);
        store("new", 400000);
        drain();
        // 1 MB plus 5% was passed: the oldest go until the total is under 90% of that
        assertFalse(new File(acctDir, "old").exists());
        assertFalse(new File(acctDir, "old.responseheaders").exists());
        assertTrue(new File(acctDir, "mid").exists());
        assertTrue(new File(acctDir, "new").exists());
        assertEquals(800000, usage.getAccountUsage(account));
        assertEquals(2, usage.getUsageData().getUsage(account.uid));
    }

    @Test
    public void purgeCacheRemovesEveryEntryOfTheAccount() throws Exception {
        store("a", 100);
        store("b", 100);
        drain();
        assertEquals(4, usage.purgeCache(account, true));
        assertEquals(0, acctDir.list().length);
        assertEquals(0, usage.getAccountUsage(account));
    }

    @Test
    public void flushCachePatternRemovesOnlyTheMatchingEntries() throws Exception {
        store("img-1", 100);
        store("img-2", 100);
        store("page", 50);
        usage.flushCachePattern(account, "img-*");
        drain();
        assertFalse(new File(acctDir, "img-1").exists());
        assertFalse(new File(acctDir, "img-2.responseheaders").exists());
        assertTrue(new File(acctDir, "page").exists());
        assertEquals(50, usage.getAccountUsage(account));
        assertEquals(1, usage.getUsageData().getUsage(account.uid));
    }
}
