package com.velledex.common.config;

/**
 * The alternate forwarding section, used instead of the main one while place shifting.
 */
public class DataCompressionProxyForwardingAlternateConfig extends DataCompressionProxyForwardingConfig
{
  private static final long serialVersionUID = 1L;

  public DataCompressionProxyForwardingAlternateConfig()
  {
  }

  public DataCompressionProxyForwardingAlternateConfig(DataCompressionProxyForwardingAlternateConfig config)
  {
    super(config);
  }
}
