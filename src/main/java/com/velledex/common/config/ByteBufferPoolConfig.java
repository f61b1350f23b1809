package com.velledex.common.config;

/**
 * Sizes and limits of the VPN's packet buffer pool. Buffers are at least minBufferSize (the MTU).
 */
public class ByteBufferPoolConfig implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private int bufferSize = 16384;
  private int pooledMax = 64;
  private int immediateMax = 256;
  private int allocationMax = 512;
  private long immediateMaxWaitTimeoutMS = 100;
  private long allocationMaxWaitTimeoutMS = 5000;

  public int getBufferSize()
  {
    return bufferSize;
  }

  public void setMinBufferSize(int minBufferSize)
  {
    this.bufferSize = Math.max(bufferSize, minBufferSize);
  }

  public int getPooledMax()
  {
    return pooledMax;
  }

  public int getImmediateMax()
  {
    return immediateMax;
  }

  public int getAllocationMax()
  {
    return allocationMax;
  }

  public long getImmediateMaxWaitTimeoutMS()
  {
    return immediateMaxWaitTimeoutMS;
  }

  public long getAllocationMaxWaitTimeoutMS()
  {
    return allocationMaxWaitTimeoutMS;
  }
}
