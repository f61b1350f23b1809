package com.velledex.common.data.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.data.account.Account;
import com.velledex.http.HttpRequest;
import com.velledex.settings.Codec;

import java.nio.charset.StandardCharsets;

/**
 * Names the cache entry of a request: its lookup key (toString) is the hex digest of the account
 * id, the app profile, the method and the URL, so each of them gets an entry of its own.
 */
public final class ResponseCache {

    private final String lookupKey;

    public ResponseCache(Account account, String method, HttpRequest request, int accountId, AppConfig appConfig) {
        String name = accountId + " " + (appConfig == null ? "" : appConfig.getName()) + " " + method + " "
                + request.getUrl(false);
        lookupKey = Codec.toHex(Codec.digest(name.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String toString() {
        return lookupKey;
    }
}
