package com.velledex.common.config;

/**
 * The title and body of a reminder's notification or dialog.
 */
public class NotificationConfig implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private String title = "";
  private String body = "";

  public String getTitle()
  {
    return title;
  }

  public String getBody()
  {
    return body;
  }
}
