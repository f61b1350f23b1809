package com.velledex.common.config;

import com.velledex.settings.exceptions.AgentNotFoundException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Matches requests by host, path and method. An unset part matches anything. With regular
 * expressions allowed each part is a pattern for the whole value, else the value itself (host and
 * method ignoring case).
 */
public class RequestMatcherConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  private String host;
  private String path;
  private String method;

  /**
   * The first matcher, in array order, that matches the URL and method. ntlmData is not part of
   * the match.
   */
  public static RequestMatcherConfig getFirstMatch(RequestMatcherConfig[] matchers, boolean allowRegExp,
      String targetUrlString, String method, String ntlmData) throws AgentNotFoundException
  {
    if (matchers != null)
    {
      try
      {
        URI uri = new URI(targetUrlString);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        for (RequestMatcherConfig matcher : matchers)
        {
          if (matcher.isMatch(allowRegExp, uri.getHost(), path, method))
          {
            return matcher;
          }
        }
      }
      catch (URISyntaxException e)
      {
        throw new AgentNotFoundException("Not a URL: " + targetUrlString);
      }
    }
    throw new AgentNotFoundException("No matcher for " + method + " " + targetUrlString);
  }

  public boolean isMatch(boolean allowRegExp, String hostname, String path, String method)
  {
    return matches(allowRegExp, this.host, hostname, true)
        && matches(allowRegExp, this.path, path, false)
        && matches(allowRegExp, this.method, method, true);
  }

  private static boolean matches(boolean allowRegExp, String expected, String actual, boolean ignoreCase)
  {
    if (expected == null)
    {
      return true;
    }
    if (actual == null)
    {
      return false;
    }
    if (allowRegExp)
    {
      return actual.matches(ignoreCase ? "(?i)" + expected : expected);
    }
    return ignoreCase ? expected.equalsIgnoreCase(actual) : expected.equals(actual);
  }

  /**
   * Every part that is set must be a valid regular expression.
   */
  @Override
  public void validate() throws IllegalArgumentException
  {
    for (String part : new String[] {host, path, method})
    {
      if (part != null)
      {
        java.util.regex.Pattern.compile(part);
      }
    }
  }

  @Override
  public String toString()
  {
    return "host=" + host + " path=" + path + " method=" + method + " ";
  }
}
