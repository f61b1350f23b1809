package com.velledex.proxy;

import com.velledex.common.config.AppConfig;
import com.velledex.common.data.account.Account;
import com.velledex.proxy.ProxyContext.Settings.ValidationMode;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.util.Collection;

/** Decides whether a request may be answered from the cache, before the cache is looked at. */
public final class RequestValidator {

    private RequestValidator() {
    }

    /**
     * In STRICT mode the request needs an account, a GET or HEAD (or a POST when allowPost), an
     * app among allowedSources (any app when null) and, when given, the account's app profile.
     *
     * @throws AgentNotFoundException naming the check that rejected the request
     */
    public static void validate(Account account, AppConfig appConfig, String source, String method,
            boolean allowPost, Collection<String> allowedSources, ValidationMode mode) throws AgentNotFoundException {
        if (mode == ValidationMode.NONE) {
            return;
        }
        if (account == null) {
            throw new AgentNotFoundException("No account for the request");
        }
        if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)
                && !(allowPost && "POST".equalsIgnoreCase(method))) {
            throw new AgentNotFoundException("Not answered from the cache: " + method);
        }
        if (allowedSources != null && !allowedSources.contains(source)) {
            throw new AgentNotFoundException("Not an allowed app: " + source);
        }
        if (appConfig != null && !appConfig.getName().equals(account.getAppType())) {
            throw new AgentNotFoundException("App profile " + appConfig.getName() + " is not the account's");
        }
    }
}
