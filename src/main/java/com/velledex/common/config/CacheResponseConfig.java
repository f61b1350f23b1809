package com.velledex.common.config;

import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A response that the config supplies: status, header fields and a body, in which ${NAME} is
 * replaced by the value of that name set with setVars().
 */
public class CacheResponseConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;
  private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)\\}");

  private int statusCode = 200;
  private String reason = "OK";
  private Map<String, String> headers = new LinkedHashMap<String, String>();
  private String body = "";
  private transient WriteRequestConfig.ParsedRequestValue[] vars = {};

  public void setVars(WriteRequestConfig.ParsedRequestValue[] vars)
  {
    this.vars = vars;
  }

  /**
   * Builds the response to the request. A ${NAME} without a value is a ParseException.
   */
  public ResponseModel getResponse(String url, HttpRequest request, long accountId) throws ParseException
  {
    ResponseModel response = new ResponseModel(request, statusCode, reason);
    for (Map.Entry<String, String> header : headers.entrySet())
    {
      response.getHeaders().addHeader(header.getKey(), fill(header.getValue()));
    }
    byte[] content = fill(body).getBytes(StandardCharsets.UTF_8);
    try
    {
      response.readBody(new ByteArrayInputStream(content));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    return response;
  }

  private String fill(String text) throws ParseException
  {
    Matcher m = VAR.matcher(text);
    StringBuffer out = new StringBuffer();
    while (m.find())
    {
      String value = null;
      for (WriteRequestConfig.ParsedRequestValue var : vars)
      {
        if (var.name.equals(m.group(1)))
        {
          value = var.value;
        }
      }
      if (value == null)
      {
        throw new ParseException("No value for ${" + m.group(1) + "}", m.start());
      }
      m.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    m.appendTail(out);
    return out.toString();
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    if (statusCode < 100 || statusCode > 599)
    {
      throw new IllegalArgumentException("Not an HTTP status: " + statusCode);
    }
  }
}
