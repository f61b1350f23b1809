package com.velledex.common.config;

import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Merges yml files in order: a later file's values replace the earlier ones, and its mappings are
 * merged into the earlier mappings key by key.
 */
public class YmlMerger
{
  /**
   * Writes the merge of the files to fileName in the user dir. A file that is not valid YAML, or
   * whose top level is not a mapping, fails with an IOException.
   */
  public File mergeToFile(String fileName, String[] paths) throws IOException
  {
    Map<String, Object> merged = new LinkedHashMap<String, Object>();
    for (String path : paths)
    {
      merge(merged, load(path));
    }
    File out = new File(AppDirectories.USER_DIR + fileName);
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))
    {
      new Yaml(options).dump(merged, writer);
    }
    return out;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> load(String path) throws IOException
  {
    try (InputStream in = new FileInputStream(path))
    {
      Object doc = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
      if (doc == null)
      {
        return new LinkedHashMap<String, Object>();
      }
      if (!(doc instanceof Map))
      {
        throw new IOException("Top level of " + path + " is not a mapping");
      }
      return (Map<String, Object>) doc;
    }
    catch (YAMLException e)
    {
      throw new IOException("Invalid YAML in " + path + ": " + e.getMessage(), e);
    }
  }

  @SuppressWarnings("unchecked")
  private static void merge(Map<String, Object> target, Map<String, Object> source)
  {
    for (Map.Entry<String, Object> entry : source.entrySet())
    {
      Object old = target.get(entry.getKey());
      if (old instanceof Map && entry.getValue() instanceof Map)
      {
        merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
      }
      else
      {
        target.put(entry.getKey(), entry.getValue());
      }
    }
  }
}
