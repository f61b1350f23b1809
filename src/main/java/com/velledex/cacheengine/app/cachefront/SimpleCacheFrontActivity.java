/*
 * Base screen for controlling the cache service. On creation it takes its dependencies from the
 * application's CacheEngineComponent, builds a CacheFrontView and a HomeFragment presenter, tells
 * the presenter which feature cards to show, and either wires each feature button to a presenter
 * toggle or makes it inert. Later events, such as preference changes, menu clicks, state changes
 * and commands, are passed straight to the presenter. Each resume initializes the presenter again,
 * registers the receiver that onPause removes, and runs the battery saver, connection and safe DNS
 * checks. Subclasses supply the feature screen classes; those screens are started for result, and
 * request code 111 finishes this screen when they return.
 */
package com.velledex.cacheengine.app.cachefront;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheLifecycleHelper;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.ui.BrandingStyler;
import com.velledex.cacheengine.widget.CacheFrontButton;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.client.ClientContext;
import com.velledex.common.billing.BillingUtils;
import com.velledex.connector.ConfigProvider;
import com.velledex.connector.StaticConfigProvider;
import com.velledex.cache.PrHelper;
import com.velledex.cache.TelephonyManager2;
import com.velledex.resources.R;
import com.velledex.settings.Callback;
import com.velledex.settings.DataListener;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.util.NetworkUtils;
import com.velledex.util.OverlayNotifier;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Simple Activity for Service Control
 */

public abstract class SimpleCacheFrontActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        CommandListener {
    protected static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(SimpleCacheFrontActivity.class.getSimpleName());
    /**
     * Built in onCreate from this activity, registered in onResume and removed in onPause, so it
     * is registered only between a resume and the next pause.
     */
    private CacheStateReceiver receiver = null;
    @Inject
    protected SettingsStore moboSharedPrefs;
    @Inject
    protected ServiceManagerState serviceManagerState;
    @Inject
    protected PlatformRestrictions platformRestrictions;
    @Inject
    protected ClientContext clientContext;
    @Inject
    protected FeatureManager featureManager;
    @Inject
    protected PrHelper prHelper;
    @Inject
    protected TelephonyManager2 telephonyManager;
    @Inject
    protected DataListener gpsLocation;
    @Inject
    protected TrialSurveyManager trialUtils;

