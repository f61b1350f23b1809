package com.velledex.common.config;

/**
 * The proxy section; MoboConfig supplies an empty one when the yml has none.
 */
public class ProxyConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  /** How long a proxy connection may stay idle before it is closed. */
  private long idleTimeoutMS = 60000;

  public long getIdleTimeoutMS()
  {
    return idleTimeoutMS;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
  }
}
