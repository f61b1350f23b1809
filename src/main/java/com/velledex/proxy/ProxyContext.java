package com.velledex.proxy;

import com.velledex.http.HttpHeaders;
import com.velledex.http.ResponseModel;
import com.velledex.proxy.cache.CacheKey;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.nio.ByteBuffer;

/**
 * The cache as the proxy's response handlers use it. An entry is addressed by its handle: a
 * response being stored is written, then committed or cancelled, and closed; a stored one is read
 * back, its raw header block and its body. The context also carries what the request handlers
 * run by: the cache the entries lie in, the settings, the account policy and the accounts.
 */
public interface ProxyContext {

    /** Appends the buffer's remaining bytes to the entry, consuming them; returns how many. */
    int write(long cacheHandle, ByteBuffer data);

    void commit(long cacheHandle);

    void cancel(long cacheHandle) throws AgentNotFoundException;

    /** Ends the use of the entry; served tells a read from a write. */
    void close(long cacheHandle, long bodyLength, boolean served);

    /** Whether the response forbids storing it. */
    boolean isNoStore(ResponseModel response);

    /** Reads the named raw part of the entry (such as its header block) into sink. */
    ReadResult readRaw(long cacheHandle, String part, ByteBuffer sink);

    /** Reads the body from offset into sink; 0 bytes at its end. */
    ReadResult readBody(long cacheHandle, int offset, ByteBuffer sink);

    /** Decides whether a response served for an account is marked for every account's use. */
    AccountPolicy getAccountPolicy();

    Settings getSettings();

    /** Header fields added to each response the proxy writes itself. */
    HttpHeaders getWriterOptions();

    /** The cache whose directory, in each account's cache, holds the entries. */
    CacheKey getCacheKey();

    Accounts getAccounts();

    /** How the request handlers run. */
    final class Settings {

        /** Whether responses may be shared by every account, or each account keeps its own. */
        public enum CacheMode { PER_ACCOUNT, SHARED }

        /** Whether the client's connection stays open after a response the proxy writes. */
        public enum WriteMode { KEEP_ALIVE, CLOSE }

        /** NONE lets every request reach the cache; STRICT runs RequestValidator's checks. */
        public enum ValidationMode { NONE, STRICT }

        public CacheMode cacheMode = CacheMode.PER_ACCOUNT;
        public WriteMode writeMode = WriteMode.KEEP_ALIVE;
        public ValidationMode validationMode = ValidationMode.STRICT;
    }

    /** The accounts as configured responses see them: the one whose sync is pending. */
    final class Accounts {

        public static final class SyncAccount {
            public final long accountId;

            public SyncAccount(long accountId) {
                this.accountId = accountId;
            }
        }

        private final SyncAccount syncPendingAccount;

        public Accounts(long syncPendingAccountId) {
            this.syncPendingAccount = new SyncAccount(syncPendingAccountId);
        }

        public SyncAccount getSyncPendingAccount() {
            return syncPendingAccount;
        }
    }
}
