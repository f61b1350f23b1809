package com.velledex.common.config;

import java.io.FileNotFoundException;

public interface MoboConfigParser
{
  MoboConfig loadMoboConfig(String path) throws FileNotFoundException;
}
