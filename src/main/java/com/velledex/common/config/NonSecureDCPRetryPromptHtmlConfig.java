/*
 * Produces a prompt response from the inherited cached-response settings. Before building the
 * response, it sets a single BYPASS_COOKIE variable that holds a cookie string setting the
 * configured cookie name to 1. The cookie is scoped to the request host's cookie domain when a
 * Host header is present. The variables are stored on the instance with setVars on every
 * getPromptHtml call, replacing the previous ones.
 */
package com.velledex.common.config;

import com.velledex.common.util.CookieDomainUtil;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NonSecureDCPRetryPromptHtmlConfig extends CacheResponseConfig
{
  private static final long serialVersionUID = 13674189812428155L;

  private static final String BYPASS_COOKIE_VAR_NAME = "BYPASS_COOKIE";
  
  private String bypassCookieName = "4CB1314A-52C7-43B8-9E97-DFBEA9EDB9AB";
  public String getBypassCookieName()
  {
    return bypassCookieName;
  }
  public void setBypassCookieName(String bypassCookieName)
  {
    this.bypassCookieName = bypassCookieName;
  }
  
  private String makeCookieValue(HttpRequest request)
  {
    // With name X and a host whose cookie domain is example.com, the result is
    // "X=1;domain=.example.com". Without a Host header, it is just "X=1".
    StringBuilder sb = new StringBuilder(this.bypassCookieName);
    sb.append("=1");
    // add domain
    String host = request.getHeaders().getHeader(HttpHeaders.HeaderName.HOST);
    if (host != null)
    {
      String domain = CookieDomainUtil.getCookieDomain(host);
      sb.append(";domain=.");
      sb.append(domain);
    }
    return sb.toString();
  }
  private WriteRequestConfig.ParsedRequestValue[] makeVars(String url, HttpRequest request)
  {
    List<WriteRequestConfig.ParsedRequestValue> list = new ArrayList<WriteRequestConfig.ParsedRequestValue>();
    list.add(new WriteRequestConfig.ParsedRequestValue(BYPASS_COOKIE_VAR_NAME, makeCookieValue(request)));
    return list.toArray(new WriteRequestConfig.ParsedRequestValue[0]);
  }
  
  public ResponseModel getPromptHtml(String url, HttpRequest request) throws ParseException
  {
    // The variables are set on this instance before getResponse builds the response.
    setVars(makeVars(url, request));    
    return getResponse(url, request, 0);
  }
}
