package com.velledex.proxy;

import com.velledex.callbacks.ProxyCallbacks;
import com.velledex.common.account.match.NetworkException;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.proxy.info.RequestInfo;
import com.velledex.proxy.model.ProxyRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Answers one request the proxy received instead of forwarding it. */
public abstract class BaseRequestHandler {

    protected final RequestInfo requestInfo;
    protected final ProxyCallbacks proxyCallbacks;
    protected final ProxyContext context;

    protected BaseRequestHandler(RequestInfo requestInfo, ProxyCallbacks proxyCallbacks, ProxyContext context) {
        this.requestInfo = requestInfo;
        this.proxyCallbacks = proxyCallbacks;
        this.context = context;
    }

    public abstract ProxyResponse execute(ProxyRequest request, Account account, AgentPreferences prefs)
            throws FileNotFoundException, IOException, NetworkException;
}
