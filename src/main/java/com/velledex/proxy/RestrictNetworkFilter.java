/*
 * Decides whether network traffic from an app id to a host may pass, using app and host allow and
 * deny lists read from the restrict-network part of the global config. The constructor and
 * applyGlobalConfig resolve app names to ids through the UidResolver and compile host regexes.
 * isAllowed checks these sets on each call, and setAppListed adds or removes a single app id at
 * run time. A null set means the list was not configured, which differs from an empty set.
 */
package com.velledex.proxy;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public class RestrictNetworkFilter
{
  private static final Logger log = LoggerProvider.INSTANCE.getLogger(RestrictNetworkFilter.class.getSimpleName());
  private final UidResolver uuidResolver;
  /**
   * Null when the config gives no list; containsAppId and matchesAnyHost treat a null set as
   * matching nothing.
   */
  private Set<Integer> appBlacklist;
  private Set<Integer> appWhitelist;
  private Set<Pattern> hostBlacklist;
  private Set<Pattern> hostWhitelist;
  private final String selfAppName;
  private final SettingsStore settings;

  /**
   * Names the resolver cannot map are logged and skipped, so the set may be smaller than the
   * input. With includeSelf the app's own id is added too; applyGlobalConfig asks for this only
   * for the whitelist, so turning restriction on keeps this app on its own whitelist when its name
   * resolves.
   */
  private Set<Integer> resolveAppIds(String[] appNames, String listName, boolean includeSelf)
  {
    log.warn("Updating {} apps: {}", listName, appNames);
    Set<Integer> appIds;
    if (appNames != null)
    {
        appIds = new HashSet<>();
        for (String appName : appNames)
        {
            try
            {
                appIds.add(this.uuidResolver.resolve(appName));
            }
            catch (AgentNotFoundException e)
            {
                log.error("Skipping unknown app: {}", appName);
            }
        }
        if (includeSelf) {
          try
          {
              appIds.add(this.uuidResolver.resolve(this.selfAppName));
          }
          catch (AgentNotFoundException e)
          {
              log.error("Unable to " + listName + " self: " + this.selfAppName);
          }
        }
      log.warn("Setting app {}: {}", listName, appIds.toString());
    }
    else
    {
      appIds = null;
    }
    return appIds;
  }

  /**
   * Each entry is compiled as a full regex; invalid ones are logged and dropped rather than
   * failing the whole list.
   */
  private Set<Pattern> compileHostPatterns(String[] hosts, String listName)
  {
    log.warn("Updating {} hosts: {}", listName, hosts);
    Set<Pattern> hostPatterns;
    if (hosts != null)
    {
        hostPatterns = new HashSet<>();
        for (String host : hosts)
        {
            try
            {
                hostPatterns.add(Pattern.compile(host));
            }
            catch (PatternSyntaxException e)
            {
                log.error("Skipping bad host pattern: {}, {}", host, e.getMessage());
            }
        }
      log.warn("Setting app {}: {}", listName, hostPatterns.toString());
    }
    else
    {
      hostPatterns = null;
    }
    return hostPatterns;
  }

  public final void applyGlobalConfig(GlobalConfig globalConfig)
  {
    this.appWhitelist = resolveAppIds(globalConfig.getRestrictNetworkConfig().getAppWhitelist(), "whitelist", true);
    this.hostWhitelist = compileHostPatterns(globalConfig.getRestrictNetworkConfig().getHostWhitelistRegex(), "whitelist");
    this.appBlacklist = resolveAppIds(globalConfig.getRestrictNetworkConfig().getAppBlacklist(), "blacklist", false);
    this.hostBlacklist = compileHostPatterns(globalConfig.getRestrictNetworkConfig().getHostBlacklistRegex(), "blacklist");
  }

  private static boolean containsAppId(int appId, Set<Integer> appIds)
  {
    boolean containsId;
    if (appIds == null) {
      containsId = false;
    } else {
      containsId = appIds.contains(appId);
    }
    return containsId;
  }

  private static boolean matchesAnyHost(String host, Set<Pattern> hostPatterns)
  {
      boolean matched;
      if ((hostPatterns != null) && (host != null))
    {
        matched = false;
        for (Pattern pattern : hostPatterns) {
        if (pattern.matcher(host).matches())
        {
          matched = true;
          break;
        }
      }
    }
    else
    {
      matched = false;
    }
    return matched;
  }

  /**
   * Example: with app whitelist {10} and host blacklist pattern ads\..*, app 10 reaching ads.net
   * is denied and app 10 reaching api.net is allowed. App 11 reaching api.net is denied unless a
   * host whitelist pattern matches it.
   */
  public final boolean isAllowed(int appId, String host)
  {
      // Filtering applies only when the setting is on and at least one whitelist exists; a
      // blacklist alone never blocks anything.
      boolean listed = settings.getBoolean(PreferenceKey.RESTRICT_NETWORK_ENABLED) &&
                      ((appWhitelist != null) || (hostWhitelist != null));
      if (!listed) {
        return true;
      }

      // Allowed only when whitelisted and not blacklisted.
      return ((containsAppId(appId, this.appWhitelist)) || (matchesAnyHost(host, this.hostWhitelist))) &&
              !((containsAppId(appId, this.appBlacklist)) || (matchesAnyHost(host, this.hostBlacklist)));
  }


  /**
   * applyGlobalConfig is called last because resolveAppIds needs the resolver and selfAppName
   * already assigned.
   */
  public RestrictNetworkFilter(MoboConfig mobocConfig, UidResolver uidResolver, String selfAppName, SettingsStore settings)
  {
      this.appWhitelist = null;
      this.appBlacklist = null;
      this.uuidResolver = uidResolver;
      this.selfAppName = selfAppName;
      this.settings = settings;
      applyGlobalConfig(mobocConfig.getGlobal());
  }

  /**
   * Does nothing while no app whitelist is configured. whitelisted is unboxed, so a null value
   * throws NullPointerException. When true, the id is added to each list whose configured names
   * include appName, and a blacklist match returns at once. When false, the id is removed from the
   * whitelist, and from the blacklist if one exists.
   */
  public final void setAppListed(MoboConfig serverConfig, String appName, Boolean whitelisted, int appId)
  {
      if (this.appWhitelist == null) {
          return;
      }
      if (whitelisted)
      {
          String[] whitelist = serverConfig.getGlobal().getRestrictNetworkConfig().getAppWhitelist();
          for (String app : whitelist) {
              if (app.equals(appName))
              {
                  log.warn("Adding app to whitelist: {}", appName);
                  this.appWhitelist.add(appId);
                  break;
              }
          }
          String[] blacklist;
          if (serverConfig.getGlobal().getRestrictNetworkConfig().getAppBlacklist() != null)
          {
              blacklist = serverConfig.getGlobal().getRestrictNetworkConfig().getAppBlacklist();
              for (String app : blacklist) {
                  if (app.equals(appName))
                  {
                      log.warn("Adding app to blacklist: {}", appName);
                      this.appBlacklist.add(appId);
                      return;
                  }
              }
          }
      }
      else
      {
          boolean removed = this.appWhitelist.remove(appId);
          if (removed) {
              log.warn("Removing app from whitelist: {}", appName);
          }
          if (this.appBlacklist != null)
          {
              removed = this.appBlacklist.remove(appId);
              if (removed) {
                  log.warn("Removing app from blacklist: {}", appName);
              }
          }
      }
  }
}
