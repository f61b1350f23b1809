package com.velledex.common.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;

/**
 * Parses the config with SnakeYAML. Values are set by field, as SnakeYAML does on Android, so the
 * yml keys are the beans' field names; an unknown key fails the load.
 */
public class MoboConfigParserFactoryImpl implements MoboConfigParserFactory
{
  private final YmlMerger ymlMerger = new YmlMerger();

  @Override
  public MoboConfigParser create()
  {
    return new MoboConfigParser()
    {
      @Override
      public MoboConfig loadMoboConfig(String path) throws FileNotFoundException
      {
        Yaml yaml = new Yaml(new Constructor(MoboConfig.class, new LoaderOptions()));
        yaml.setBeanAccess(BeanAccess.FIELD);
        try (InputStream in = new FileInputStream(path))
        {
          MoboConfig config = yaml.load(in);
          if (config == null)
          {
            throw new IllegalStateException("Empty config file: " + path);
          }
          return config;
        }
        catch (FileNotFoundException e)
        {
          throw e;
        }
        catch (IOException e)
        {
          throw new IllegalStateException("Cannot read config file: " + path, e);
        }
      }
    };
  }

  @Override
  public YmlMerger getYmlMerger()
  {
    return ymlMerger;
  }
}
