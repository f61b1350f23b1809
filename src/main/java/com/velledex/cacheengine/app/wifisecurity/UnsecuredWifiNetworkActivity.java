/*
 * Shows a dialog warning that the current Wi-Fi network is unsecured, hosted by this activity.
 * onCreate injects dependencies and reads the SSID and network lists from the intent extras, or
 * from the injected state when there are no extras. It then builds the dialog and prepares a
 * connectivity receiver. The receiver is registered in onResume and removed in onPause, and each
 * connection check closes the activity once the network reports secure. Buttons and links either
 * open the main screen, passing the lists and SSID along, or record a proceed count through
 * checkSecurityLevel and close. Dismissing the dialog closes the activity, and onDestroy detaches
 * that listener first.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velledex.resources.R;
import com.velledex.License;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.util.NetworkUtils;
import com.velledex.common.app.AppConfig2;
import com.velledex.common.billing.constants.IntentKeys;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.feature.FeatureChecker;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.Feature;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.text.StringUtils;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

public class UnsecuredWifiNetworkActivity
        extends AppCompatActivity
{

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(UnsecuredWifiNetworkActivity.class.getSimpleName());

    /**
     * Every link and button here opens this class. It reads the injected clientContext, so it only
     * works after injection in onCreate.
     */
    protected final Class<?> getTargetClass() {
        return clientContext.getMainActivityClass();
    }

    @Inject
    protected ClientContext clientContext;
    @Inject
    protected SettingsStore subscriptionManager;
    /**
     * This is the source of the current network's secure flag, both at launch without extras and
     * at every connection check.
     */
    @Inject
    protected NetworkInfoProvider connectionMonitor;
    /**
     * It supplies the SSID when there are no extras, the threshold getMaxProceedWithoutTimes and
     * the recordSsidCount call behind checkSecurityLevel.
     */
    @Inject
    protected CaptivePortalState connectionInfo;

    /**
     * It is turned off with setEnabled(false) at every connection check, that is, on each resume
     * and each connectivity broadcast.
     */
    @Inject
    protected ConnectionPolicy networkManager;
    @Inject
    protected AppConfig2 appConfig;

    /**
     * Both lists and ssid are forwarded to the main screen only when all three are non-null.
     * Without extras, ssid is set but the lists stay null, so nothing is forwarded.
     */
    ArrayList<License> savedNetworks = null;
    ArrayList<License> secureNetworks = null;
    String ssid = null;
    /**
     * This is read once in onCreate. It decides whether the checkbox shows, whether decline and
     * leaving record counts, and whether a connection change can close the activity.
     */
    boolean warningsEnabled;
    /**
     * Set when the SSID extra is the literal TEST. Then ssid stays null, so checkSecurityLevel
     * records nothing, and connection changes never close the activity.
     */
    private boolean testMode = false;
    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    /**
     * Assigned only on the no-extras path. When launched with extras it stays false, and that
     * false is what recordSsidCount receives.
     */
    private boolean isSecured;
    /**
     * The dialog is kept so onDestroy can remove its dismiss listener before dismissing it.
     */
    private AlertDialog warningDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((CacheEngineComponent)CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

        warningsEnabled = NetworkUtils.areWarningsEnabled(this);
        final LayoutInflater inflater = LayoutInflater.from(this);

        setContentView(R.layout.unsecured_wifi_network_activity);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String testText = extras.getString(IntentKeys.SSID);
            // The SSID extra decides the mode. With TEST, the lists and ssid are not read at all.
            if (testText.equals("TEST")) {
                testMode = true;
            } else {
                savedNetworks = (ArrayList<License>) extras.getSerializable(IntentKeys.SAVED_NETWORKS);
                secureNetworks = (ArrayList<License>) extras.getSerializable(IntentKeys.SECURE_NETWORKS);
                ssid = extras.getString(IntentKeys.SSID);
            }
        } else {
            // With no extras, the SSID and secure flag come from the live connection state instead
            // of the launching intent.
            ssid = connectionInfo.getSsid();
            isSecured = connectionMonitor.getCurrentNetwork().isSecure();

        }
        logger.warn("Showing addSecurityDialog SSID: {}", ssid);

        // The title and body are inflated without a parent. They become the dialog's custom title
        // and view.
        final View dialogTitle = inflater.inflate(R.layout.add_security_dialog_title, null);
        ((ImageView)dialogTitle.findViewById(R.id.add_security_dialog_title_icon))
                .setImageResource(R.drawable.secure_wifi);

        final View dialog = inflater.inflate(R.layout.add_security_dialog, null);
        final TextView warnings = (TextView) dialog.findViewById(R.id.add_security_dialog_warnings_for_unsecured);
        SpannableString ss = new SpannableString(getResources().getString(R.string.warning_unsecured_network));
        // The link inside the warning text opens the options screen
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public final void onClick(View textView) {
                Intent intent = new Intent(textView.getContext(), getTargetClass());
                intent.putExtra("open_options", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Only savedNetworks is copied into a new list. secureNetworks is put into the
                // intent as the same list reference.
                if (savedNetworks != null && secureNetworks != null && ssid != null) {
                    intent.putExtra(IntentKeys.SAVED_NETWORKS, new ArrayList<>(savedNetworks));
                    intent.putExtra(IntentKeys.SECURE_NETWORKS, secureNetworks);
                    intent.putExtra(IntentKeys.SSID, ssid);
                }
                intent.putExtra("analytics_flow_tag", "unsecured_dialog");
                startActivity(intent);
                finish();
            }
        };
        // The link covers characters 78 up to 93 of the resource string. That string must be at
        // least 93 characters long, or setSpan throws IndexOutOfBoundsException.
        ss.setSpan(clickableSpan, 78, 93, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        warnings.setText(ss);
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
        warnings.setMovementMethod(LinkMovementMethod.getInstance());
        final Button add = dialog.findViewById(R.id.add_security_dialog_add_button);
        final TextView decline = dialog.findViewById(R.id.add_security_dialog_decline_button);
        final CheckBox doNotWarn = dialog.findViewById(R.id.add_security_dialog_checkbox);

        if (warningsEnabled) {
            doNotWarn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });
        } else {
            // With warnings off, the checkbox is hidden.
            doNotWarn.setVisibility(View.GONE);
        }
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        final BillingConfig billingConfig = globalConfig.getBillingConfig();
        final BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        // A billing config combined with the SECUREWIFI feature being off turns the add button
        // into a subscribe button. Otherwise it keeps the branding colour and opens the main
        // screen.
        if ((billingConfig != null) && (!FeatureChecker.isFeatureEnabled(subscriptionManager, Feature.SECUREWIFI))) {
            add.setText(billingConfig.getSubscribeButtonText());
            // An empty override falls back to the branding colour. Every colour string must be in
            // a form Color.parseColor accepts, or it throws IllegalArgumentException.
            if (!StringUtils.isEmpty((CharSequence) billingConfig.getSubscribeButtonColorHexOverride()))
                add.setBackgroundColor(Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride()));
            else
                add.setBackgroundColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));

            if (!StringUtils.isEmpty((CharSequence) billingConfig.getSubscribeButtonTextColorHexOverride()))
                add.setTextColor(Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride()));
            else
                add.setTextColor(Color.parseColor(brandingConfig.getButtonEnabledTextColorHex()));

            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view)
                {
                }
            });
        } else {
            add.setBackgroundColor(Color.parseColor(globalConfig.getBrandingConfig().getButtonEnabledBackgroundColorHex()));

            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View textView) {
                    if (doNotWarn.isChecked()) {
                        // The returned level is ignored here. A checked box only records the
                        // do-not-warn level before the main screen opens.
                        checkSecurityLevel(connectionInfo.getMaxProceedWithoutTimes());
                    }
                    Intent intent = new Intent(textView.getContext(), getTargetClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (savedNetworks != null && secureNetworks != null && ssid != null) {
                        intent.putExtra(IntentKeys.SAVED_NETWORKS, new ArrayList<>(savedNetworks));
                        intent.putExtra(IntentKeys.SECURE_NETWORKS, secureNetworks);
                        intent.putExtra(IntentKeys.SSID, ssid);
                    }
                    intent.putExtra("analytics_flow_tag", "unsecured_dialog");
                    startActivity(intent);
                    finish();
                }
            });
        }

        // With warnings on, decline records a level: the do-not-warn level if the box is checked,
        // otherwise 1. If the result is below getMaxProceedWithoutTimes(), or the box is checked, the
        // activity just closes. Otherwise a notice is shown first. Example: a do-not-warn level of
        // 3 and a result of 2 closes at once, while a result of 3 shows the notice. With a null
        // SSID the result is 0, so the notice appears only if the do-not-warn level is 0 or less.
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (warningsEnabled) {
                    int securityLevel;
                    if (doNotWarn.isChecked()) {
                        securityLevel = checkSecurityLevel(connectionInfo.getMaxProceedWithoutTimes());
                    } else {
                        securityLevel = checkSecurityLevel(1);
                    }
                    if ((securityLevel < (connectionInfo.getMaxProceedWithoutTimes()))
                            || doNotWarn.isChecked()) {
                        closeActivity();
                    } else {
                        // Tell the user that warnings are now disabled for this network
                        final View dialogTitle = inflater.inflate(R.layout.dialog_title, null);

                        final View dialog = inflater.inflate(R.layout.remove_warnings_dialog, null);


                        final TextView description = (TextView) dialog.findViewById(R.id.remove_warnings_dialog_description);
                        String descriptionText = getResources().getString(R.string.warning_disabled_detailed);

                        if (ssid != null) {
                            // String.replace swaps every "?" in the text, not just the first one.
                            // A null SSID simply removes them.
                            descriptionText = descriptionText.replace("?", ssid);
                        } else {
                            descriptionText = descriptionText.replace("?", "");
                        }
                        SpannableString ss = new SpannableString(descriptionText);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public final void onClick(View textView) {
                                Intent intent = new Intent(textView.getContext(), getTargetClass());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                if (savedNetworks != null && secureNetworks != null && ssid != null) {
                                    intent.putExtra(IntentKeys.SAVED_NETWORKS, new ArrayList<>(savedNetworks));
                                    intent.putExtra(IntentKeys.SECURE_NETWORKS, secureNetworks);
                                    intent.putExtra(IntentKeys.SSID, ssid);
                                }
                                intent.putExtra("analytics_flow_tag", "unsecured_dialog");
                                startActivity(intent);
                                finish();
                            }
                        };
                        // The link is the last 16 characters, so the text after replacement must
                        // be at least 16 characters long, or setSpan throws.
                        ss.setSpan(clickableSpan, ss.length() - 16, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        description.setText(ss);
                        description.setMovementMethod(LinkMovementMethod.getInstance());

                        final Button button = (Button) dialog.findViewById(R.id.remove_warnings_dialog_gotit_button);
                        button.setText(R.string.gotit);

                        final TextView title = (TextView) dialogTitle.findViewById(R.id.dialog_title_text);
                        title.setText(R.string.warning_disabled);

                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(new ContextThemeWrapper(UnsecuredWifiNetworkActivity.this, R.style.myDialog));
                        builder.setView(dialog).setCustomTitle(dialogTitle).setCancelable(true);

                        // show() returns the dialog so the got-it button can dismiss it before
                        // closing the activity.
                        final AlertDialog alertDialog = builder.show();
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                alertDialog.dismiss();
                                closeActivity();
                            }
                        });
                    }
                } else {
                    closeActivity();
                }
            }
        });
        // The dialog is cancelable, so back or a tap outside dismisses it, and the dismiss
        // listener then closes the activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
        warningDialog = builder.setView(dialog).setCustomTitle(dialogTitle).setCancelable(true).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                closeActivity();
            }
        }).show();

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter admits only CONNECTIVITY_ACTION, so this check passes for every
                // broadcast the receiver gets.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    onConnectionChanged();
                }
            }
        };
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. The SSID and lists read in onCreate
        // are not read again.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.getClass().getSimpleName();

        // The receiver is created in onCreate, so it exists here. Registering in onResume pairs
        // with the unregister in onPause.
        if (connectivityReceiver != null) {
            registerReceiver(connectivityReceiver, connectivityFilter);
        }

        // Checking once on resume catches a network that became secure while paused, without
        // waiting for a broadcast.
        onConnectionChanged();
    }

    @Override
    public void onPause() {
        super.onPause();


        if (connectivityReceiver != null) {
            CacheUtilities.safeUnregisterReceiver(this, connectivityReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first because otherwise dismiss would call closeActivity, and so
        // finishAndRemoveTask, while the activity is being destroyed.
        if (warningDialog != null) {
            warningDialog.setOnDismissListener(null);
            warningDialog.dismiss();
            warningDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Leaving without choosing counts as a single proceed (policy 1) when warnings are on, and the
     * activity closes either way.
     */
    final void onLeaveWarning() {
        if (warningsEnabled) {
            checkSecurityLevel(1);
        }
        closeActivity();
    }

    @Override
    public void onUserLeaveHint() {
        onLeaveWarning();
    }

    /**
     * Every check turns the policy off first. The activity then closes only with warnings on,
     * outside test mode, and on a network reporting secure.
     */
    private void onConnectionChanged() {
        networkManager.setEnabled(false);

        if (warningsEnabled) {
            ConnectionTypeInfo networkInfo = connectionMonitor.getCurrentNetwork();
            logger.warn("onConnectionChanged: connectionType={} isSecured={}",
                    networkInfo.getConnectionType(), networkInfo.isSecure());
            // The warning is no longer needed once the connection is secured
            if (!testMode) {
                if (networkInfo.isSecure()) {
                    logger.warn("onConnectionChanged: connectionType={}, isSecured={}", networkInfo.getConnectionType(), networkInfo.isSecure());
                    closeActivity();
                }
            }
        }
    }


    /**
     * This returns recordSsidCount's result for the current ssid and isSecured flag. With a null
     * ssid, as in test mode, it records nothing and returns 0.
     */
    final int checkSecurityLevel(final int policy) {
        int networkLevel = 0;
        if (ssid != null) {
            networkLevel = connectionInfo.recordSsidCount(ssid,isSecured,policy);
        }
        return networkLevel;
    }

    final void closeActivity() {
        // On Lollipop and later, finishAndRemoveTask also drops the task from the recent-apps
        // list. Older versions only finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}
