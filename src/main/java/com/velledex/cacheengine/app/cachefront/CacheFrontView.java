/*
 * Drives the home screen of a SimpleCacheFrontActivity: the constructor looks up every view once,
 * gives the four feature buttons their titles and "on" icons, and installs the toolbar.
 * populateFeatures rebuilds the main layout from a list of feature names, adding dividers between
 * rows and a premium title before the first locked feature, then fills the description or premium
 * area from the current trial phase or from the billing config. The remaining methods update
 * button icons, descriptions, menu items and the enable switch, or forward navigation to the
 * activity. Menu visibility changes take effect only once the menu field has been set.
 */
package com.velledex.cacheengine.app.cachefront;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.velledex.util.text.StringUtils;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.widget.CacheFrontButton;
import com.velledex.common.billing.PremiumAccess;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.resources.R;
import com.velledex.settings.Feature;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.settings.errors.FeatureException;
import com.velledex.settings.exceptions.AgentNotFoundException;

/**
 * Holds the looked-up views as final fields, so each view is found once and then reused by every
 * call to populateFeatures.
 */
public final class CacheFrontView {

  final FeatureUIConfig featureUiConfig;
  final GlobalConfig    globalConfig;
  final Handler         handler;
  final TrialSurveyManager trial;
  /**
   * Passed to PremiumAccess to decide whether premium is owned and which features are unlocked.
   */
  final SettingsStore  billing;

  protected final SimpleCacheFrontActivity activity;

  final TextView descriptionText;
	final TextView footerLabel;
	final View descriptionLayout;

	final CacheFrontButton secureWifiButton;
	final CacheFrontButton wifiBoostButton;
	final CacheFrontButton dataSaverButton;
	final CacheFrontButton safeWebButton;

	final View premiumLayout;
	final View premiumTitleLayout;
  final TextView premiumTitle;
	final View premiumTitleDivider;

  final ImageView premiumTextIcon;
	final Button talkToAnAgentButton;

	final TextView premiumLabelText;
	
	final View footerLayout;

	public boolean enabled;
	final View toggleEnabledLayout;
	final SwitchCompat toggleEnabledSwitch;
	final TextView toggleEnabledLabel;
	final ViewGroup mainLayout;

	Menu menu;
	public boolean initialized = false;

	/**
	 * The activity's content view must already contain every id looked up here; otherwise
	 * findViewById returns null and the set calls below throw a NullPointerException.
	 */
	private CacheFrontView(final SimpleCacheFrontActivity activity, Handler handler, GlobalConfig globalConfig, SettingsStore billing, TrialSurveyManager trial) {
		this.activity = activity;
		this.handler = handler;
		this.globalConfig = globalConfig;
		featureUiConfig = globalConfig.getFeatureUI();

		mainLayout = (ViewGroup) activity.findViewById(R.id.main_layout);

		secureWifiButton = (CacheFrontButton) activity.findViewById(R.id.secure_wifi_button);
    dataSaverButton = (CacheFrontButton) activity.findViewById(R.id.data_saver_button);
		safeWebButton = (CacheFrontButton) activity.findViewById(R.id.safe_web_button);
		wifiBoostButton = (CacheFrontButton) activity.findViewById(R.id.wifi_boost_button);

		toggleEnabledLayout = activity.findViewById(R.id.toggleEnabledLayout);
		toggleEnabledSwitch = (SwitchCompat) activity.findViewById(R.id.toggleEnabledSwitch);
		toggleEnabledLabel = (TextView) activity.findViewById(R.id.toggleEnabledLbl);
		descriptionText = (TextView) activity.findViewById(R.id.descriptionText);
		descriptionLayout = activity.findViewById(R.id.descriptionLayout);

		footerLayout = activity.findViewById(R.id.footerLayout);
		footerLabel = (TextView) activity.findViewById(R.id.footerLbl);

		premiumLayout = activity.findViewById(R.id.premiumLayout);
		premiumTitleLayout = activity.findViewById(R.id.premiumTitleLayout);
		premiumTitle = (TextView) activity.findViewById(R.id.premiumTitle);
		premiumTitleDivider = activity.findViewById(R.id.premiumTitleDivider);

		premiumTextIcon = (ImageView) activity.findViewById(R.id.premiumTextIcon);
		talkToAnAgentButton = (Button) activity.findViewById(R.id.premiumButton);

		premiumLabelText = (TextView) activity.findViewById(R.id.premiumLabelText);

		// Every button starts with its "on" icon and an empty description; setFeatureStates and
		// the description setters change these later.
		secureWifiButton.set(R.drawable.secure_wifi_on, featureUiConfig.getSecureWifiFeatureUI().getFeatureTitle(), "");
    dataSaverButton.set(R.drawable.data_saver_on, featureUiConfig.getDataDoublerFeatureUI().getFeatureTitle(), "");
		safeWebButton.set(R.drawable.safe_web_on, featureUiConfig.getSafeWebFeatureUI().getFeatureTitle(), "");
		wifiBoostButton.set(R.drawable.dbltap_on, featureUiConfig.getWifiBoostFeatureUI().getFeatureTitle(), "");

		this.billing = billing;
		this.trial = trial;

    Toolbar tb =(Toolbar) activity.findViewById(R.id.toolbar);
    activity.setSupportActionBar(tb);

    activity.getSupportActionBar().show();

	}

