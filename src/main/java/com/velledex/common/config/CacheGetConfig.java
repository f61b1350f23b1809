package com.velledex.common.config;

/**
 * A cached GET request; unlike CachePostConfig it keys on the request as it is.
 */
public class CacheGetConfig extends CachedRequestConfig
{
  private static final long serialVersionUID = 1L;
}
