package com.velledex.common.config;

/**
 * A request the proxy answers itself with the configured response. Header matches, when set, must
 * all match as well.
 */
public class RequestResponseConfig extends RequestMatcherConfig
{
  private static final long serialVersionUID = 1L;

  private HeaderMatchConfig[] headers = {};
  private CacheResponseConfig response;

  public CacheResponseConfig getResponse()
  {
    return response;
  }

  public boolean isMatch(boolean allowRegExp, String hostname, String path, String method,
      com.velledex.http.HttpHeaders requestHeaders)
  {
    if (!isMatch(allowRegExp, hostname, path, method))
    {
      return false;
    }
    for (HeaderMatchConfig header : headers)
    {
      if (!header.isMatch(requestHeaders))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    super.validate();
    for (HeaderMatchConfig header : headers)
    {
      header.validate();
    }
    if (response != null)
    {
      response.validate();
    }
  }
}
