package com.velledex.proxy;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.entry.CacheEntry;
import com.velledex.cache.manager.AccountManager;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.files.CacheDirectories;
import com.velledex.common.data.files.CacheFile;
import com.velledex.http.HttpHeaders;
import com.velledex.http.ResponseModel;
import com.velledex.proxy.cache.CacheKey;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * The proxy's cache on disk, in the layout CacheLookup reads: an entry's body in the file its
 * lookup key names in the account's directory of the cache, its raw header block beside it
 * (".responseheaders"). A response being stored is written to ".tmp" files beside them, which
 * commit puts in place of the entry and reports to the account's cache usage.
 */
public final class DiskProxyContext implements ProxyContext {

    private static final Logger LOG = LoggerProvider.INSTANCE.getLogger(DiskProxyContext.class.getSimpleName());
    private static final String HEADERS = ".responseheaders";
    private static final String PART = ".tmp";

    private static final class Entry {
        final int acctUid;
        /** The entry's path in the account's directory, as the cache usage names it. */
        final String key;
        final File data;
        final File headers;
        /** The response being stored; its header block is written on commit. */
        ResponseModel response;
        FileOutputStream out;
        boolean failed;
        long rawOffset;
        /**
         * The stored entry's body and header block, open since the handle was made, so that they
         * are read whole even if the entry is trimmed meanwhile; null when there was no entry.
         */
        RandomAccessFile storedData;
        RandomAccessFile storedHeaders;

        Entry(int acctUid, String key, File data) {
            this.acctUid = acctUid;
            this.key = key;
            this.data = data;
            this.headers = new File(data.getParentFile(), CacheFile.withSuffix(data.getName(), HEADERS));
        }

        File part(File file) {
            return new File(file.getParentFile(), CacheFile.withSuffix(file.getName(), PART));
        }
    }

