/*
 * Builds a proxy handler that answers a request from a stored response. create validates the
 * request against the account and app config, loads the response once through
 * CachedResponseLoader, and pairs it with a transform list. execute marks a fresh ProxyResponse as
 * handled, runs the transforms in order, and writes the resulting model through ResponseWriter
 * with the context's write mode and writer options.
 */
package com.velledex.proxy;

import com.velledex.callbacks.ProxyCallbacks;
import com.velledex.common.account.match.NetworkException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.cache.ResponseCache;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.http.ResponseModel;
import com.velledex.proxy.cache.CacheKey;
import com.velledex.proxy.cache.CacheLookup;
import com.velledex.proxy.cache.Transform;
import com.velledex.proxy.info.RequestInfo;
import com.velledex.proxy.model.ProxyRequest;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class RequestHandler extends BaseRequestHandler {

  /**
   * Applied in list order by execute; each transform's result replaces the current model, so the
   * last one's output is what gets written.
   */
  private final List<Transform> transforms;
  private final ResponseModel baseResponse;

  /**
   * Private, so instances come only from create, after validation and the cache load have both
   * succeeded.
   */
  private RequestHandler(ProxyContext context, RequestInfo requestInfo, ResponseModel baseResponse,
      ProxyCallbacks proxyCallbacks, List<Transform> transforms) {
    super(requestInfo, proxyCallbacks, context);
    this.baseResponse = baseResponse;
    assert baseResponse != null;
    this.transforms = transforms;
  }

  @Override
  public final ProxyResponse execute(ProxyRequest request, Account account, AgentPreferences prefs)
      throws FileNotFoundException, IOException, NetworkException {
    // Decided on each call from the account policy and the current cache mode, then handed to the
    // ProxyResponse constructor.
    boolean useGlobal = context.getAccountPolicy().appliesTo(account, context.getSettings().cacheMode);
    ProxyResponse response = new ProxyResponse(requestInfo, useGlobal);
    response.handled = true;
    // With an empty transform list the cached base response is written unchanged.
    ResponseModel responseModel = baseResponse;
    for (Transform transform : transforms) {
      responseModel = transform.apply();
    }
    ResponseWriter.write(account, response, responseModel, requestInfo.method, prefs,
        context.getSettings().writeMode, context.getWriterOptions());
    return response;
  }
  
  public static BaseRequestHandler create(Account account, AppConfig appConfig, RequestInfo request,
      ProxyContext context, ProxyCallbacks callback) throws AgentNotFoundException, NetworkException {
    // Runs before any cache work, so a request that fails validation reaches neither the response
    // cache nor a handler.
    RequestValidator.validate(account, appConfig, request.source, request.method, false, null,
        context.getSettings().validationMode);
    CachedResponseLoader rawResponse = new CachedResponseLoader(account, appConfig, request);
    List<Transform> transforms = new LinkedList<>();

    if (transforms.size() == 0) {
      throw new AgentNotFoundException("No transforms available for request: " + request.toString());
    }
    return new RequestHandler(context, request, rawResponse.getResponse(context.getCacheKey()), callback,
        transforms);
  }

  /**
   * Loads a response for one account, config and request on first use and keeps it for later
   * calls.
   */
  public static final class CachedResponseLoader {

    private final Account account;
    private final AppConfig appConfig;
    private final RequestInfo request;
    /**
     * Null until the first successful load; it stays null after a failed lookup, so the next call
     * tries again.
     */
    private ResponseModel response = null;

    public CachedResponseLoader(Account account, AppConfig appConfig, RequestInfo request) {
      this.account = account;
      this.appConfig = appConfig;
      this.request = request;
    }

    /**
     * Synchronized so that concurrent first calls do not both run the lookup. Only the first
     * successful call uses cacheKey; later calls return the stored model whatever key they pass.
     */
    public final synchronized ResponseModel getResponse(
        CacheKey cacheKey) throws AgentNotFoundException {
      if (response == null) {
        ResponseCache rawResponse = new ResponseCache(account, request.method, request.httpRequest,
            account.getId(), appConfig);
        // The lookup is keyed by the cache key, the account, the method and the ResponseCache's
        // string form.
        CacheLookup cache = CacheLookupFactory.create(cacheKey, account, rawResponse.toString(), request.method);
        ResponseModel responseModel = cache.load(cache.getEntry());
        if (responseModel == null) {
          throw new AgentNotFoundException("No cached response");
        }
        response = responseModel;
      }
      return response;
    }
  }
}