	/**
	 * Uses a handler on the main looper and the global config from the MoboConfigInstance
	 * singleton.
	 */
	public CacheFrontView(SimpleCacheFrontActivity activity, SettingsStore billing, TrialSurveyManager trial) {
		this(activity, new Handler(Looper.getMainLooper()), MoboConfigInstance.get()
		  .getGlobal(), billing, trial);
	}

	/**
	 * Rebuilds the screen in order: feature rows, then the premium or trial text area, then
	 * descriptionLayout as the last child.
	 */
	final void populateFeatures(String[] availableFeatures, boolean hideSecureWiFi, boolean hideWifiBoost,
	  boolean hideDataSaver, boolean hideSafeWeb) {
		// The same button and layout instances are added again on each call, so they must be
		// detached first; adding a view that still has a parent throws IllegalStateException.
		mainLayout.removeAllViews();

		BillingConfig s = globalConfig.getBillingConfig();
    // Purchase is needed only when a billing config exists and premium is not owned.
    boolean needPurchase = s != null && !PremiumAccess.hasPremium(billing)  ;
    premiumTitleLayout.setVisibility(View.GONE);
		// When no purchase is needed, needTitle starts true, so the premium title is never
		// inserted; otherwise it is inserted once, before the first locked feature.
		boolean needTitle = !needPurchase;
		boolean isFirstRow = true;
		for (int i = 0; i < availableFeatures.length; i++) {
			try {
				String availFeature = availableFeatures[i];
				Feature f = Feature.parse(availFeature);
				CacheFrontButton add;
				// A hidden feature uses continue, so isFirstRow is left unchanged and no divider
				// is added for it.
				switch  (f){
					case BONDING:
            if(!hideWifiBoost){
              add = wifiBoostButton;
              break;
            } else
              continue;
					case OPTIMIZE:
					    if(!hideDataSaver){
                add = dataSaverButton;
                break;
              } else
					    continue;
					case SAFEWEB:
					    if(!hideSafeWeb){
					        add = safeWebButton;
					        break;
                } else
					    continue;
					case SECUREWIFI:
					    if(!hideSecureWiFi){
                add = secureWifiButton;
                break;
              } else
					    continue;
					default:
					    // A name with no button, or one Feature.parse rejects, throws one of the
					    // exceptions caught below; that entry adds no row and no divider.
					    throw new FeatureException("No view for feature " + availFeature);
				}

            // Example with premium missing and features {SECUREWIFI unlocked, SAFEWEB locked}: row
            // one is the secure wifi button with no divider; for SAFEWEB the title is added, then
            // a divider, then the button. So the title sits above the divider.
            if(needPurchase && !needTitle && !PremiumAccess.isFeatureUnlocked(billing, Feature.parse(availableFeatures[i]))){
          premiumTitleLayout.setVisibility(View.VISIBLE);
          mainLayout.addView(premiumTitleLayout);
						needTitle = true;
					}

				if(!isFirstRow){
				    mainLayout.addView(activity.getDivider());
				}
				mainLayout.addView(add);
				isFirstRow = false;
			} catch (FeatureException | AgentNotFoundException e2) {
				// features without a view are skipped
			}
		}


        // Both layouts are reset first, so a call with no trial and no purchase needed leaves
        // premiumLayout shown and descriptionLayout hidden.
        TrialPhaseConfig tpc = trial.getCurrentPhase();
        setPremiumVisible(false);
		if (TrialSurveyManager.isTrialEnabled() && tpc != null) {
			// With a trial phase, a non-empty description shows descriptionLayout and hides
			// premiumLayout; an empty description does the reverse.
			setPremiumVisible(!tpc.getDescriptionText().isEmpty());
			String desc = tpc.getDescriptionText();
			descriptionText.setText(Html.fromHtml(translate(desc)));
		} else {
		    // Both layouts are shown here, but the description text is hidden, so only the premium
		    // content is visible.
		    if (needPurchase) {
                        descriptionLayout.setVisibility(View.VISIBLE);
		        premiumLayout.setVisibility(View.VISIBLE);
                        descriptionText.setVisibility(View.GONE);

		        BillingConfig billingConfig = globalConfig.getBillingConfig();
		        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

            String title = translate(billingConfig.getPremiumFeaturesDividerTitle());
            premiumTitle.setText(title);

            // Color.parseColor throws IllegalArgumentException on a malformed hex string, and
            // nothing here catches it.
            int titleBgColor = Color.parseColor(brandingConfig.getButtonDisabledBackgroundColorHex());
            premiumTitleDivider.setBackgroundColor(titleBgColor);

            String description = translate(billingConfig.getHomePageButtonLabelText());
            premiumLabelText.setText(description);

            int descColor = Color.parseColor(billingConfig.getHomePageButtonLabelColorHex());
            premiumLabelText.setTextColor(descColor);

            String buttonText = translate(billingConfig.getSubscribeButtonText());
            talkToAnAgentButton.setText(buttonText);

            // A non-empty override color wins over the branding color; the text color below
            // follows the same rule.
            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride())) {
                setTalkToAnAgentButtonBackground(Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride()));
            }
            else {
                setTalkToAnAgentButtonBackground(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
            }

            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonTextColorHexOverride())) {
                setTalkToAnAgentButtonTextColor(Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride()));
            }
            else {
                setTalkToAnAgentButtonTextColor(Color.parseColor(brandingConfig.getButtonEnabledTextColorHex()));
            }

            if (billingConfig.isHideHomePageTextIcon()) {
                setPremiumIconVisible(false);
            } else {
                String iconStr = billingConfig.getHomePageIconResourceName();
                // An empty resource name leaves the icon's visibility as it was.
                if(!iconStr.isEmpty()) {
                    // the icon is configured by its drawable resource name
                    int icon = activity.getApplicationContext().getResources().getIdentifier(iconStr, "drawable", activity.getApplicationContext().getPackageName());
                    // getIdentifier returns 0 when no drawable has that name, so the icon is
                    // hidden rather than showing a broken image.
                    if (icon == 0) {
                        setPremiumIconVisible(false);
                    } else {
                        setPremiumIconVisible(true);
                        premiumTextIcon.setImageResource(icon);
                    }
                }
            }
		    }
		}
		// Appended after the feature rows on every call, whichever branch ran above.
		mainLayout.addView(descriptionLayout);
	}

	/**
	 * Placeholders are expanded first, and the app name is replaced in the expanded result.
	 */
	private String translate(String text){
	  return UIHelper.replaceAppName(activity.getApplicationContext(), UIHelper.expandPlaceholders(text));
  }

	/**
	 * Takes enable flags in a different order from populateFeatures' hide flags and negates each
	 * one; for example, enableWifiBoost=false becomes hideWifiBoost=true.
	 */
	final void populateFeaturesInverted(String[] availableFeatures, boolean enableSecureWiFi, boolean enableDataSaver,
	  boolean enableSafeWeb, boolean enableWifiBoost) {
		populateFeatures(availableFeatures, !enableSecureWiFi, !enableWifiBoost, !enableDataSaver, !enableSafeWeb);
	}

	/**
	 * Each feature switches between its on and off icon and sets its title color from the same
	 * flag.
	 */
	public final void setFeatureStates(boolean enableSecureWifi, boolean enableDataSaver, boolean enableSafeWeb,
	  boolean enableWifiBoost) {
		setSecureWifiState(enableSecureWifi);
		setDataSaverState(enableDataSaver);
		setSafeWebState(enableSafeWeb);
		setWifiBoostState(enableWifiBoost);
	}

	/**
	 * Does nothing while menu is null, so calls made before the menu is set are lost.
	 */
	final void setMenuItemsVisible(boolean debug, boolean connectionMonitor, boolean settings) {
		if (menu != null) {
			setDebugMenuVisible(debug);
			setConnectionMonitorMenuVisible(connectionMonitor);
			setSettingsMenuVisible(settings);
		}
	}

	public final String getString(int id) {
		return activity.getString(id);
	}

	@SuppressWarnings("static-method")
	final Context getContext() {
		return activity.getApplicationContext();
	}

	final void setSecureWifiDescription(String description) {
		secureWifiButton.setDescription(description);
	}

	final void setSafeWebDescription(String description) {
		safeWebButton.setDescription(description);
	}

	final void setDataSaverDescription(String description) {
		dataSaverButton.setDescription(description);
	}

	final void setWifiBoostDescription(String description) {
		wifiBoostButton.setDescription(description);
	}

	final void openSettings() {
		activity.startSettingsActivity();
	}

	final void openHelp() {
		activity.startActivity(new Intent(activity, HelpActivity.class));
	}

	final void openDebug() {
		activity.startActivity(new Intent(activity, DebugActivity.class));
	}

	final void openConnectionMonitor() {
		activity.startActivity(new Intent(activity, ConnectionMonitorActivity.class));
	}

	final void startSecureWifi(boolean needActivate) {
		activity.startSecureWifiActivity(needActivate);
	}

	final void openSecureWifiSettings() {
		activity.startActivity(new Intent(activity, SecureWifiSettings.class));
	}

	final void startSafeWeb(boolean needActivate) {
		activity.startSafeWebActivity(needActivate);
	}

	final void startWifiBoost(boolean needActivate) {
		activity.startWifiBoostActivity(needActivate);
	}

	final void startDataSaver(boolean needActivate) {
		activity.startDataSaverActivity(needActivate);
	}

	private void setSecureWifiState(boolean enableSecureWifi) {
		secureWifiButton.setIcon(enableSecureWifi ? R.drawable.secure_wifi_on : R.drawable.secure_wifi_off);
		secureWifiButton.setTitleColor(enableSecureWifi);
	}

	private void setDataSaverState(boolean enableDataSaver) {
		dataSaverButton.setIcon(enableDataSaver ? R.drawable.data_saver_on : R.drawable.data_saver_off);
		dataSaverButton.setTitleColor(enableDataSaver);
	}

	private void setSafeWebState(boolean enableSafeWeb) {
		safeWebButton.setIcon(enableSafeWeb ? R.drawable.safe_web_on : R.drawable.safe_web_off);
		safeWebButton.setTitleColor(enableSafeWeb);
	}

	private void setWifiBoostState(boolean enableWifiBoost) {
		wifiBoostButton.setIcon(enableWifiBoost ? R.drawable.dbltap_on : R.drawable.dbltap_off);
		wifiBoostButton.setTitleColor(enableWifiBoost);
	}

	/**
	 * findItem returns null when the menu has no such item; the item is then left alone. The two
	 * methods below work the same way.
	 */
	private void setDebugMenuVisible(boolean visible) {
        MenuItem m = menu.findItem(R.id.action_debug);
	    if(m != null)
		m.setVisible(visible);
	}

	private void setConnectionMonitorMenuVisible(boolean visible) {
        MenuItem m = menu.findItem(R.id.action_connection_monitor);
	    if(m != null)
		m.setVisible(visible);
	}

	private void setSettingsMenuVisible(boolean visible) {
        MenuItem m = menu.findItem(R.id.action_settings);
	    if(m != null)
		  m.setVisible(visible);
	}

	/**
	 * True shows descriptionLayout and hides premiumLayout; false does the reverse, so exactly one
	 * of the two is visible after each call.
	 */
	@SuppressWarnings("boolean-method")
    private void setPremiumVisible(boolean visible) {
	    descriptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	    premiumLayout.setVisibility(!visible ? View.VISIBLE : View.GONE);
	}

	private void setTalkToAnAgentButtonBackground(int color) {
	    talkToAnAgentButton.setBackgroundColor(color);
	}

	private void setTalkToAnAgentButtonTextColor(int color) {
	    talkToAnAgentButton.setTextColor(color);
	}

	@SuppressWarnings("boolean-method")
    private void setPremiumIconVisible(boolean visible) {
	    premiumTextIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public final void startEndOfTrialActivity() {
		activity.startEndOfTrialActivity();
	}

	public final void setToggleLayoutVisible(boolean visible) {
		toggleEnabledLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The listener is removed before setChecked so that setting the state from code fires no
	 * listener; the new listener is attached afterward. The label is rendered as HTML.
	 */
	public final void setToggleState(boolean enabled, String labelText, CompoundButton.OnCheckedChangeListener checkLis) {
		// The switch padding is given in pixels.
		toggleEnabledSwitch.setSwitchPadding(40);
		toggleEnabledSwitch.setOnCheckedChangeListener(null);
		toggleEnabledSwitch.setChecked(enabled);
		toggleEnabledSwitch.setOnCheckedChangeListener(checkLis);
		toggleEnabledLabel.setText(Html.fromHtml(labelText));
	}

	public final void openSupportRequest() {
		activity.startSupportRequestActivity();
	}

	public final void openSubscriptions() {
        // Builds the subscriptions intent from the application context with the tag "subscribe",
        // and starts it from the activity.
        activity.startActivity(SubscriptionsActivity.createIntent(activity.getApplicationContext(), "subscribe"));
	}
}
