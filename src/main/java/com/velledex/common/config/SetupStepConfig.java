package com.velledex.common.config;

/**
 * One setup wizard screen: its texts, colours, layout type and the action it performs.
 */
public class SetupStepConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  public enum SetupWizardStepAction
  {
    PROMPT_VPN, PROMPT_WIFI, OPTIMIZE_CELLULAR, NO_ACTION, COLLECT_USER_INFO
  }

  public enum SetupWizardType
  {
    DISPLAY_ONLY, BOND_SETTING, DATA_COLLECTION
  }

  private String action = SetupWizardStepAction.NO_ACTION.name();
  private SetupWizardType type = SetupWizardType.DISPLAY_ONLY;
  private String title = "";
  private String subtitle = "";
  private String descriptionText = "";
  private String buttonText = "";
  private String cancelButtonText = "";
  private boolean showIcon = true;
  private String imageName = "";
  private String backgroundColorHexOverride;
  private String foregroundColorHexOverride;
  private String buttonBackgroundColorHexOverride;
  private String buttonTextColorHexOverride;

  public String getAction()
  {
    return action;
  }

  public SetupWizardStepAction getStepAction()
  {
    return SetupWizardStepAction.valueOf(action);
  }

  public SetupWizardType getType()
  {
    return type;
  }

  public String getTitle()
  {
    return title;
  }

  public String getSubtitle()
  {
    return subtitle;
  }

  public String getDescriptionText()
  {
    return descriptionText;
  }

  public String getButtonText()
  {
    return buttonText;
  }

  public String getCancelButtonText()
  {
    return cancelButtonText;
  }

  public boolean isShowIcon()
  {
    return showIcon;
  }

  /** The drawable a display-only step shows, by resource name; empty for none. */
  public String getImageName()
  {
    return imageName;
  }

  public String getBackgroundColorHexOverride()
  {
    return backgroundColorHexOverride;
  }

  public String getForegroundColorHexOverride()
  {
    return foregroundColorHexOverride;
  }

  public String getButtonBackgroundColorHexOverride()
  {
    return buttonBackgroundColorHexOverride;
  }

  public String getButtonTextColorHexOverride()
  {
    return buttonTextColorHexOverride;
  }

  /**
   * The action must name a SetupWizardStepAction.
   */
  @Override
  public void validate() throws IllegalArgumentException
  {
    getStepAction();
  }
}
