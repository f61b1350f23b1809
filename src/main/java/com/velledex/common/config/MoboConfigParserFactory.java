package com.velledex.common.config;

public interface MoboConfigParserFactory
{
  MoboConfigParser create();

  YmlMerger getYmlMerger();
}