    private final Settings settings = new Settings();
    private final HttpHeaders writerOptions = new HttpHeaders();
    private final AccountPolicy accountPolicy = new AccountPolicy();
    private final CacheKey cacheKey;
    private final Accounts accounts;
    private final CacheUsageTracker cacheUsage;
    private final AccountManager accountManager;
    private final Map<Long, Entry> entries = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1);

    public DiskProxyContext(CacheKey cacheKey, Account account, CacheUsageTracker cacheUsage, AccountManager accountManager) {
        this.cacheKey = cacheKey;
        this.accounts = new Accounts(account.getId());
        this.cacheUsage = cacheUsage;
        this.accountManager = accountManager;
        // A proxy connection serves one request.
        settings.writeMode = Settings.WriteMode.CLOSE;
    }

    /** A handle on the account's entry named lookupKey, present or not. */
    public long open(Account account, String lookupKey) {
        long handle = nextHandle.getAndIncrement();
        String key = cacheKey + File.separator + lookupKey;
        Entry entry = new Entry(account.uid, key, new CacheFile(CacheDirectories.getPath(account), key).file);
        try {
            entry.storedHeaders = new RandomAccessFile(entry.headers, "r");
            entry.storedData = new RandomAccessFile(entry.data, "r");
        } catch (FileNotFoundException e) {
            closeStored(entry);
        }
        entries.put(handle, entry);
        return handle;
    }

    /** Whether the handle's entry was stored when the handle was made; only such an entry is read. */
    public boolean isStored(long cacheHandle) {
        return entries.get(cacheHandle).storedData != null;
    }

    /** The response to store under the handle. */
    public void attach(long cacheHandle, ResponseModel response) {
        entries.get(cacheHandle).response = response;
    }

    @Override
    public int write(long cacheHandle, ByteBuffer data) {
        Entry entry = entries.get(cacheHandle);
        int length = data.remaining();
        try {
            if (entry.out == null) {
                entry.data.getParentFile().mkdirs();
                entry.out = new FileOutputStream(entry.part(entry.data));
            }
            entry.out.getChannel().write(data);
        } catch (IOException e) {
            LOG.warn("Can't write " + entry.data, e);
            entry.failed = true;
            return 0;
        }
        return length;
    }

    @Override
    public void commit(long cacheHandle) {
        Entry entry = entries.get(cacheHandle);
        File data = entry.part(entry.data);
        File headers = entry.part(entry.headers);
        try {
            write(cacheHandle, ByteBuffer.allocate(0));
            if (entry.out != null) {
                entry.out.close();
            }
            entry.out = null;
            if (entry.failed || entry.response == null) {
                throw new IOException("Nothing to store");
            }
            String block = entry.response.line + "\r\n" + entry.response.getHeaders() + "\r\n";
            try (FileOutputStream out = new FileOutputStream(headers)) {
                out.write(block.getBytes(StandardCharsets.ISO_8859_1));
            }
            if (!data.renameTo(entry.data) || !headers.renameTo(entry.headers)) {
                throw new IOException("Can't put the entry in place");
            }
            cacheUsage.updateCacheUsage(accountManager, entry.acctUid, Collections.singleton(
                    new CacheEntry(entry.key, entry.data.length(), entry.data.lastModified())));
        } catch (IOException e) {
            LOG.warn("Can't store " + entry.data, e);
            data.delete();
            headers.delete();
        }
    }

    @Override
    public void cancel(long cacheHandle) throws AgentNotFoundException {
        Entry entry = entries.get(cacheHandle);
        if (entry == null) {
            throw new AgentNotFoundException("No cache handle " + cacheHandle);
        }
        discard(entry);
    }

    @Override
    public void close(long cacheHandle, long bodyLength, boolean served) {
        Entry entry = entries.remove(cacheHandle);
        if (entry != null) {
            discard(entry);
            closeStored(entry);
        }
    }

    private static void closeStored(Entry entry) {
        for (RandomAccessFile file : new RandomAccessFile[] {entry.storedHeaders, entry.storedData}) {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                LOG.warn("Closing " + entry.data, e);
            }
        }
        entry.storedHeaders = null;
        entry.storedData = null;
    }

    /** Drops what was written and not committed. */
    private static void discard(Entry entry) {
        if (entry.out != null) {
            try {
                entry.out.close();
            } catch (IOException e) {
                LOG.warn("Closing " + entry.data, e);
            }
            entry.out = null;
            entry.part(entry.data).delete();
        }
    }

    /** Only a 200 (or the 304 that keeps an entry) is stored, and not when Cache-Control says no-store. */
    @Override
    public boolean isNoStore(ResponseModel response) {
        int status = response.line.statusCode;
        String cacheControl = header(response.getHeaders(), "Cache-Control");
        return (status != 200 && status != 304)
                || (cacheControl != null && cacheControl.toLowerCase(Locale.ROOT).contains("no-store"));
    }

    @Override
    public ReadResult readRaw(long cacheHandle, String part, ByteBuffer sink) {
        Entry entry = entries.get(cacheHandle);
        int read = read(entry.storedHeaders, entry.rawOffset, sink);
        entry.rawOffset += read;
        return new ReadResult(read);
    }

    @Override
    public ReadResult readBody(long cacheHandle, int offset, ByteBuffer sink) {
        return new ReadResult(read(entries.get(cacheHandle).storedData, offset, sink));
    }

    private static int read(RandomAccessFile file, long offset, ByteBuffer sink) {
        try {
            return Math.max(0, file.getChannel().read(sink, offset));
        } catch (IOException e) {
            LOG.warn("Can't read the cache", e);
            return 0;
        }
    }

    /** The first value of the named header field, whatever its case, or null. */
    public static String header(HttpHeaders headers, String name) {
        for (Map.Entry<String, String> field : headers.toMap().entrySet()) {
            if (field.getKey().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return null;
    }

    @Override
    public AccountPolicy getAccountPolicy() {
        return accountPolicy;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public HttpHeaders getWriterOptions() {
        return writerOptions;
    }

    @Override
    public CacheKey getCacheKey() {
        return cacheKey;
    }

    @Override
    public Accounts getAccounts() {
        return accounts;
    }
}
