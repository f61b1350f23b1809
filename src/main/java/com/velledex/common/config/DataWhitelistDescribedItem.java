package com.velledex.common.config;

import java.util.Objects;

/**
 * A whitelist entry: a name (a pattern for hosts) and the description shown to the user.
 */
public class DataWhitelistDescribedItem implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String description = "";

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    if (name == null || name.isEmpty())
    {
      throw new IllegalArgumentException("Whitelist entry without a name");
    }
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(name, description);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof DataWhitelistDescribedItem && Objects.equals(name, ((DataWhitelistDescribedItem) obj).name)
        && Objects.equals(description, ((DataWhitelistDescribedItem) obj).description);
  }
}
