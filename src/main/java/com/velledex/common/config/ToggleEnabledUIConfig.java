package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * The home screen's on/off toggle, and the connection types on which disabling notifies.
 */
public class ToggleEnabledUIConfig implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private boolean show = false;
  private String labelOn = "ON";
  private String labelOff = "OFF";
  private boolean sendPROnDisable = false;
  private ConnectionType[] notifyOnDisable = {};

  public boolean getShow()
  {
    return show;
  }

  public String getLabelOn()
  {
    return labelOn;
  }

  public String getLabelOff()
  {
    return labelOff;
  }

  public boolean isSendPROnDisable()
  {
    return sendPROnDisable;
  }

  public boolean isNotifyOnDisable(ConnectionType type)
  {
    for (ConnectionType t : notifyOnDisable)
    {
      if (t == type)
      {
        return true;
      }
    }
    return false;
  }
}
