package com.velledex.common.config;

import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;

import java.text.ParseException;

/**
 * Requests that, when secure forwarding fails, are answered with a prompt offering a retry
 * without it.
 */
public class NonSecureDCPRetryPromptConfig extends RequestMatcherConfig
{
  private static final long serialVersionUID = 1L;

  private NonSecureDCPRetryPromptHtmlConfig promptHtml = new NonSecureDCPRetryPromptHtmlConfig();

  public NonSecureDCPRetryPromptHtmlConfig getPromptHtml()
  {
    return promptHtml;
  }

  /**
   * The prompt for a matching request, or null when the request does not match or the prompt
   * cannot be built.
   */
  public ResponseModel getPromptHtmlForRequest(String url, HttpRequest request)
  {
    String host = request.getHeaders().getHeader(com.velledex.http.HttpHeaders.HeaderName.HOST);
    if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']'))
    {
      host = host.substring(0, host.lastIndexOf(':'));
    }
    if (!isMatch(true, host, request.getPath(false), request.getMethod()))
    {
      return null;
    }
    try
    {
      return promptHtml.getPromptHtml(url, request);
    }
    catch (ParseException e)
    {
      return null;
    }
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    super.validate();
    promptHtml.validate();
  }
}
