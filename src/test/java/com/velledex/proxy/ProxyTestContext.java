package com.velledex.proxy;

import com.velledex.http.HttpHeaders;
import com.velledex.http.ResponseModel;
import com.velledex.proxy.cache.CacheKey;

import java.nio.ByteBuffer;

/** The request handlers' side of a ProxyContext; its entry handles are not used by them. */
final class ProxyTestContext implements ProxyContext {

    final Settings settings = new Settings();
    final HttpHeaders writerOptions = new HttpHeaders();

    @Override
    public AccountPolicy getAccountPolicy() {
        return new AccountPolicy();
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
        return new CacheKey("main");
    }

    @Override
    public Accounts getAccounts() {
        return new Accounts(3);
    }

    @Override
    public int write(long cacheHandle, ByteBuffer data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void commit(long cacheHandle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel(long cacheHandle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close(long cacheHandle, long bodyLength, boolean served) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNoStore(ResponseModel response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReadResult readRaw(long cacheHandle, String part, ByteBuffer sink) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReadResult readBody(long cacheHandle, int offset, ByteBuffer sink) {
        throw new UnsupportedOperationException();
    }
}
