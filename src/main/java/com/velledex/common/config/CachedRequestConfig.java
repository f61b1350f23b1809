package com.velledex.common.config;

import com.velledex.http.HttpRequest;

import java.text.ParseException;
import java.util.Map;

/**
 * A matched request that is cached. apply() gives the form of the request that the cache keys
 * on; here that is a copy of it, which subclasses change.
 */
public class CachedRequestConfig extends RequestMatcherConfig
{
  private static final long serialVersionUID = 1L;

  public HttpRequest apply(HttpRequest req) throws ParseException
  {
    HttpRequest copy = new HttpRequest(req.line.method, req.line.uri, req.line.version);
    for (Map.Entry<String, String> header : req.getHeaders().toMap().entrySet())
    {
      copy.getHeaders().addHeader(header.getKey(), header.getValue());
    }
    copy.setBody(req.getBody());
    return copy;
  }
}