    protected CacheFrontView ui;
    protected HomeFragment presenter;
    /**
     * Supplies the configuration handed to NetworkUtils.testConnection in checkDataAccess.
     */
    protected final ConfigProvider channelFactoryProvider = new StaticConfigProvider();
    /**
     * True while a connection test started by checkDataAccess is pending; the test's callback
     * clears it in a finally block, so quick repeated resumes do not start overlapping tests.
     */
    AtomicBoolean networkTesting = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come before setContentView because the layout id comes from the
        // injected clientContext.
        CacheEngineComponent cacheComponent = (CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent();
        cacheComponent.inject(this);
        setContentView(clientContext.getLayoutId());
        receiver = new CacheStateReceiver(this);

        // Initialize UI
        ui = new CacheFrontView(this, moboSharedPrefs, trialUtils);
        // The view first fills itself from its own feature configuration; the presenter below then
        // updates the cards from the global config.
        ui.populateFeatures(ui.featureUiConfig.getDisplayOrderList(), ui.globalConfig.isHideSecureWifi(),
                ui.globalConfig.isHideWifiBoost(), ui.globalConfig.isHideDataSaver(), ui.globalConfig.isHideSafeWeb());

        // Intialize presenter
        presenter = new HomeFragment(cacheComponent, ui);
        // The global config is read once here to choose which feature cards the presenter shows.
        GlobalConfig global = MoboConfigInstance.get(new HomeFragment.ConfigChangeCallback(presenter)).getGlobal();
        String[] displayOrder;
        boolean showSecureWifi;
        boolean showDataSaver;
        boolean showSafeWeb;
        boolean showWifiBoost;
        // With a single displayed feature, no order and no feature flags are passed on
        if (global.getFeatureUI().getNumberFeaturesDisplayed() == 1) {
            displayOrder = new String[0];
            showSecureWifi = false;
            showDataSaver = false;
            showSafeWeb = false;
            showWifiBoost = false;
        } else {
            // Otherwise a card shows when its hide flag is false, except data saver, whose
            // visibility the presenter works out from the same config; for example, hideSafeWeb
            // true and the other hide flags false shows every card but safe web, with data saver
            // left to the presenter.
            displayOrder = global.getFeatureUI().getDisplayOrderList();
            showSecureWifi = !global.isHideSecureWifi();
            showDataSaver = presenter.isDataSaverVisible(global);
            showSafeWeb = !global.isHideSafeWeb();
            showWifiBoost = !global.isHideWifiBoost();
        }
        presenter.updateFeatureCards(displayOrder, showSecureWifi, showDataSaver, showSafeWeb, showWifiBoost);
        presenter.setupEnabledToggle();

        // Initialize listeners
        if (ui.featureUiConfig.getSecureWifiFeatureUI().isClickable()) {
            // Each feature button gets a listener that calls its presenter toggle only when its
            // feature UI config marks it clickable; otherwise the button is made inert instead.
            ui.secureWifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.toggleSecureWifi();
                }
            });
        } else {
            setCacheFrontButtonNotClickable(ui.secureWifiButton);
        }

        if (ui.featureUiConfig.getSafeWebFeatureUI().isClickable()) {
            ui.safeWebButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.toggleSafeWeb();
                }
            });
        } else {
            setCacheFrontButtonNotClickable(ui.safeWebButton);
        }

        if (ui.featureUiConfig.getDataDoublerFeatureUI().isClickable()) {
            ui.dataSaverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.toggleOptimize();
                }
            });
        } else {
            setCacheFrontButtonNotClickable(ui.dataSaverButton);
        }

        if (ui.featureUiConfig.getWifiBoostFeatureUI().isClickable()) {
            ui.wifiBoostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.toggleBonding();
                }
            });
        } else {
            setCacheFrontButtonNotClickable(ui.wifiBoostButton);
        }

        // Only non-premium users get a listener on this button, and a click hides the features
        // through the presenter.
        if (!BillingUtils.isPremium(moboSharedPrefs)) {
            ui.talkToAnAgentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.hideFeatures();
                }
            });
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView toolbarIcon = findViewById(R.id.logo_image);
        toolbarIcon.setImageResource(clientContext.getLogoResId());
        // The title is cleared before setSupportActionBar so the toolbar carries no title text
        // next to the logo image.
        toolbar.setTitle("");
        BrandingStyler.styleAppBar((AppBarLayout) findViewById(R.id.appbar_layout));
        setSupportActionBar(toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Developer mode is stored only when scheme, host and path all match; clearing the intent
        // data afterwards stops a later resume with the same intent from storing it again.
        if (uri != null && uri.getScheme() != null && uri.getScheme().equals("exampleapp") && uri.getHost() != null
                && uri.getHost().equals("devops") && uri.getPath() != null && uri.getPath().equals("/280028")) {
            LOGGER.warn("Enabling dev options");
            moboSharedPrefs.putInt(PreferenceKey.DEVELOPER_MODE, 9);
            intent.setData(null);
        }

        // The presenter is initialized on every resume, not just once in onCreate, and the
        // receiver registered here is the one onPause removes; the checks run after both.
        presenter.initialize();
        CacheLifecycleHelper.INSTANCE.onActivityResumed(this, moboSharedPrefs);
        registerReceiver(receiver, receiver.intentFilter);
        checkDataAccess();
        checkSafeDnsReady();
    }

    private void checkDataAccess() {
        // If data saver is enabled and we are on cellular, check to ensure that we can actually get to the external network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager.isPowerSaveMode() && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                UIHelper.createBatterySaverDialog(this);
            }
        }

        // getAndSet returns the old value, so while a test is pending a second call returns here
        // without starting another; only a call that finds the flag false starts a test.
        if (networkTesting.getAndSet(true)) {
            return;
        }

        final Context applicationContext = getApplicationContext();
        NetworkUtils.testConnection(applicationContext, new Callback<Boolean>() {

            @SuppressWarnings("ConstantConditions")
            @Override
            public void callback(Boolean data) {
                try {
                    // The Boolean may be null; only a non-null true leads to a warning, and the
                    // finally block resets the flag in every case, even if showing the warning
                    // throws.
                    if (data != null && data) {
                        // With data saver on and no Wi-Fi, a toast at the bottom is posted through
                        // runOnUiThread; otherwise, with Wi-Fi boost on, the warning goes through
                        // OverlayNotifier instead.
                        if (featureManager.isOptimizationEnabled() && !NetworkUtils.isWifiConnected(applicationContext)) {
                            LOGGER.warn("cellular is blocked, prompt disable Data Saver");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Toast toast = Toast.makeText(applicationContext, getString(R.string.disable_data_saver_when_no_bonding), Toast.LENGTH_LONG);
                                    // Toast on top by default, if the notification bar area is too big,
                                    // show toast on top may cause the message hidden
                                    toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                                    toast.show();
                                }
                            });
                        } else if (featureManager.isWifiBoostEnabled()) {
                            LOGGER.warn("cellular is blocked, warn no bonding");
                            OverlayNotifier.showToastOnContext(applicationContext,
                                    getString(R.string.cellular_blocked_unable_to_bond), Toast.LENGTH_LONG);
                        }
                    }
                } finally {
                    networkTesting.set(false);
                }
            }
        }, channelFactoryProvider.getConfig());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        presenter.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    public void onPause() {
        // Both removals come before super.onPause and undo the receiver registration made in
        // onResume.
        presenter.eventBus.unregister(presenter.serviceCallback);
        CacheUtilities.safeUnregisterReceiver(this, receiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int id;
        // The menu is chosen in order: the PR-only config comes first, then help-only applies only
        // to users who are not subscribed, and everyone else gets the full menu; for example,
        // helpOnly true with a subscribed user falls through to the full menu.
        if (HomeFragment.getMenuConfig().isSendPROnly()) {
            id = R.menu.pr_only;
        } else if (HomeFragment.getMenuConfig().isHelpOnly() && !moboSharedPrefs.isSubscribed()) {
            id = R.menu.help_only;
        } else {
            id = R.menu.activity_cachefront;
        }
        getMenuInflater().inflate(id, menu);
        // The inflated menu is stored on the view before the presenter's current service state is
        // applied again.
        ui.menu = menu;
        presenter.applyServiceState(presenter.serviceState);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.handleMenuItem(item);
    }

    @Override
    public void onStateChanged(Context context, int state) {
        presenter.onStateChanged(context, state);
    }

    @Override
    public void onCommand(Context context, int command, int status, String reason) {
        presenter.onCommand(context, command, status, reason);
    }

    /**
     * Subclasses return the screen class opened by the matching start method below.
     */
    protected abstract Class<?> getSimpleSecureWifiClass();

    protected abstract Class<?> getSimpleSafeWebClass();

    protected abstract Class<?> getSimpleDataSaverClass();

    protected abstract Class<?> getSimpleWifiBoostClass();

    protected abstract void startCacheService();

    public abstract void startSettingsActivity();

    public void startSecureWifiActivity(boolean isSuspended) {
        // isSuspended picks the request code, 111 when true and 112 otherwise; onActivityResult
        // finishes this screen only for 111, whatever the result code. The three methods below
        // work the same way with their own screen class.
        Intent intent = new Intent(SimpleCacheFrontActivity.this, getSimpleSecureWifiClass());
        startActivityForResult(intent, isSuspended ? 111 : 112);
    }

    public void startSafeWebActivity(boolean isSuspended) {
        Intent intent = new Intent(SimpleCacheFrontActivity.this, getSimpleSafeWebClass());
        startActivityForResult(intent, isSuspended ? 111 : 112);
    }

    public void startDataSaverActivity(boolean isSuspended) {
        Intent intent = new Intent(SimpleCacheFrontActivity.this, getSimpleDataSaverClass());
        startActivityForResult(intent, isSuspended ? 111 : 112);
    }

    public void startWifiBoostActivity(boolean isSuspended) {
        Intent intent = new Intent(SimpleCacheFrontActivity.this, getSimpleWifiBoostClass());
        startActivityForResult(intent, isSuspended ? 111 : 112);
    }

    protected void hideFeaturesUI() {
        LOGGER.warn("DISABLE: UI hidden");
        // INVISIBLE keeps the buttons' layout space, and the Wi-Fi boost button is left as it is.
        // The hide flags are also written to the global config, so later reads of it treat these
        // three features as hidden.
        ui.secureWifiButton.setVisibility(View.INVISIBLE);
        ui.safeWebButton.setVisibility(View.INVISIBLE);
        ui.dataSaverButton.setVisibility(View.INVISIBLE);
        MoboConfigInstance.get().getGlobal().setHideDataSaver(true);
        MoboConfigInstance.get().getGlobal().setHideSafeWeb(true);
        MoboConfigInstance.get().getGlobal().setHideSecureWifi(true);
    }

    //region ui

    private void setCacheFrontButtonNotClickable(CacheFrontButton button) {
        // After this the button has no click listener, no next-item indicator and no foreground,
        // so a tap runs nothing.
        button.setOnClickListener(null);
        button.setNextItemVisible(false);
        button.setForeground(null);
    }

    View getDivider() {
        View divider = new View(this);
        // The height is 5 dp in pixels, cut down by the int cast: density 1.5 gives 7.5 and so 7
        // px, and density 3 gives 15 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) ((5 * getResources().getDisplayMetrics().density)));
        divider.setLayoutParams(lp);
        divider.setBackgroundColor(Color.WHITE);
        return divider;
    }
    //endregion

    protected void checkSafeDnsReady() {
        // The dialog appears only when the safe DNS preference and the service state's safe DNS
        // flag are both true; its neutral button's listener is empty, so tapping it only closes
        // the dialog.
        if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS) && serviceManagerState.isSafeDnsEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog dialog = builder.create();
            dialog.setTitle(getString(R.string.block_safe_dns_error_title));
            String errorMsg = getString(R.string.block_safe_dns_error_message);
            dialog.setMessage(errorMsg);
            String ok = getString(android.R.string.ok);
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
    }

    public void startEndOfTrialActivity() {
        SimpleIconTextActivity.start(this, R.drawable.ic_launcher, TrialSurveyManager.getTrialConfig().getEndDisplayText());
        // Finishing right after starting the end-of-trial screen takes this screen off the back
        // stack.
        finish();
    }

    public void startSupportRequestActivity() {
        Intent intent = new Intent(getApplicationContext(), clientContext.getReportProblemActivityClass());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111, used when a feature screen was opened while suspended, closes
        // this screen; 112 and any other code leave it open.
        if (requestCode == 111) {
            finish();
        }
    }
}
