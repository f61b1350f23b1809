package com.velledex.common.config;

/**
 * Forwarding for Secure Wi-Fi: used on Wi-Fi networks that are to be secured. The flags say
 * which of its settings the user may change.
 */
public class WifiPrivacyOnlyProxyForwardingConfig extends DataCompressionProxyForwardingConfig
{
  private static final long serialVersionUID = 1L;

  private boolean allowManageNetworksToSecure = true;
  private boolean allowManageServerLocation = true;

  public WifiPrivacyOnlyProxyForwardingConfig()
  {
  }

  public WifiPrivacyOnlyProxyForwardingConfig(WifiPrivacyOnlyProxyForwardingConfig config)
  {
    super(config);
    this.allowManageNetworksToSecure = config.allowManageNetworksToSecure;
    this.allowManageServerLocation = config.allowManageServerLocation;
  }

  public boolean isAllowManageNetworksToSecure()
  {
    return allowManageNetworksToSecure;
  }

  public boolean isAllowManageServerLocation()
  {
    return allowManageServerLocation;
  }
}
