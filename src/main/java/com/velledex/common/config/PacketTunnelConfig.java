/*
 * Holds one packet-tunnel option: whether handlers may be dynamically reduced. It is on by
 * default, and validate accepts either value.
 */
package com.velledex.common.config;

public class PacketTunnelConfig implements MoboConfigBase
{
  private boolean dynamicallyReduceHandlers = true;
  
  public PacketTunnelConfig()
  {}
  
  public boolean isDynamicallyReduceHandlers()
  {
    return(dynamicallyReduceHandlers);
  }
  
  public void setDynamicallyReduceHandlers(boolean dynamicallyReduceHandlers)
  {
    this.dynamicallyReduceHandlers = dynamicallyReduceHandlers;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    // as yet no properties to validate
  }
}
