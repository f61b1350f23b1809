/*
 * Base Safe Web screen that reads the global configuration and the Safe Web UI settings before the
 * parent onCreate runs. It wires the on/off button so that turning on happens at once, while
 * turning off goes through a confirmation dialog. On every resume it syncs the button from
 * featureManager and refreshes the blocked-items and scanned-requests counters.
 * config.isUseAkamaiWebApi() decides two things: whether the blocked count comes from an
 * asynchronous statistics fetch or from UIHelper, and whether the preference fragment is shrunk at
 * creation.
 */
package com.velledex.cacheengine.app.safeweb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.request.AkamaiWebApi;
import com.velledex.resources.R;
import com.velledex.settings.ByteFormat;
import com.velledex.settings.Callback;

import java.text.DecimalFormat;

/**
 * An abstract class for main Safe Web screen
 *
 */
public abstract class SimpleSafeWebActivity extends SimpleBaseActivity {

    /**
     * Number of days passed to getCountForDays when onResume fills the scanned-requests counter.
     */
    private static final int STATISTIC_DAYS = 30;
    /**
     * Shared by showBetaAlert for both of its buttons and by the on/off button click. Only
     * BUTTON_POSITIVE switches the button on and saves the state through onButtonStateChanged, so
     * answering "no" leaves everything as it was.
     */
    protected DialogInterface.OnClickListener buttonOnListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                setOnOffButtonOn();
                onButtonStateChanged(buttonOn);
            }
        }
    };
    TextView itemsBlocked;
    private AkamaiWebApi akamaiWebApi;
    private GlobalConfig config;
    private FeatureUIConfig.SafeWebFeatureUIConfig featureUIConfig;

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public void onButtonStateChanged(boolean on) {
        // featureManager holds the on/off state that updateWebLevelEnabled reads back on each
        // resume.
        featureManager.setSafeWebEnabled(on);
    }

    @Override
    public int getContentView() {
        return R.layout.simple_safe_web_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate so that featureUIConfig is already available
        // if the parent's creation calls getBaseTitle or getFeatureUIConfig.
        config = MoboConfigInstance.get().getGlobal();
        featureUIConfig = config.getFeatureUI().getSafeWebFeatureUI();

        super.onCreate(savedInstanceState);

        // Kept as a field because onResume and the statistics callback write to it later.
        itemsBlocked = (TextView) findViewById(R.id.simple_safe_web_activity_textview_big);
        TextView itemsBlockedText = (TextView) findViewById(R.id.items_blocked_text);
        itemsBlockedText.setText(featureUIConfig.getItemsBlockedSuffix());

        firstIcon.setImageResource(R.drawable.safe_web_files);
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning off asks for confirmation through showOffAlert. Turning on calls
                // buttonOnListener as if its positive button had been pressed, passing no dialog,
                // which that listener never reads.
                if (buttonOn) {
                    showOffAlert();
                } else {
                    buttonOnListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        // Built whatever the flag says, but only used in onResume when isUseAkamaiWebApi() is
        // true.
        akamaiWebApi = new AkamaiWebApi(config.getAkamaiWebApi());

        // Without the Akamai Web API, shrink the preference fragment to 70dp
        if (!config.isUseAkamaiWebApi()) {
            Fragment safeWebFragment = getSupportFragmentManager().findFragmentById(
                    R.id.simple_safe_web_preference_fragment_id);
            if (safeWebFragment != null) {
                ViewGroup.LayoutParams params = safeWebFragment.getView().getLayoutParams();
                // Converts 70 dp to pixels for the screen density; at a density of 2.0 this gives
                // 140 px.
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F,
                        this.getResources().getDisplayMetrics());
                safeWebFragment.getView().setLayoutParams(params);
            }
        }

    }

    protected void showBetaAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.safe_web_beta_warning)
                .setPositiveButton(getString(R.string.yes), buttonOnListener)
                .setNegativeButton(getString(R.string.no), buttonOnListener)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateWebLevelEnabled();
        // With the web API the count arrives on a callback, so the text is set through
        // runOnUiThread; until then the view keeps its previous text.
        if (config.isUseAkamaiWebApi()) {
            akamaiWebApi.fetchStatistics(jsonParser, new Callback() {
                @Override
                public void callback(Object data) {
                    Long statistics = (Long) data;
                    SimpleSafeWebActivity.this.runOnUiThread(() -> {
                        // Written as plain digits, without the grouping used for the requests
                        // counter below.
                        itemsBlocked.setText(String.valueOf(statistics));
                    });
                }
            });
        } else {
            itemsBlocked.setText(UIHelper.getMaliciousSitesBlocked());
        }

        // Groups digits with the default locale's separator; for example, 1234567 becomes
        // "1,234,567" in an English locale.
        DecimalFormat df = new DecimalFormat("#,###");

        // A new stats source is built on every resume from the base activity's shared preferences,
        // data-usage factory, object store manager and cache usage.
        ByteFormat requests = UIHelper.createStatsSource(getApplicationContext(),
                moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager,
                cacheUsage);

        firstIconTextLarge.setText(df.format(requests.getCountForDays(STATISTIC_DAYS)));
        firstIconTextSmall.setText(R.string.requests_scanned);
    }

    @Override
    public void showOffAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The feature title is inserted into turn_off_confirmation, and buttonOffListener from the
        // base class handles both answers.
        builder.setMessage(String.format(getString(R.string.turn_off_confirmation),
                featureUIConfig.getFeatureTitle()))
                .setPositiveButton(getString(R.string.yes), buttonOffListener)
                .setNegativeButton(getString(R.string.no), buttonOffListener)
                .show();
    }

    /**
     * Only changes how the button looks and never calls onButtonStateChanged, so nothing is
     * written back to featureManager.
     */
    private void updateWebLevelEnabled() {
        if (featureManager.isSafeWebEnabled()) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

}
