/*
 * Holds the menu settings: an action mode, flags that hide single entries, and optional title
 * overrides. validate accepts only the three action constants. isHelpOnly and isSendPROnly test
 * the current mode.
 */
package com.velledex.common.config;

public class MenuConfig implements MoboConfigBase
{
  public static final String MENU_ACTION_STANDARD = "standard";
  public static final String MENU_ACTION_PR_ONLY = "prOnly";
  public static final String MENU_ACTION_HELP_ONLY = "helpOnly";

  /**
   * Defaults to standard. Any other string, including null, fails validate unless it equals one of
   * the constants exactly.
   */
  private String action = MENU_ACTION_STANDARD;
  private boolean hideReportProblem = false;

  private boolean hideSupport = false;
  private String supportTitleOverride = null;

  private boolean hideWebsite = false;
  private String websiteTitleOverride = null;

  public MenuConfig()
  {
  }

  public boolean isHideReportProblem()
  {
    return this.hideReportProblem;
  }

  public void setHideReportProblem(boolean hideReportProblem)
  {
    this.hideReportProblem = hideReportProblem;
  }

  public boolean isHideSupport()
  {
    return hideSupport;
  }

  public void setHideSupport(boolean hideSupport)
  {
    this.hideSupport = hideSupport;
  }

  /**
   * The stored value is treated as a text id and passed through LocalizedTextConfig.get. The
   * result is its translation, or the value itself when no entry exists. The website override
   * below is returned as stored.
   */
  public String getSupportTitleOverride()
  {
    return LocalizedTextConfig.get(this.supportTitleOverride);
  }

  public void setSupportTitleOverride(String supportTitleOverride)
  {
    this.supportTitleOverride = supportTitleOverride;
  }

  public boolean isHideWebsite()
  {
    return hideWebsite;
  }

  public void setHideWebsite(boolean hideWebsite)
  {
    this.hideWebsite = hideWebsite;
  }

  public String getWebsiteTitleOverride()
  {
    return websiteTitleOverride;
  }

  public void setWebsiteTitleOverride(String websiteTitleOverride)
  {
    this.websiteTitleOverride = websiteTitleOverride;
  }

  public boolean isHelpOnly()
  {
    return MENU_ACTION_HELP_ONLY.equals(this.action);
  }

  public boolean isSendPROnly()
  {
    return (MENU_ACTION_PR_ONLY.equals(this.action));
  }

  public String getMenuAction()
  {
    return (this.action);
  }

  public void setMenuAction(String action)
  {
    this.action = action;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    // The comparison is case-sensitive, so "PrOnly" or a null action is rejected.
    if (!MENU_ACTION_STANDARD.equals(this.action) && !MENU_ACTION_PR_ONLY.equals(this.action) && !MENU_ACTION_HELP_ONLY.equals(this.action))
    {
      throw new IllegalArgumentException("action is not valid: " + this.action);
    }
  }
}
