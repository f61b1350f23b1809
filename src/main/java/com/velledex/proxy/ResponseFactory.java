/*
 * Resolves stubbed request configurations from the global config and turns them into proxy
 * responses. The two lookup methods return null when the global config raises
 * AgentNotFoundException for the request's method, URL and headers. buildResponse writes the
 * stub's canned response, or an error response when there is none or it cannot be parsed.
 */
package com.velledex.proxy;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.http.ResponseModel;
import com.velledex.proxy.error.ProxyErrors.ErrorType;
import com.velledex.proxy.info.RequestInfo;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.text.ParseException;

public final class ResponseFactory {

    public static RequestResponseConfig getCompressionProxyCanaryConfig(RequestInfo requestInfo)
    {
        try {
            return MoboConfigInstance.get().getGlobal().getChromeDataCompressionProxyCanaryStubConfig(true,
                    requestInfo.method, requestInfo.httpRequest.getUrl(false),
                    requestInfo.httpRequest.getHeaders());
        } catch (AgentNotFoundException e) {
            return null;
        }
    }

    /**
     * stubbedRequest must not be null, since its response is read without a check; a null result
     * from the lookup methods has to be handled by the caller.
     */
    public static ProxyResponse buildResponse(RequestInfo requestInfo, RequestResponseConfig stubbedRequest, ProxyContext context,
            AgentPreferences prefs)
    {
        // The true flag is fixed here, unlike RequestHandler, which derives it from the account
        // policy.
        ProxyResponse response = new ProxyResponse(requestInfo, true);
        response.handled = true;
        if (stubbedRequest.getResponse() != null) {
            try {
                // The account id comes from the sync-pending account, while ResponseWriter.write
                // below is given no account.
                ResponseModel baseResponse = stubbedRequest.getResponse().getResponse(requestInfo.method,
                        requestInfo.httpRequest, context.getAccounts().getSyncPendingAccount().accountId);

                ResponseWriter.write(null, response, baseResponse, requestInfo.method, prefs,
                        context.getSettings().writeMode, context.getWriterOptions());

                return response;
            } catch (ParseException ignore) {
                /* totally ignore */
            }
        }

        // Reached when the stub has no response or building it threw ParseException; the caller
        // still gets a handled response, carrying CANNED_RESPONSE_NOTFOUND.
        ResponseWriter.writeError(null, response, ErrorType.CANNED_RESPONSE_NOTFOUND,
                requestInfo.method, context, prefs);

        return response;
    }

    public static RequestResponseConfig getStubbedRequestConfig(RequestInfo requestInfo)
    {
        RequestResponseConfig stubbedRequest = null;
        try {
            stubbedRequest = MoboConfigInstance.get().getGlobal().getStubbedRequestConfig(true,
                    requestInfo.method, requestInfo.httpRequest.getUrl(false),
                    requestInfo.httpRequest.getHeaders());
        } catch (AgentNotFoundException ignore) {
            /* totally ignore */
        }
        return stubbedRequest;
    }
}
