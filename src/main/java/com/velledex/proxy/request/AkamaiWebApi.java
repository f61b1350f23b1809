package com.velledex.proxy.request;

import com.velledex.common.config.GlobalConfig;
import com.velledex.json.JsonParser;
import com.velledex.settings.Callback;

import java.util.List;

/**
 * Safe Web's statistics and protection levels from the Akamai web API. That service is not part of
 * this build: the screens call it only with useAkamaiWebApi on, which the shipped config leaves
 * off, and then each request fails.
 */
public final class AkamaiWebApi {

    public AkamaiWebApi(GlobalConfig.AkamaiWebApiConfig config) {
    }

    /** Passes the number of blocked requests to the callback. */
    public void fetchStatistics(JsonParser account, Callback<Long> callback) {
        throw AkamaiWebApiClient.notAvailable();
    }

    /** Passes the account's request match (its protection level) to the callback. */
    public void fetchRequestMatch(JsonParser account, Callback<RequestMatch> callback) {
        throw AkamaiWebApiClient.notAvailable();
    }

    /** Passes the names of the matches selectable for {@code name} to the callback. */
    public void fetchMatchesByName(JsonParser account, String name,
                                   Callback<List<String>> callback) {
        throw AkamaiWebApiClient.notAvailable();
    }
}
