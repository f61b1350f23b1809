package com.velledex.cacheengine;

import android.app.Application;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnDomainBlacklistDialogActivity;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.client.ClientContext;
import com.velledex.resources.R;

/**
 * The app's Application: it prepares the process for the engine (CacheUtilities.initApplication),
 * builds the component over the module, registers itself with {@link CacheEngineHolder} and runs
 * CacheUtilities.initializeComponent. Classes that Android creates reach the component through
 * {@code CacheEngineHolder.INSTANCE.get(context).getComponent()}.
 */
public class CacheEngineApplication extends Application
{
  private CacheEngineModule module;
  private CacheEngineComponent component;

  @Override
  public void onCreate()
  {
    super.onCreate();
    module = CacheUtilities.initApplication(this, true, null);
    ClientContext clientContext = new ClientContext(this, VpnSimpleCacheFrontActivity.class, VpnCacheService.class,
        VpnSetupWizardActivity.class, HelpActivity.class, R.drawable.ic_launcher,
        R.layout.simple_cachefront,
        R.drawable.ic_launcher);
    CacheUtilities.setDomainBlacklistDialogActivityClass(VpnDomainBlacklistDialogActivity.class);
    component = new CacheEngineComponentImpl(this, module, clientContext);
    CacheEngineHolder.INSTANCE.registerApplication(this);
    CacheUtilities.initializeComponent(this, component, clientContext);
  }

  public CacheEngineModule getModule()
  {
    return module;
  }

  public CacheEngineComponent getComponent()
  {
    return component;
  }
}
