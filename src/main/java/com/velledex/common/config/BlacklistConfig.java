package com.velledex.common.config;

import java.util.Set;

/**
 * The Safe Web domain blacklist: whether it is offered and on, and its categories as bit flags.
 */
public class BlacklistConfig implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  public enum BlacklistCategories
  {
    CATEGORY_NONE(0), CATEGORY_MALWARE(1), CATEGORY_PHISHING(2), CATEGORY_PORN(4);

    private final int value;

    BlacklistCategories(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }

    /**
     * True when the text is this category's value, e.g. "2" for CATEGORY_PHISHING.
     */
    public boolean isEqual(String category)
    {
      return Integer.toString(value).equals(category);
    }

    /**
     * The flags of the categories named in the set, or'ed together.
     */
    public static int getEnabledCategories(Set<String> categories)
    {
      int result = 0;
      for (BlacklistCategories c : values())
      {
        if (categories.contains(Integer.toString(c.value)))
        {
          result |= c.value;
        }
      }
      return result;
    }
  }

  private boolean available = false;
  private boolean enabled = false;
  private boolean enableRequestLevelBlacklist = false;

  public boolean isAvailable()
  {
    return available;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public boolean isEnableRequestLevelBlacklist()
  {
    return enableRequestLevelBlacklist;
  }
}
