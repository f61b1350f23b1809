package com.velledex.common.config;

/**
 * Holds the named values parsed from a request, which a configured response fills in as
 * ${NAME}.
 */
public class WriteRequestConfig
{
  public static class ParsedRequestValue implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    public final String name;
    public final String value;

    public ParsedRequestValue(String name, String value)
    {
      this.name = name;
      this.value = value;
    }
  }
}
