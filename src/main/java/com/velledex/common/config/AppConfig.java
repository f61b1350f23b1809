package com.velledex.common.config;

/**
 * One app profile of the config, found by name. The generic profile is the default one.
 */
public class AppConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  public enum AppConfigName
  {
    GENERIC("generic");

    private final String name;

    AppConfigName(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }

  private String name;

  public String getName()
  {
    return name;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    if (name == null || name.isEmpty())
    {
      throw new IllegalArgumentException("App config without a name");
    }
  }
}
