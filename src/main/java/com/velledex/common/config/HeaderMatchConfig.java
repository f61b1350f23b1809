package com.velledex.common.config;

import com.velledex.http.HttpHeaders;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Matches a header field by name (ignoring case) whose value matches valuePattern as a whole.
 */
public class HeaderMatchConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String valuePattern = ".*";

  public boolean isMatch(HttpHeaders headers)
  {
    for (Map.Entry<String, String> header : headers.toMap().entrySet())
    {
      if (header.getKey().equalsIgnoreCase(name) && header.getValue().matches(valuePattern))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    if (name == null || name.isEmpty())
    {
      throw new IllegalArgumentException("Header match without a name");
    }
    Pattern.compile(valuePattern);
  }
}
