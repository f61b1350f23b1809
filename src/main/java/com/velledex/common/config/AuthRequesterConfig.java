package com.velledex.common.config;

/**
 * The authentication a DNS provider asks for; the config sets none yet.
 */
public class AuthRequesterConfig implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;
}
