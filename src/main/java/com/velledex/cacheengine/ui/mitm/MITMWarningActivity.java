/*
 * Activity hosting a non-cancelable warning dialog about a suspected man-in-the-middle on the
 * current Wi-Fi network. onCreate injects dependencies from the cache engine component, reads the
 * network name from the launching intent or the captive-portal monitor, and builds the dialog from
 * configured texts. onResume shows the dialog and onStop dismisses it. Disconnect asks mitmPolicy
 * to drop the network, and Accept passes the name to allowMitm. Either choice, or a connectivity
 * change to another network, ends in finishWarning, which unregisters the receiver and closes the
 * activity.
 */
package com.velledex.cacheengine.ui.mitm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.License;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.UIHelper;
import com.velledex.common.app.AppConfig2;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.resources.R;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

//Accept/Disconnect dialog
public class MITMWarningActivity extends AppCompatActivity {

    @Inject
    protected CaptivePortalState wifiMonitor;
    @Inject
    protected SettingsStore settings;
    @Inject
    MitmBaseAction mitmPolicy;
    @Inject
    protected ConnectionPolicy connectionPolicy;
    @Inject
    AppConfig2 appConfig;
    
    /**
     * Network name the warning is about; set in onCreate and compared by the receiver against the
     * monitor's current name.
     */
    String ssid;
    private BroadcastReceiver connectionReceiver;
    static final Logger log = LoggerProvider.INSTANCE.getLogger(MITMWarningActivity.class.getSimpleName());
    private ProductForClient product = null;
    private ArrayList<License> products = null;
    androidx.appcompat.app.AlertDialog dialog;

    public MITMWarningActivity() {
        this.ssid = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CacheEngineHolder ok = CacheEngineHolder.INSTANCE;
        CacheEngineComponent components = (CacheEngineComponent) ok.get(getApplicationContext()).getComponent();
        // Injection must run before the extras check, because the fallback branch reads
        // wifiMonitor.
        components.inject(this);

        setContentView(R.layout.mitm_warning_activity);

        //get the ssid from the intent extras when available
        Bundle extras = getIntent().getExtras();
        // With any extras present, the name comes only from EXTRA_SSID, and Bundle.getString
        // returns null when that key is absent. The monitor is asked only when the intent carries
        // no extras at all.
        if (extras != null) {
            this.ssid = extras.getString(BillingManagerFactory.EXTRA_SSID);
        } else
            this.ssid = wifiMonitor.getSsid();
        log.warn("MITM from SSID: {}", this.ssid);

        log.warn("showing MITMWarningDialog");

        LayoutInflater inflater = LayoutInflater.from(this);
        View customTitle = inflater.inflate(R.layout.mitm_warning_dialog_title, null);
        TextView title = customTitle.findViewById(R.id.mitm_warning_dialog_title_text);
        title.setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogHeading());

        View customView = inflater.inflate(R.layout.mitm_warning_dialog, null);
        TextView description = (TextView) customView.findViewById(R.id.mitm_warning_dialog_description);
        // the SSID comes from the network, so it is escaped before being rendered as HTML
        String safeSsid = ssid == null ? "" : TextUtils.htmlEncode(ssid);
        // Bold prefix, then the configured body. For ssid "Cafe" the markup starts "<b>Cafe
        // Wi-Fi</b> ", while a null name or one UIHelper.hasValue rejects gives the encoded name,
        // or nothing, in bold followed directly by the body.
        description.setText(Html.fromHtml("<b>" + safeSsid + (ssid != null && UIHelper.hasValue(ssid) ? " Wi-Fi</b> " : "</b> ") + MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogBody()));

        Button disconnectButton = (Button) customView.findViewById(R.id.mitm_warning_dialog_disconnect_button);
        disconnectButton.setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogDisconnect());

        TextView acceptButton = (TextView) customView.findViewById(R.id.mitm_warning_dialog_cancel_button);
        acceptButton.setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogDismiss());

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                log.warn("user choose to disconnect from MITM");
                mitmPolicy.disconnectFromNetwork();
                finishWarning();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                log.warn("user cancelled MITM dialog for: {} allowing possible MITM", ssid);

                mitmPolicy.allowMitm(ssid);
                finishWarning();
            }
        });

        // The ContextThemeWrapper applies the myDialog style to the dialog without changing the
        // activity's own theme.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through the
        // two buttons or the activity's lifecycle.
        builder.setCancelable(false);
       dialog = builder.setView(customView)
                .setCustomTitle(customTitle)
                .create();

        // Closes the warning when connectivity changes to a different SSID, disabling
        // connectionPolicy before finishing. The same SSID only logs.
        connectionReceiver = new BroadcastReceiver() {
            @Override

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    log.warn("MITMActivity detected connection change MITM notify SSID: {}, current SSID: {} ", ssid, wifiMonitor.getSsid());

                    // TextUtils.equals is null-safe and treats two nulls as equal, so a null ssid
                    // matches only a null current name.
                    if (!TextUtils.equals(ssid, wifiMonitor.getSsid())) {
                        // Turns connectionPolicy off before closing, so moving away from the
                        // flagged network ends with the policy disabled.
                        connectionPolicy.setEnabled(false);
                        log.warn("MITM activity onConnectionChange isConnected: {} isCelluar: {}", connectionPolicy.isEnabled(), connectionPolicy.getPreferredType().equals(ConnectionType.CELLULAR));
                        finishWarning();

                    } else
                        log.warn("MITM activity, CONNECTIVITY_ACTION received for same SSID");

                }
            }
        };
        IntentFilter filterConnect = new IntentFilter();
        filterConnect.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This receiver is unregistered in finishWarning, which both buttons and the receiver
        // itself call, and in onDestroy.
        registerReceiver(connectionReceiver, filterConnect);

    }

    @Override
    public void onResume() {
        super.onResume();
        log.warn("MITM onResume");
        // Shows the dialog again on each resume after onStop dismissed it; the check avoids a
        // second show call while it is already visible.
        if (!dialog.isShowing()) {
            log.warn("MITM alert dialog box not showing: SHOW!!!");
            dialog.show();
        }
        String name = this.getClass().getSimpleName();
    }

    @Override
    public void onStop() {
        // Dismissing here keeps the dialog window from staying attached while the activity is
        // stopped; onResume shows it again.
        dialog.dismiss();
        super.onStop();
        log.warn("MITM Dialog: onStop()");
    }

    @Override
    protected void onDestroy() {
        // Covers the activity ending by any path other than finishWarning.
        CacheUtilities.safeUnregisterReceiver(this, this.connectionReceiver);
        super.onDestroy();
    }

    final void finishWarning()
    {
        log.warn("doFinish");
        // The null check and the catch of IllegalArgumentException, which unregisterReceiver
        // throws for a receiver not registered, let this run again after the receiver was already
        // removed.
        if (this.connectionReceiver != null) {
            try {
                CacheUtilities.safeUnregisterReceiver( this, this.connectionReceiver);
                log.warn("MITM connectionReceiver unRegistered");
            }catch (IllegalArgumentException e)
            {
                log.warn("MITM receiver not registered");
            }
        }
        // finishAndRemoveTask, available from API 21, also removes the activity's task from the
        // recents list; older versions only finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }else
        {
            finish();
        }

    }

    // keep the newest intent so its extras are read from now on
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }

}
