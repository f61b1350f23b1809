/*
 * Runs a feature screen built around one large on/off button, with the screen's title, layout,
 * settings screen and reaction to toggling supplied by subclasses. onCreate injects the
 * dependencies, inflates the subclass layout and sets up the toolbar according to how many
 * features are displayed. It then binds the icon, text and description views and wires the button.
 * Turning the button on takes effect at once, while turning it off goes through showOffAlert,
 * whose dialog can confirm through buttonOffListener. onResume and onPause register and unregister
 * the event listener and the preference listener as a pair, so both are active only while the
 * screen is in the foreground.
 */
package com.velledex.cacheengine.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.EventListenerAdapter;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.ui.BrandingStyler;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.EventBus;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.json.JsonParser;
import com.velledex.resources.R;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * A base activity that has one large central on/off button.
 */
public abstract class SimpleBaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * One logger named after this class's simple name is shared by every subclass.
   */
  protected static Logger LOGGER = LoggerProvider.INSTANCE.getLogger(SimpleBaseActivity.class
          .getSimpleName());

  @Inject
  protected PlatformRestrictions platformRestrictions;
  protected ImageView firstIcon;
  protected TextView firstIconTextLarge;
  protected TextView firstIconTextSmall;
  protected TextView description;
  /**
   * Mirrors what the button currently shows. Only setOnOffButtonOn and setOnOffButtonOff change
   * it, so the click handler and onButtonStateChanged always read the state after the change.
   */
  public boolean buttonOn = false;
  @Inject
  protected SettingsStore moboSharedPrefs;
  @Inject
  protected EventBus eventBus;
  protected Button onOffButton;
  /**
   * Created once in onCreate, registered with the event bus in onResume and unregistered in
   * onPause.
   */
  protected EventListenerAdapter listenerAdapter;
  @Inject
  protected DataUsageDataSourceFactory dataUsageDataSourceFactory;
  @Inject
  protected ObjectStoreManager objectStoreManager;
  @Inject
  protected CacheUsageTracker cacheUsage;
  @Inject
  protected ServiceManagerState serviceManagerState;
  @Inject
  protected JsonParser jsonParser;
  @Inject
  protected FeatureManager featureManager;
  @Inject
  protected ClientContext clientContext;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(this.getApplicationContext()).getComponent()).inject(this);
    listenerAdapter = new EventListenerAdapter(this);

    // The layout has to be set before any findViewById call. The subclass layout must contain the
    // toolbar, logo, app bar and button views, because they are dereferenced without null checks.
    setContentView(this.getContentView());

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    final ImageView topbar_image = (ImageView) toolbar.findViewById(R.id.logo_image);
    GlobalConfig config = MoboConfigInstance.get().getGlobal();

    // With more than one feature displayed (for example 2), the subclass title and a back arrow
    // are shown and the logo is hidden. With 1 or 0, the client logo is shown with no title and no
    // navigation icon.
    if (config.getFeatureUI().getNumberFeaturesDisplayed() > 1) {
      topbar_image.setVisibility(View.GONE);
      toolbar.setTitle(getBaseTitle());
      toolbar.setNavigationIcon(R.drawable.ic_action_previous);
    } else {
      toolbar.setNavigationIcon(null);
      toolbar.setTitle("");
      topbar_image.setVisibility(View.VISIBLE);
      topbar_image.setImageResource(clientContext.getLogoResId());
    }

    BrandingStyler.styleAppBar((AppBarLayout) findViewById(R.id.appbar_layout));
    setSupportActionBar(toolbar);

    // The back arrow goes through onBackPressed, so it follows the same finish-or-default rule as
    // the hardware back key.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    firstIcon = (ImageView) findViewById(R.id.simple_parent_activity_icon);
    firstIconTextLarge = (TextView) findViewById(R.id.simple_parent_activity_textview_big);
    firstIconTextSmall = (TextView) findViewById(R.id.simple_parent_activity_textview_small);
    description = (TextView) findViewById(R.id.description);

    // Whether the description is shown, and its text, come from the subclass's feature config.
    if (getFeatureUIConfig().isHideDescOnFeaturePage())
      description.setVisibility(View.GONE);
    else {
      description.setVisibility(View.VISIBLE);
      description.setText(getFeatureUIConfig().getDescription());
    }

    onOffButton = (Button) findViewById(R.id.simple_parent_activity_button);
    // setElevation only exists from API 21, so older devices skip it. The value is in pixels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      onOffButton.setElevation(3);

    onOffButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Turning off is delegated to showOffAlert, and with the default empty showOffAlert a tap
        // on an "on" button leaves it on. Turning on updates the button first, so
        // onButtonStateChanged receives true.
        if (buttonOn) {
          showOffAlert();
        } else {
          setOnOffButtonOn();
          onButtonStateChanged(buttonOn);
        }
      }
    });

  }

  /**
   * Intended for the turn-off confirmation dialog: only the positive button turns the button off
   * and notifies the subclass with false, and any other button does nothing.
   */
  protected DialogInterface.OnClickListener buttonOffListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          setOnOffButtonOff();
          onButtonStateChanged(buttonOn);
          break;
      }
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    eventBus.register(listenerAdapter);
    featurePreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    eventBus.unregister(listenerAdapter);
    featurePreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  /**
   * The file that the screens' preference fragments write to, so their changes reach
   * onSharedPreferenceChanged.
   */
  private SharedPreferences featurePreferences() {
    // Uses the named preferences file when the constant is non-null, otherwise the default shared
    // preferences. Registration and unregistration both go through here, so they act on the same
    // preferences object.
    return CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null
        ? getSharedPreferences(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, MODE_PRIVATE)
        : PreferenceManager.getDefaultSharedPreferences(this);
  }

  /**
   * Shown in the toolbar only when more than one feature is displayed.
   */
  protected abstract String getBaseTitle();

  /**
   * Supplies the description, its visibility and the enabled and disabled button texts.
   */
  protected abstract FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig();

  /**
   * Called after buttonOn has been updated, with its new value.
   */
  protected abstract void onButtonStateChanged(boolean buttonOn);

  /**
   * Layout resource id that onCreate passes to setContentView.
   */
  protected abstract int getContentView();

  /**
   * Applies the "on" background, the branding style and the enabled text, then sets the flag.
   */
  public void setOnOffButtonOn() {
    onOffButton.setBackgroundResource(R.drawable.simple_button_on);
    BrandingStyler.styleButton(onOffButton, true);
    onOffButton.setText(getFeatureUIConfig().getEnabledButtonText());
    buttonOn = true;
  }

  /**
   * Mirror of setOnOffButtonOn using the "off" background, the disabled text and a false flag.
   */
  protected void setOnOffButtonOff() {
    onOffButton.setBackgroundResource(R.drawable.simple_button_off);
    BrandingStyler.styleButton(onOffButton, false);
    onOffButton.setText(getFeatureUIConfig().getDisabledButtonText());
    buttonOn = false;
  }

  @Override
  public void onBackPressed() {
    GlobalConfig config = MoboConfigInstance.get().getGlobal();
    // With several features displayed this screen simply finishes; otherwise the default AppCompat
    // back handling applies.
    if (config.getFeatureUI().getNumberFeaturesDisplayed() > 1)
      finish();
    else
      super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    GlobalConfig config = MoboConfigInstance.get().getGlobal();

    // Returning false shows no options menu when more than one feature is displayed.
    if (config.getFeatureUI().getNumberFeaturesDisplayed() > 1)
      return false;

    MenuConfig menuConfig = config.getMenuConfig();

    // The PR-only menu wins over everything else. The help-only menu is used only when help-only
    // is configured and the debug menu is disabled. The full menu is used in all other cases, for
    // example help-only configured with debug enabled.
    int menuID = R.menu.activity_cachefront;
    if (config.getMenuConfig().isSendPROnly())
      menuID = R.menu.pr_only;
    else if ((menuConfig.isHelpOnly() && !moboSharedPrefs.isDebugMenuEnabled()))
      menuID = R.menu.help_only;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(menuID, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Settings is delegated to the subclass, and the report-problem screen class comes from
    // clientContext. The method returns true for every item, including ids not matched here.
    if (id == R.id.action_settings) {
      startSettingsActivity();
    } else if (id == R.id.action_help) {
      startActivity(new Intent(this, HelpActivity.class));
    } else if (id == R.id.action_debug) {
      startActivity(new Intent(this, DebugActivity.class));
    } else if (id == R.id.action_connection_monitor) {
      startActivity(new Intent(this, ConnectionMonitorActivity.class));
    } else if (item.getItemId() == R.id.action_report_problem) {
      startActivity(new Intent(this, clientContext.getReportProblemActivityClass()));
    } else if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }

    return true;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  }

  /**
   * Invoked when the settings menu item is chosen.
   */
  protected abstract void startSettingsActivity();

  /**
   * Default does nothing, so subclasses that allow turning off must override it, typically showing
   * a dialog that uses buttonOffListener.
   */
  protected void showOffAlert() {
    //please override
  }
}
