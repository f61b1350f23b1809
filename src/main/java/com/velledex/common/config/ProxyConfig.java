package com.velledex.common.config;

/**
 * The proxy section; MoboConfig supplies an empty one when the yml has none.
 */
public class ProxyConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  @Override
  public void validate() throws IllegalArgumentException
  {
  }
}
