/*
 * Keeps the single process-wide MoboConfig. The first get calls create, which chooses the user-dir
 * or bin-dir copy of the base and partner YAML files. create merges them when a partner file
 * exists and the merged file is older than either, writes the merged file, then loads and
 * validates it. The cached config and callbacks change only under OBJ_LOCK. reload rebuilds the
 * config, restores the previous one on failure, and notifies callbacks after releasing the lock.
 * applyYaml writes new partner YAML, reloads, and rolls back to a backup if loading fails.
 * setConfigParserFactory must run before any get.
 */
package com.velledex.common.config;

import com.velledex.util.core.FileUtil;
import com.velledex.settings.Callback;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoboConfigInstance
{
  private static final Logger LOGGER = Logger.getLogger("MoboConfig");
  private static final Object OBJ_LOCK = new Object();
  /**
   * Callbacks are added through get(..., callback) and removed by unregister or reset. As a set, a
   * callback registered twice is notified once per reload.
   */
  private static Set<Callback<MoboConfig>> callbacks = new HashSet<Callback<MoboConfig>>();

  /**
   * volatile because it may be read without holding OBJ_LOCK.
   */
  protected volatile static MoboConfig config = null;

  /**
   * Not guarded by OBJ_LOCK and kept across reset, so it must be set before the first get.
   */
  private static MoboConfigParserFactory configParserFactory;
  public static void setConfigParserFactory(MoboConfigParserFactory configParserFactory)
  {
    MoboConfigInstance.configParserFactory = configParserFactory;
  }
  private static MoboConfigParserFactory getConfigParserFactory()
  {
    if (configParserFactory == null)
    {
      throw new IllegalStateException("MoboConfigInstance must be provided a MoboConfigParserFactory via setConfigParserFactory() before calling get()");
    }
    return configParserFactory;
  }

  /**
   * Clears the cached config, its path and all callbacks. The next get rebuilds from disk with the
   * same parser factory.
   */
  public static void reset()
  {
    synchronized (OBJ_LOCK)
    {
      filePath = null;
      config = null;
      callbacks.clear();
    }
  }

  public static MoboConfig get(String filename, String partnerConfigYamlFileName, Callback<MoboConfig> callback) throws IllegalStateException
  {
    synchronized (OBJ_LOCK)
    {
      // Builds only when nothing is cached. The file names therefore matter only on the first call
      // after reset or during reload; later calls return the cached config whatever is passed.
      createMoboConfig(filename, partnerConfigYamlFileName);
      if (callback != null)
      {
        callbacks.add(callback);
      }
      return config;
    }
  }

  private static void createMoboConfig(String filename, String partnerConfigYamlFileName)
  {
    if (config == null)
    {
      // A null partner name falls back to getName().
      final String yamlName = partnerConfigYamlFileName == null ? getName() : partnerConfigYamlFileName;
      config = create(filename, yamlName);
    }
  }

  public static void unregister(Callback<MoboConfig> callback)
  {
    synchronized (OBJ_LOCK)
    {
      callbacks.remove(callback);
    }
  }

  public static MoboConfig get() throws IllegalStateException
  {
    return get("mobo_config_base.yml", null, null);
  }

  public static MoboConfig get(Callback<MoboConfig> callback) throws IllegalStateException
  {
    return get("mobo_config_base.yml", null, callback);
  }

  public static MoboConfig reload() throws RuntimeException
  {
    // A local snapshot that shadows the static set. Callbacks run after the lock is released, and
    // registrations made meanwhile do not join this round.
    List<Callback<MoboConfig>> callbacks = new ArrayList<Callback<MoboConfig>>();
    MoboConfig fallbackConfig;
    MoboConfig loadedConfig;

    synchronized (OBJ_LOCK)
    {
      fallbackConfig = config;
      // Clearing config forces get to rebuild through create. On failure the previous config is
      // put back and the exception rethrown, and no callback runs.
      config = null;
      try
      {
        loadedConfig = get();
      }
      catch (RuntimeException e)
      {
        LOGGER.severe("Error reloading config, restoring: " + e.getMessage());
        config = fallbackConfig;
        throw e;
      }
      callbacks.addAll(MoboConfigInstance.callbacks);
    }

    for (Callback<MoboConfig> callback : callbacks)
    {
      callback.callback(loadedConfig);
    }

    return (loadedConfig);
  }

  protected MoboConfigInstance()
  {
  }

  private static File getConfigFile(final String filename) throws IllegalStateException
  {
    // The user-dir copy is used only if it is at least as new as the bin-dir copy. With user at
    // time 100 and bin at 200, the bin copy is chosen. If no user copy exists, the bin path is
    // returned even when that file is missing too.
    File configFile = new File(AppDirectories.USER_DIR + filename);

    if (configFile.exists())
    {
      File defaultConfigFile = new File(AppDirectories.BIN_DIR + filename);
      if (configFile.lastModified() < defaultConfigFile.lastModified())
      {
        LOGGER.info("getConfigFilePath(" + filename + ") Config file in user dir is out of date, ignoring it: " + configFile.getAbsolutePath());
        configFile = defaultConfigFile;
      }
      else
      {
        LOGGER.info("getConfigFilePath(" + filename + ") Config file in user dir is most recent, using it: " + configFile.getAbsolutePath());
      }
    }
    else
    {
      configFile = new File(AppDirectories.BIN_DIR + filename);
    }

    LOGGER.info("getConfigFile(" + filename + ") Config file path=" + configFile.getAbsolutePath());
    return configFile;
  }
  
  public static MoboConfig create(String defaultConfigYaml, String partnerConfigYaml) throws IllegalStateException
  {
    // A new parser is created on every call.
    MoboConfigParser parser = getConfigParserFactory().create();
    final File defaultConfigFile = getConfigFile(defaultConfigYaml);
    File partnerConfigFile = getConfigFile(partnerConfigYaml);
    final boolean isPartnerFileAvailable = partnerConfigFile.exists();

    final String mergedYmlFileName = "mobo_config_merged.yml";
    // The merged file is looked for in the bin dir first and then in the user dir.
    File mergedConfigFile = new File(AppDirectories.BIN_DIR + File.separator + mergedYmlFileName);
    if (!mergedConfigFile.exists())
    {
      mergedConfigFile = new File(AppDirectories.USER_DIR + File.separator + mergedYmlFileName);
    }
    // lastModified is 0 for a missing file, so a missing merged file always counts as older than
    // an existing base. A merged file at time 500 with a partner at 600 triggers a rebuild.
    boolean isFileReplaced = mergedConfigFile.lastModified() < defaultConfigFile.lastModified();
    boolean isPartnerFileReplaced = isPartnerFileAvailable && mergedConfigFile.lastModified() < partnerConfigFile.lastModified();

    if (!mergedConfigFile.exists() || isFileReplaced || isPartnerFileReplaced)
    {
      LOGGER.warning("create() Missing merged YML file=" + !mergedConfigFile.exists() + ", or has a new base YML=" + isFileReplaced + ", or has a new partner YML=" + isPartnerFileReplaced);

      File yamlConfigFile = null;
      if (!isPartnerFileAvailable)
      {
        LOGGER.log(Level.INFO, "create() Using base YML, no merge needed, because no partner YML found at: " + partnerConfigFile.getAbsolutePath());
        // Without a partner file, the base file itself is copied as the merged file.
        yamlConfigFile = new File(defaultConfigFile.getAbsolutePath());
      }
      else
      {
        LOGGER.log(Level.INFO, "create() Merging over base YML because partner YML found at: " + partnerConfigFile.getAbsolutePath());
        try
        {
          // Both paths are passed to the merger, base first, and the output goes to a temporary
          // file.
          yamlConfigFile = getConfigParserFactory().getYmlMerger().mergeToFile("mobo_config_merged_temp.yml",
              new String[] {defaultConfigFile.getAbsolutePath(), partnerConfigFile.getAbsolutePath()});
          try
          {
            // The temporary merge is parsed and validated before anything is copied. A bad partner
            // file therefore fails here and leaves the existing merged file untouched.
            MoboConfig tempConfig = parser.loadMoboConfig(yamlConfigFile.getAbsolutePath());
            LOGGER.info("create() Successful Yml merge to temp file: " + yamlConfigFile.getAbsolutePath());
            tempConfig.validate(); // just to verify properties are right
          }
          catch (FileNotFoundException fileError)
          {
            throw new IllegalStateException("create() Temporary merge YML file not found at " + yamlConfigFile.getAbsolutePath());
          }
          catch (Throwable err)
          {
            // Any other failure, including a validation exception, is wrapped as
            // IllegalStateException.
            throw new IllegalStateException("create() Configuration file merge error: File=" + yamlConfigFile.getAbsolutePath(), err);
          }
        }
        catch (IOException ioe)
        {
          throw new IllegalStateException("create() Could not merge YMLs. Base: " + defaultConfigFile.getAbsolutePath() + ", Client: " + partnerConfigFile.getAbsolutePath());
        }
      }

      // The bin dir is tried first. A general IOException retries the write in the user dir.
      // FileNotFoundException, a subclass caught first, fails at once without a retry.
      mergedConfigFile = new File(AppDirectories.BIN_DIR + File.separator + mergedYmlFileName);
      try
      {
        FileUtil.copy(yamlConfigFile, mergedConfigFile);
      }
      catch (FileNotFoundException fileError)
      {
        String err = "Error writing merged YML file: path=" + mergedConfigFile.getAbsolutePath() + ", err=" + fileError.getMessage();
        LOGGER.severe(err);
        throw new IllegalStateException(err, fileError);
      }
      catch (IOException ioe)
      {
        try
        {
          mergedConfigFile = new File(AppDirectories.USER_DIR + File.separator + mergedYmlFileName);
          LOGGER.warning("Unable to write merged yaml file, retrying to " + mergedConfigFile.getAbsolutePath() + ", cause=" + ioe.getMessage());
          FileUtil.copy(yamlConfigFile, mergedConfigFile);
        }
        catch (FileNotFoundException fileError)
        {
          String err = "Error writing merged YML file: path=" + mergedConfigFile.getAbsolutePath() + ", err=" + fileError.getMessage();
          LOGGER.severe(err);
          throw new IllegalStateException(err, fileError);
        }
        catch (IOException ioe2)
        {
          String err = "Error writing merged yml file, restoring it: path=" + mergedConfigFile.getAbsolutePath() + ", err=" + ioe2.getMessage();
          LOGGER.log(Level.SEVERE, err, ioe2);
          throw new IllegalStateException(err, ioe2);
        }
      }

      if (isPartnerFileAvailable)
      {
        // The temp merge file is deleted only after a merge. Without a partner file,
        // yamlConfigFile is the base file itself and has to stay.
        FileUtil.delete(yamlConfigFile);
      }
    }
    else
    {
      LOGGER.warning("create() Already merged YML file found and no new base and/or partner YML found");
    }
    
    // Records which merged file is loaded. It is set before the load below, so it holds even if
    // that load fails.
    filePath = mergedConfigFile.getAbsolutePath();
    LOGGER.warning("Merged config file path={}"+filePath);
    
    MoboConfig config;
    try
    {
      // The merged file is parsed again even when an existing one is reused.
      config = parser.loadMoboConfig(mergedConfigFile.getAbsolutePath());
      LOGGER.warning("Loaded configuration: "+mergedConfigFile.getAbsolutePath());
      config.validate();
      return config;
    }
    catch (FileNotFoundException fileError)
    {
      throw new IllegalStateException("Merged config file not found at " + mergedConfigFile.getAbsolutePath() + " or " + AppDirectories.USER_DIR + File.separator
          + "mobo_config_merged.yml");
    }
    catch (Throwable err)
    {
      throw new IllegalStateException("Merged configuration file error: File=" + mergedConfigFile.getAbsolutePath(), err);
    }
  }
  
  private static String filePath = null;

  public static String getFilePath()
  {
    return filePath;
  }
  
  /**
   * Apply the partner supplied data as a yaml file update.
   */
  public static boolean applyYaml(byte[] newYamlData) throws IOException
  {
    // newYamlData must be non-null, since its length is read first.
    LOGGER.info("Applying new partner YML data, bytes="+newYamlData.length);
    File oldYamlData = null;
    try
    {
      // The backup is taken first; if it fails, nothing has been written yet.
      oldYamlData = backupYamlFile();
    }
    catch (IOException e1)
    {
      String err = "Unable to backup partner YML file: "+e1.getMessage();
      LOGGER.log(Level.WARNING, err, e1);
      throw new IOException(err, e1);
    }
    
    // The write goes to the bin dir, with a retry in the user dir on a general IOException,
    // mirroring the merged-file write in create.
    File newYamlFile = new File(AppDirectories.BIN_DIR + getName());
    try
    {
      FileUtil.write(newYamlFile, newYamlData);
    }
    catch (FileNotFoundException fileError)
    {
      String err = "Error overwriting partner YML file: path=" + newYamlFile.getAbsolutePath() + ", err=" + fileError.getMessage();
      LOGGER.log(Level.SEVERE, err);
      deleteBackup(oldYamlData);
      throw new IOException(err, fileError);
    }
    catch (IOException e)
    {
      try
      {
        newYamlFile = new File(AppDirectories.USER_DIR+getName());
        LOGGER.warning("Unable to overwrite partner yaml file, retrying to" + newYamlFile+" cause="+e.getMessage());
        FileUtil.write(newYamlFile, newYamlData);
      }
      catch (FileNotFoundException fileError)
      {
        String err = "Error overwriting partner YML file: path=" + newYamlFile.getAbsolutePath() + ", err=" + fileError.getMessage();
        LOGGER.log(Level.SEVERE, err);
        deleteBackup(oldYamlData);
        throw new IOException(err, fileError);
      }
      catch (IOException ioe)
      {
        String err = "Error overwriting partner yml file, restoring it: path=" + newYamlFile.getAbsolutePath() + ", err=" + ioe.getMessage();
        LOGGER.log(Level.SEVERE, err, ioe);
        restoreYamlFile(oldYamlData);
        deleteBackup(oldYamlData);
        throw new IOException(err, ioe);
      }
    }
    
    try
    {
      // reload goes through create, whose timestamp checks pick up the new partner file. On
      // failure the backup is restored and deleted, and reload runs again to load the restored
      // files before the IOException is thrown.
      reload();
      LOGGER.info("Successfully loaded new partner YML configuration");
      deleteBackup(oldYamlData);
      return true;
    }
    catch (RuntimeException e)
    {
      String err = "Error loading new partner YML: "+e.getMessage();
      LOGGER.log(Level.WARNING, err, e);
      restoreYamlFile(oldYamlData);
      deleteBackup(oldYamlData);
      reload();
      throw new IOException(err, e);
    }
  }
  
  /**
   * Restores into the bin dir, and into the user dir when a copy exists there. A null backup
   * means no partner file existed, so both copies are removed. A failed copy is logged, not thrown.
   */
  public static void restoreYamlFile(File tempOldYamlFile)
  {
    File newYamlFile = new File(AppDirectories.BIN_DIR + getName());
    File userYamlFile = new File(AppDirectories.USER_DIR + getName());
    if (tempOldYamlFile == null)
    {
      newYamlFile.delete();
      userYamlFile.delete();
      return;
    }
    try
    {
      FileUtil.copy(tempOldYamlFile, newYamlFile);
    }
    catch (IOException e1)
    {
      LOGGER.log(Level.SEVERE, "Unable to restore yaml file: from=" + tempOldYamlFile.getAbsolutePath()+", to=" + newYamlFile.getAbsolutePath(), e1);
    }
    if (userYamlFile.exists())
    {
      try
      {
        FileUtil.copy(tempOldYamlFile, userYamlFile);
      }
      catch (IOException e2)
      {
        LOGGER.log(Level.SEVERE, "Unable to restore yaml file: from=" + tempOldYamlFile.getAbsolutePath()+", to=" + userYamlFile.getAbsolutePath(), e2);
      }
    }
  }
  
  public static File backupYamlFile() throws IOException
  {
    // The backup gets a unique temp name in the user dir, and this method leaves the backup in
    // place. With no partner file in use there is nothing to back up and null is returned.
    File currentYamlFile = getConfigFile(getName());
    if (!currentYamlFile.exists())
    {
      return null;
    }
    // The backup gets a unique "mobo_config*.yml" name. getConfigFile picks the newer of the user
    // and bin copies, so the copy actually in use is the one backed up.
    File oldYamlFile = File.createTempFile("mobo_config", ".yml", new File(AppDirectories.USER_DIR.toString()));
    FileUtil.copy(currentYamlFile, oldYamlFile);
    return oldYamlFile;
  }

  private static void deleteBackup(File backupFile)
  {
    // A null backup means there was no partner file to back up. The result of delete is ignored.
    if (backupFile != null)
    {
      backupFile.delete();
    }
  }

  /**
   * This fixed partner file name is shared by create's default, applyYaml, backupYamlFile and
   * restoreYamlFile.
   */
  public static String getName()
  {
    return "mobo_config.yml";
  }
}
