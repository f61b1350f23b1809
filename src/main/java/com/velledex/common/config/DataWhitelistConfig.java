package com.velledex.common.config;

/**
 * Base of the data whitelists. It holds no values, so any two are equal; subclasses add theirs to
 * equals() and hashCode(), whose value is stored to notice a changed whitelist.
 */
public class DataWhitelistConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  @Override
  public void validate() throws IllegalArgumentException
  {
  }

  @Override
  public int hashCode()
  {
    return 1;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof DataWhitelistConfig;
  }
}
