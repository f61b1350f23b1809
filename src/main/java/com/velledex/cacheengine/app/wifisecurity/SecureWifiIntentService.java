/*
 * Decides, for each license-carrying intent the base service passes in, whether to turn on secure
 * Wi-Fi and which prompt, if any, to show for the current network. The license holder is used to
 * refresh the stored licenses, to work out the active state and to keep the products for a
 * purchase prompt; when the license server was unreachable, the saved state is used instead. The
 * decision then goes through a chain of early returns: SSIDs exempted by the do-not-warn store, an
 * unlicensed purchase prompt limited by a stored timestamp, networks outside secured-Wi-Fi
 * protection, auto-secured networks, and finally a heads-up notification on connection-change
 * events. alertUnsecuredWifiPurchase holds the shared purchase-prompt checks; it starts the
 * activity directly up to API 28 and sends a notification above that.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;
import android.os.Build;

import com.velledex.License;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.util.NetworkUtils;
import com.velledex.cacheengine.manager.LicenseChecker;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver.SecureWifiAction;
import com.velledex.common.billing.LicenseRefreshManager;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.common.app.AppConfig2;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.CaptivePortalDetector;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.PurchasePromptChecker;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SystemEvents.SystemEventType;
import com.velledex.util.IntentParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class SecureWifiIntentService extends BaseProductIntentService {

	@Inject
	protected DataUsageDataSourceFactory eventTracker;

	@Inject
	protected TelephonyManager2 serviceConfig;

	@Inject
	protected CaptivePortalState wifiHelper;

	@Inject
	protected ProductManagerFactory productManagerFactory;

	@Inject
	protected ConnectionPolicy connectivityHelper;

	@Inject
	protected ServiceManagerState eventDispatcher;

	@Inject
	protected ForegroundAppHandler proxyServer;

	@Inject
	protected NetworkMonitor proxyConfig;

	@Inject
	protected NetworkInfoProvider networkInfoProvider;

	@Inject
	protected PlatformRestrictions clientContextFactory;

	@Inject
	protected AppConfig2 appConfig;

	@Inject
	protected LicenseChecker licenseChecker;

	/**
	 * Created in onCreate rather than injected; it records every start intent before that intent
	 * is handled.
	 */
	protected IntentParser intentTracker;

	/**
	 * Products from the latest license holder, kept so alertUnsecuredWifiPurchase can put them
	 * into the purchase activity's intent; null until the first intent is handled.
	 */
	private Set<ProductForClient> pendingProducts;

	public SecureWifiIntentService() {
		super(SecureWifiIntentService.class.getSimpleName());
	}

	@Override
	public void onCreate() {

		// track intents received
		intentTracker = new IntentParser(this);
		// The tracker is built and given a null start intent before injection and before the
		// superclass onCreate runs.
		intentTracker.handleStartIntent(null);

		// dependency injection
		CacheEngineComponent component = (CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext())
				.getComponent();
		// Injection finishes before super.onCreate, so the injected fields are already set when
		// the base class setup runs.
		component.inject(this);

		super.onCreate();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		intentTracker.handleStartIntent(intent);
		super.onHandleIntent(intent);
	}

	@Override
	public ProductManager getProductManager() {
		// Lazily creates the SECURE_WIFI product manager on the first call and returns the same
		// one afterwards.
		if (productManager == null) {
			productManager = productManagerFactory.createProductManager(ProductCategory.SECURE_WIFI, true);
		}

		return productManager;
	}

	@Override
	public void onHandleIntent(LicenseHolder lcc, Intent intent) {

		// The trigger is read from the int extra "extraInfo" as an index; a missing extra falls
		// back to UNKNOWN's ordinal.
		SystemEventType origEvent = SystemEventType.fromIndex(intent.getIntExtra("extraInfo",
				SystemEventType.UNKNOWN.ordinal()));

		LOGGER.warn("SWFIntentSvc: onHandleIntent(): called due to " + origEvent);

		Set<ProductForClient> products = lcc.getProducts();
		List<License> licenses = lcc.getLicenses();
		boolean licenseExpired = lcc.isExpired();
		boolean licenseActive = !licenseExpired;

		// in any case, update the product manager licenses
		LicenseRefreshManager refreshManager = new LicenseRefreshManager(productManager, moboSharedPrefs,
				eventTracker);
		// The refresh runs before any of the early returns below, so stored licenses are updated
		// even when no prompt follows.
		refreshManager.onLicenseRefresh(lcc);

		pendingProducts = products;

		// Stays empty until the do-not-warn check below assigns the current SSID.
		String SSID = "";

		LOGGER.debug("checkWifiAndLicenseState()");

		// if licenses server not reachable, fall back to the last LicenseActive state
		if (!moboSharedPrefs.getBoolean(PreferenceKey.LICENSES_SERVER_REACHABLE)) {
			// With the license server unreachable, the saved LICENSE_ACTIVE replaces the
			// expiry-based value from the holder.
			licenseActive = moboSharedPrefs.getBoolean(PreferenceKey.LICENSE_ACTIVE);
		}

		boolean isCaptivePortal = CaptivePortalDetector.isCaptive();

		// a valid license for secure wi-fi enables it
		if (licenseActive) {

			LOGGER.warn("License active, enabling secure wi-fi");

			// Activation and ServiceManager.onLicensesChanged run before any network check, so a
			// licensed user gets them even when no prompt follows.
			clientContext.activate();

            ServiceManager.onLicensesChanged(moboSharedPrefs, eventDispatcher);
		}

		// The assignment inside the condition is evaluated first on every pass, so SSID holds the
		// current network name from here on. The service stops only when the store says not to
		// warn about this SSID and do-not-warn is enabled; with do-not-warn disabled, the store's
		// answer is ignored.
		if (!wifiHelper.shouldWarnSsid(SSID = wifiHelper.getSsid())
				&& NetworkUtils.isDoNotWarnEnabled(this.getApplicationContext())) {
			LOGGER.warn("should not warn {}", SSID);
			return; // no further action
		}

		// get information about the current network
		String bssid = networkInfoProvider.getCurrentNetwork().getBssid();
		boolean isNetworkSecured = networkInfoProvider.getCurrentNetwork().isSecure();

		ArrayList<SecureWifiAction> primaryActions = new ArrayList<BaseSecureWifiHeadsUpNotificationBroadcastReceiver.SecureWifiAction>();
		ArrayList<SecureWifiAction> secondaryActions = new ArrayList<BaseSecureWifiHeadsUpNotificationBroadcastReceiver.SecureWifiAction>();

		// unlicensed on Wi-Fi without captive portal: only offer the purchase,
		// at most once per prompt interval
		if (!NetworkUtils.isDoNotWarnEnabled(this.getApplicationContext())
				&& connectivityHelper.getPreferredType().equals(ConnectionType.WIFI) && !isCaptivePortal
				&& !licenseActive) {
            if (PurchasePromptChecker.shouldShowPurchasePrompt(moboSharedPrefs, PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS)) {
				if (alertUnsecuredWifiPurchase(origEvent, isCaptivePortal, licenses, "", primaryActions,
						secondaryActions, bssid, false)) {
                    moboSharedPrefs.putLong(PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
					return;
				}
			}
			return;
		}

		// Reached only when the branch above did not apply: licensed, captive portal, not on
		// Wi-Fi, or do-not-warn enabled. For networks outside secured-Wi-Fi protection it saves
		// licenseActive and fires LICENSES_CHANGE asynchronously. Then it shows the purchase
		// prompt with the real SSID if unlicensed, broadcasts command 301 if licensed with
		// WIFI_PRIVACY off, and otherwise does nothing more.
		if (!moboSharedPrefs.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS)
				|| connectivityHelper.getPreferredType() != ConnectionType.WIFI
				|| !networkInfoProvider.getCurrentNetwork().isSecure()) {

            moboSharedPrefs.putBoolean(PreferenceKey.LICENSE_ACTIVE, licenseActive);
            eventDispatcher.onSystemEventAsync(SystemEventType.LICENSES_CHANGE);

			if (!licenseActive) {

                LOGGER.warn("licenseActive? " + licenseActive + ", trigger? " + origEvent
						+ ", isCaptivePortal? " + isCaptivePortal + ", Security dialog shown? "
                        + moboSharedPrefs.getBoolean(PreferenceKey.SECURITY_DIALOG_SHOWN)
                        + ", secure wifi on? " + moboSharedPrefs.getBoolean(PreferenceKey.WIFI_PRIVACY)
						+ ", connectionType: " + connectivityHelper.getPreferredType() + ", "
						+ networkInfoProvider.getCurrentNetwork().isSecure());

				alertUnsecuredWifiPurchase(origEvent, isCaptivePortal, licenses, SSID, primaryActions,
						secondaryActions, bssid, isNetworkSecured);
                return;
			} else if (!moboSharedPrefs.getBoolean(PreferenceKey.WIFI_PRIVACY)) {
				sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 301));
				return;
			}


            return;
        }

        // secured Wi-Fi that should be protected
        boolean autoSecured = wifiHelper.isAutoSecured(SSID, networkInfoProvider.getCurrentNetwork().isSecure());
        // Added before the branches so every notification below offers removal from auto-secure.
        secondaryActions.add(SecureWifiAction.REMOVE_FROM_AUTO_SECURE);

        // A licensed, auto-secured network only has its state saved and broadcast; no notification
        // is shown.
        if (licenseActive && autoSecured) {
            moboSharedPrefs.putBoolean(PreferenceKey.LICENSE_ACTIVE, licenseActive);
            eventDispatcher.onSystemEventAsync(SystemEventType.LICENSES_CHANGE);
            return;
        }

        // Only connection changes and captive portal logins, and only while warnings are not
        // suppressed, lead to a notification; other triggers end here silently.
        if (isNetworkChangeTrigger(origEvent) && !SecureWifiSettings.warningsSuppressed.get()) {
            if (licenseActive) {
                // ask user to turn on protection or launch vpn
                primaryActions.add(SecureWifiAction.ADD_TO_AUTO_SECURE);
                primaryActions.add(SecureWifiAction.LAUNCH_VPN);
                secondaryActions.add(SecureWifiAction.ADD_DO_NOT_WARN);

                SecureWifiHeadsUpNotificationBroadcastReceiver.showNotification(getApplicationContext(), primaryActions,
                        secondaryActions, wifiHelper, bssid, isNetworkSecured, licenseChecker.getLicenseState(), null);
                return; // no further action
            }

            // Being unlicensed here means do-not-warn is enabled or a captive portal was detected,
            // since otherwise the purchase branch above would already have returned; the prompt
            // time is recorded so the purchase-prompt interval restarts.
            primaryActions.add(SecureWifiAction.LAUNCH_SECURE_WIFI_ACTIVITY);
            secondaryActions.add(SecureWifiAction.ADD_DO_NOT_WARN);
            SecureWifiHeadsUpNotificationBroadcastReceiver.showNotification(getApplicationContext(), primaryActions,
                    secondaryActions, wifiHelper, bssid, isNetworkSecured, licenseChecker.getLicenseState(), null);
            moboSharedPrefs.putLong(PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
        }
	}

	/**
	 * Shared by the handler and alertUnsecuredWifiPurchase, so both react to the same two
	 * triggers.
	 */
	private static boolean isNetworkChangeTrigger(SystemEventType origEvent){
        return origEvent == SystemEventType.CONNECTION_CHANGE
				|| origEvent == SystemEventType.CAPTIVE_PORTAL_LOGGED_IN;
	}

	private boolean alertUnsecuredWifiPurchase(SystemEventType origEvent, boolean isCaptivePortal,
			List<License> licenses, String SSID, ArrayList<SecureWifiAction> primaryActions,
			ArrayList<SecureWifiAction> secondaryActions, String bssid, boolean isNetworkSecured) {

		LOGGER.warn("alertUnsecureWifiPurchase");

		// Every condition must hold. SECURITY_DIALOG_SHOWN blocks only named networks: with the
		// flag true, SSID "" gives (false || true) and passes, while "Home" gives false and stops.
		// The prompt also needs WIFI_PRIVACY on, Wi-Fi preferred, an unsecured network and
		// warnings not suppressed.
		boolean result = isNetworkChangeTrigger(origEvent)
				&& !isCaptivePortal
				// don't bother if we asked this network recently
				&& (!moboSharedPrefs.getBoolean(PreferenceKey.SECURITY_DIALOG_SHOWN) || SSID
						.isEmpty())
                && moboSharedPrefs.getBoolean(PreferenceKey.WIFI_PRIVACY)
				&& connectivityHelper.getPreferredType() == ConnectionType.WIFI
				&& !networkInfoProvider.getCurrentNetwork().isSecure() && !SecureWifiSettings.warningsSuppressed.get();
		if (result) {
			// The flag is set only for a non-empty SSID, so unnamed prompts never block later
			// ones.
			if (!SSID.isEmpty()) {
                moboSharedPrefs.putBoolean(PreferenceKey.SECURITY_DIALOG_SHOWN, true);
			}

			Intent secureWifiNetworkActIntent = new Intent(this, UnsecuredWifiNetworkActivity.class);
			// NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
			// an instance that is already on top of the task.
			secureWifiNetworkActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Products and licenses are copied into ArrayLists to go into the extras; each extra
			// is left out when its source is null.
			if (pendingProducts != null) {
				secureWifiNetworkActIntent.putExtra(BillingManagerFactory.EXTRA_PRODUCTS, new ArrayList<ProductForClient>(
						pendingProducts));
			}
			if (licenses != null) {
				secureWifiNetworkActIntent.putExtra(BillingManagerFactory.EXTRA_LICENSES, new ArrayList<License>(licenses));
			}

			secureWifiNetworkActIntent.putExtra(BillingManagerFactory.EXTRA_SSID, SSID);
			// API 28 and below start the activity at once; newer versions hand the intent to the
			// heads-up notification instead.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				startActivity(secureWifiNetworkActIntent);
			} else {

				// This changes the caller's lists; with do-not-warn disabled, all secondary
				// actions gathered so far are dropped, so the notification carries none of them.
				primaryActions.add(SecureWifiAction.LAUNCH_SECURE_WIFI_ACTIVITY);
				if (!NetworkUtils.isDoNotWarnEnabled(this.getApplicationContext())) {
					secondaryActions.clear();
				} else {
					secondaryActions.add(SecureWifiAction.ADD_DO_NOT_WARN);
				}
				SecureWifiHeadsUpNotificationBroadcastReceiver.showNotification(getApplicationContext(), primaryActions,
						secondaryActions, wifiHelper, bssid, isNetworkSecured, licenseChecker.getLicenseState(), secureWifiNetworkActIntent);
			}
		}
		
		// The result reports whether the checks passed, not whether the user actually saw a
		// prompt.
		return result;
	}

	@Override
	public boolean canHandleIntent() {
		// Controlled only by the ACTIVATE_SECURE_WIFI_PURCHASING preference.
		return moboSharedPrefs.getBoolean(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING);
	}
}
