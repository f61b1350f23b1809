package com.velledex.common.config;

import java.io.Serializable;

/**
 * A section of the config that checks its own values after loading.
 */
public interface MoboConfigBase extends Serializable
{
  void validate() throws IllegalArgumentException;
}
