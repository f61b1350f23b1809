/*
 * Serves as the root configuration object, holding global, app, auth, localized-text and proxy
 * settings. Lookups scan the app or auth arrays in order and throw AgentNotFoundException when
 * nothing matches. validate walks each sub-config and substitutes a default ProxyConfig when none
 * is set. A static version string is shared by every instance.
 */
package com.velledex.common.config;

import com.velledex.util.text.StringUtils;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.TrialSurveyManager;

public class MoboConfig implements MoboConfigBase
{
  private static final long serialVersionUID = -1610030955580478174L;
  
  private GlobalConfig global;
  private AppConfig[] apps;
  /**
   * Cached result of getDefaultApp, filled on its first call.
   */
  private AppConfig defaultApp;
  private AuthConfig[] auths;
  private LocalizedTextConfig localizedText = new LocalizedTextConfig();
  private ProxyConfig proxy;
  
  private static final String DEFAULT_APPNAME = AppConfig.AppConfigName.GENERIC.getName();

  public GlobalConfig getGlobal()
  {
    return this.global;
  }

  public void setGlobal(GlobalConfig global)
  {
    this.global = global;
  }

  public AppConfig[] getApps()
  {
    return this.apps;
  }

  public void setApps(AppConfig[] apps)
  {
    this.apps = apps;
  }

  public synchronized AppConfig getDefaultApp()
  {
    // The app named DEFAULT_APPNAME is preferred, then the first entry of apps. This expects a
    // non-empty apps array, which validate enforces. The method is synchronized, so concurrent
    // first calls cache the same value.
    if (this.defaultApp == null)
    {
      try
      {
        this.defaultApp = getApp(DEFAULT_APPNAME);
      }
      catch (AgentNotFoundException e)
      {
        this.defaultApp = this.apps[0];
      }
    }
    return this.defaultApp;
  }
  
  public AppConfig getApp(String appType) throws AgentNotFoundException
  {
    for (AppConfig appConfig : getApps())
    {
      // "*" matches the first app in the array. Name matching ignores case.
      if ("*".equals(appType) || StringUtils.equalsIgnoreCase(appType, appConfig.getName()))
      {
        return (appConfig);
      }
    }
    throw new AgentNotFoundException("App config not found: "+appType);
  }
  
  public boolean existsAppType(String appType)
  {
    for (AppConfig appConfig : getApps())
    {
      if ("*".equals(appType) || StringUtils.equalsIgnoreCase(appType, appConfig.getName()))
      {
        return true;
      }
    }
    return false;
  }

  public AuthConfig[] getAuths()
  {
    return this.auths;
  }

  public void setAuths(AuthConfig[] auths)
  {
    this.auths = auths;
  }
  
  public AuthConfig getAuthByName(String name) throws AgentNotFoundException
  {
    // A null auths array is scanned as empty, so the lookup ends in AgentNotFoundException. Name
    // matching ignores case.
    for (AuthConfig authConfig : auths != null ? auths : new AuthConfig[0])
    {
      if (authConfig.getName().equalsIgnoreCase(name))
      {
        return authConfig;
      }
    }
    throw new AgentNotFoundException("No auth config matches name: "+name);
  }
  
  public AuthConfig getAuthByUrl(String url) throws AgentNotFoundException
  {
    for (AuthConfig authConfig : auths != null ? auths : new AuthConfig[0])
    {
      // The first auth whose form login accepts the URL wins, so array order decides any overlap.
      if (authConfig.getFormAuth().isLoginUrl(url))
      {
        return authConfig;
      }
    }
    throw new AgentNotFoundException("No auth config matches URL: "+url);
  }

  public LocalizedTextConfig getLocalizedText()
  {
    return this.localizedText;
  }

  public void setLocalizedText(LocalizedTextConfig localizedText)
  {
    this.localizedText = localizedText;
  }

  @Override
  public void validate()
  {
    // global must be set here, apps must be non-empty, and auths is optional.
    this.global.validate();

    if (this.apps == null || this.apps.length == 0)
    {
      throw new IllegalArgumentException("No apps configured");
    }
    for (AppConfig app : this.apps)
    {
      app.validate();
    }
    
    if (this.auths != null)
    {
      for (AuthConfig auth : this.auths)
      {
        auth.validate();
      }
    }
    
    // A missing proxy section becomes a default ProxyConfig, so validate and later getProxy calls
    // always see an object.
    if (this.proxy == null)
    {
      this.proxy = new ProxyConfig();
    }
    this.proxy.validate();
    
    this.localizedText.validate();
  }

  public ProxyConfig getProxy()
  {
    if (this.proxy == null)
    {
      this.proxy = new ProxyConfig();
    }
    return proxy;
  }

  public void setProxy(ProxyConfig proxy)
  {
    this.proxy = proxy;
  }

  private static String currentVersion = "0.0.0.0";

  public static String getCurrentVersion()
  {
    return currentVersion;
  }

  public static void setCurrentVersion(String currentVersion)
  {
    MoboConfig.currentVersion = currentVersion;
  }
  
  /**
   * Only references these classes; no code here reads the array.
   */
  @SuppressWarnings("unused")
  private static final Class<?>[] unused = new Class[] {
    CacheConfig.class,
    CacheGetConfig.class,
    AppConfigId.class,
    ProxyConfig.class,
    SimRestrictionConfig.class,
    MoboAccountInfo.class,
    AccountInfoConfig.class,
    TrialSurveyManager.class,
    BandwidthManagementConfig.class,
    DnsConfig.class,
    DnsProtocolConfig.class,
    DnsConfig.DnsMethods.class,
  };
}
