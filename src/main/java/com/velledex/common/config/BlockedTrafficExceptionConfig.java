package com.velledex.common.config;

/**
 * Counts a failed connection as blocked when the exception is of the named class (simple or full
 * name) and, if connectionTimeoutOnly, the connection timed out.
 */
public class BlockedTrafficExceptionConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  private String exceptionClass;
  private boolean connectionTimeoutOnly = false;

  public boolean isBlocked(boolean isConnectionTimeout, Exception e)
  {
    if (connectionTimeoutOnly && !isConnectionTimeout)
    {
      return false;
    }
    return e.getClass().getName().equals(exceptionClass) || e.getClass().getSimpleName().equals(exceptionClass);
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    if (exceptionClass == null || exceptionClass.isEmpty())
    {
      throw new IllegalArgumentException("Blocked traffic exception config without exceptionClass");
    }
  }
}
