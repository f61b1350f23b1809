/*
 * Connects the app's licensing layer to the Google Play In-app Billing service. dispatchEvent
 * binds the service and, once the connection callback confirms in-app support, sets
 * billingInitialized; every other entry point first polls that flag through awaitInitialization
 * before using billingService. A purchase stores its callback, request code and license in
 * inherited fields, launches the Play buy intent, and handleResult later reads those same fields
 * when the activity result returns. queryPurchases reads the owned items that queryProvider,
 * findLicenses, validateLicenses and launchAlreadyOwnedFlow match by SKU against local licenses.
 * Server reports run on the shared executor, and a failed report schedules a retry service.
 * shutdown unbinds the service and clears the state so binding can start again.
 */
package com.velledex.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.SettingsStore;
import com.velledex.common.billing.events.BillingEvent;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.common.billing2.LicenseManager;
import com.velledex.common.billing.model.InAppPurchase;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.settings.PreferenceKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;

/**
 * Relies on members not declared in this class (logger, context, settings, executor,
 * callbackHandler, pendingCount, cachedLicense, productCategory, PERPETUAL_TYPE, SUBSCRIPTION_TYPE
 * and the license helpers), which come from BaseBillingProvider or its parents.
 */
public class GooglePlayBillingProvider extends BaseBillingProvider {

	/**
	 * Set by onServiceConnected and cleared on disconnect and in shutdown; callers dereference it
	 * only after awaitInitialization has returned true.
	 */
	private IInAppBillingService billingService;
	
	/**
	 * Becomes true only when the subscription support check returns OK.
	 */
	private boolean subscriptionsSupported;

	/**
	 * Written on the service-connection callback and polled by awaitInitialization from whichever
	 * thread calls the billing methods; shutdown resets it to false.
	 */
	private boolean billingInitialized;
	
	/**
	 * Kept so shutdown can unbind exactly the connection that dispatchEvent bound.
	 */
	private ServiceConnection billingServiceConnection;
	
	/**
	 * Product type passed to the last purchase call; handleResult uses it to build the
	 * InAppPurchase from the returned JSON.
	 */
	private String pendingItemType;
	

	/**
	 * Bundle keys for the buy PendingIntent and for the two parallel lists of purchase JSON and
	 * signatures that getPurchases returns.
	 */
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	
	/**
	 * Passes null for every dependency, so dispatchEvent on such an instance reports
	 * BILLING_UNAVAILABLE through its context null check unless the superclass supplies a context.
	 */
	protected GooglePlayBillingProvider() {
		super(null, null, null, null, null, null, null);
	}

	public GooglePlayBillingProvider(Context context, ClientContext clientContext, DataUsageDataSourceFactory dataUsageDataSourceFactory,
			SettingsStore settingsStore, BillingManagerFactory billingManagerFactory, ProductCategory productCategory,
			PlatformRestrictions restrictions) {
		super(context, clientContext, dataUsageDataSourceFactory, settingsStore, billingManagerFactory, productCategory, restrictions);
	}


	/**
	 * Waits up to about five seconds for the billing service to be connected.
	 */
	private boolean awaitInitialization() {
		// Polls every 500 ms. times is incremented after each sleep and the loop breaks once it
		// exceeds 10, so at most 11 sleeps (about 5.5 s) occur. An interrupt is only logged, and
		// polling continues.
		int times = 0;
		while (this.billingInitialized == false) {

			try {
				Thread.sleep(500);

			} catch (InterruptedException e) {
				logger.error("error", e);
			}
			times += 1;
			if (times > 10) {
				break;
			}
		}

		// The flag is read again because the loop may have ended through the break rather than
		// through the flag turning true.
		if (this.billingInitialized == false) {
			logger.error("google billing was not initialized.");
		}

		return billingInitialized;
	}
	
	@Override
	public final List<License> findLicenses(
			License license) {
		// Returns null when billing is not ready or no subscriptions are owned; otherwise the
		// token of the first subscription whose SKU equals the license id is handed to
		// super.unsubscribe, or null if none matches.
		logger.debug("unsubscribe licenseId={}", license.getLicenseId());
		boolean isGoogleBillingInitialized = awaitInitialization();
		
		if (!isGoogleBillingInitialized) {
			return null;
		}
		
		List<InAppPurchase> purchasesToReport = queryPurchases(SUBSCRIPTION_TYPE);
	
		if (purchasesToReport.size() <= 0) {
			return null;
		}
		
		String purchaseToken = null;
		for (InAppPurchase purchase : purchasesToReport) {
			
			if (license.getLicenseId().equals(purchase.getSku())) {
				purchaseToken = purchase.getToken();
				break;
			}
		}
		
		// Only the returned license with the same id gets a cancellation time stamped and saved;
		// other returned licenses pass through unchanged.
		List<License> updatedLicenses = super.unsubscribe(
				license, purchaseToken);
		
		if (updatedLicenses != null) {
			for (License lic : updatedLicenses) {
				if (license.getLicenseId().equals(
						lic.getLicenseId())) {
					lic.setCancellationTime(System.currentTimeMillis());
					if (!updateLicenseInDb(lic)) {
						logger.error("could not update license in db after unsubscribing.");
					}
				}
			}
		}
		
		return updatedLicenses;
	}

	@Override
	public final boolean queryProvider(
			License license, List<Purchase> purchasesToReport) {
		
		logger.debug(
				"updateLocalLicenseWithProvider licenseId={}",
				license.getLicenseId());

		// Both results leave purchasesToReport unchanged when billing never initialized, and false
		// tells the caller nothing was checked.
		boolean isGoogleBillingInitialized = awaitInitialization();

		if (!isGoogleBillingInitialized) {
			logger.debug(
					"updateLocalLicenseWithProvider licenseId={}, isGoogleBillingInitialized={}",
					license.getLicenseId(),
					"FALSE");
			return false;
		}

		// Queries Play with the item type that licenseTypeKey derives from the license, so
		// perpetual and subscription licenses read different owned lists.
		List<InAppPurchase> providerPurchases = queryPurchases(licenseTypeKey(license));

		if (providerPurchases.size() > 0) {

			for (InAppPurchase purchase : providerPurchases) {
				logger.debug(
						"updateLocalLicenseWithProvider purchase={}, expiration={}",
						license.getLicenseId(), license.getExpirationTime());
				// Every owned purchase of that type is added to the caller's list, but only token
				// and purchase time come from Play; the rest comes from the local license, and the
				// expiration is the license's value from before the recompute below.
				Purchase purchaseToReport = new Purchase(license.getType(),
						context.getPackageName(),
						license.getProductId(), license.getLicenseId(),
						purchase.getToken(), -1, null, null,
						new Date(purchase.getPurchaseTime()), new Date(
								license.getExpirationTime()));
				purchasesToReport.add(purchaseToReport);
				logger.debug(
						"updateLocalLicenseWithProvider purchaseToReport={}",
						purchaseToReport);
				if (license.getLicenseId().equals(purchase.getSku())) {
					int amountOfTimeToExtend;
					
					boolean consumeAfterUpdate;

					// Calendar.DATE and Calendar.MONTH are field ids for cal.add, so the new
					// expiry is the purchase time plus one day for a perpetual item or plus one
					// calendar month for a subscription. Only perpetual items are marked for
					// consumption.
					if (licenseTypeKey(license).equals(PERPETUAL_TYPE)) {
						amountOfTimeToExtend = Calendar.DATE;
						consumeAfterUpdate = true;
					} else if (licenseTypeKey(license).equals(SUBSCRIPTION_TYPE)) {

						amountOfTimeToExtend = Calendar.MONTH;

						// A cancelled or non-renewing subscription gets its cancellation time recorded once
						if ((purchase.getPurchaseState() == InAppPurchase.PurchaseConstants.CANCELED - 1
								|| !purchase.isAutoRenewing()) && license.getCancellationTime() <= 0) {
							license.setCancellationTime(System.currentTimeMillis());
						}

						consumeAfterUpdate = false;
						
					} else {
						logger.error("No known item type found");
						return false;
					}

					// The expiry is recomputed from Play's purchase time rather than extended from
					// the stored expiration, so repeated calls give the same result for the same
					// purchase.
					Date purchaseTime = new Date(purchase.getPurchaseTime());
					Calendar cal = Calendar.getInstance();
					cal.setTime(purchaseTime);

					cal.add(amountOfTimeToExtend, 1);
					long expireDate = cal.getTimeInMillis();

					license.setExpiration((expireDate), true);

					// Fills in the report's expiration when the license carried none (null or
					// zero) before the recompute.
					if (purchaseToReport.getExpirationDate() == null || purchaseToReport.getExpirationDate().getTime() == 0) {
						purchaseToReport.setExpirationDate(new Date (expireDate));
					}
					
					logger.warn("purchase time={}, expirationDate={}", purchase.getPurchaseTime(), expireDate);

					// For an active license, a perpetual purchase is consumed through onEventData
					// after the license is marked active and flagged for update. An inactive
					// license is stored with needsUpdate false.
					if (license.isActive()) {
						markLicenseActive(license);
						license.setNeedsUpdate(true);
						
						if (consumeAfterUpdate) { 
							onEventData(purchase);
						}
					} else {
						license.setNeedsUpdate(false);
					}
						
					// Returns on the first SKU match, so purchases later in the list are not added
					// to purchasesToReport.
					return updateLicenseInDb(license);
				}
			}
		} else {
			logger.debug("no purchases found");
			// With no owned items of this type, the license is saved through
			// saveLicenseWithoutPurchase and the method still returns true.
			saveLicenseWithoutPurchase(license);
		}
		
		return true;
	}


	
	/**
	 * Binds to the Google Play billing service and reports the setup result
	 * to the given listener.
	 */
	@Override
	public final void dispatchEvent(final BillingEvent billingEvent) {
	
		// A second call after a successful setup does not rebind; it just reports OK again to the
		// new listener.
		if (this.billingInitialized) {
			logger.warn("Google billing already initialized");
			if (billingEvent != null) {
				billingEvent.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
			}
			return;
		}
		
		logger.warn("initializing google play billing");

		// onServiceConnected requires in-app support first; any other result is reported and
		// leaves billingInitialized false. A failing subscription check is reported too, yet
		// initialization still completes and OK is reported at the end, so that listener hears
		// twice.
		this.billingServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				logger.warn("billing service disconnected.");
				
				// Only the service reference is cleared here; billingInitialized keeps its value
				// until shutdown.
				billingService = null;
			}

			@Override
			public final void onServiceConnected(final ComponentName name,
					final IBinder service) {
				
				logger.warn("billing service connected");
				
				billingService = IInAppBillingService.Stub
						.asInterface(service);

				String packageName = context.getPackageName();
				try {
					// Passes 3 as the billing API version, the same version used by every other
					// service call in this class.
					BillingResponse inAppSupported = BillingResponse
							.fromCode(billingService.isBillingSupported(3,
									packageName, LicenseManager.PERPETUAL_TYPE));

					if (inAppSupported != BillingResponse.BILLING_RESPONSE_RESULT_OK) {
						if (billingEvent != null) {
							billingEvent.onBillingSetupFinished(inAppSupported);
						}
						return;
					}

					BillingResponse subsSupported = BillingResponse
							.fromCode(billingService.isBillingSupported(3,
									packageName, LicenseManager.SUBSCRIPTION_TYPE));

					if (subsSupported == BillingResponse.BILLING_RESPONSE_RESULT_OK) {

						subscriptionsSupported = true;
					} else {
						if (billingEvent != null) {
							billingEvent.onBillingSetupFinished(subsSupported);
						}
					}

					// Set before the final OK callback, so threads waiting in awaitInitialization
					// can proceed from this point.
					GooglePlayBillingProvider.this.billingInitialized = true;

				} catch (RemoteException e) {

					// A RemoteException during the support checks leaves billingInitialized false,
					// so later calls time out in awaitInitialization.
					logger.error("initializeBilling error", e);
					if (billingEvent != null) {
						billingEvent.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
					}
					return;

				}

				if (billingEvent != null) {
					billingEvent.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
				}

			}
		};
		
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes it explicit, which bindService
		// requires on newer Android versions.
		serviceIntent.setPackage("com.android.vending");
		if (context != null) {
			// When no service resolves for the intent, the listener gets BILLING_UNAVAILABLE
			// without any bind attempt.
			List<ResolveInfo> intentServices = context
					.getPackageManager().queryIntentServices(serviceIntent, 0);
			if (!intentServices.isEmpty()) {
				context.bindService(serviceIntent, this.billingServiceConnection,
						Context.BIND_AUTO_CREATE);			
			} else {
				if (billingEvent != null) {
					billingEvent.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
				}			
			}
		} else {
			if (billingEvent != null) {
				billingEvent.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			}	
		}

	}

	/**
	 * Shuts down the executor and unbinds the billing service.
	 */
	@Override
	public final void shutdown() {
		// shutdownNow interrupts running executor tasks and drops any tasks that are still queued,
		// such as report or already-owned flows.
		executor.shutdownNow();
		
		if (this.billingServiceConnection != null && context != null) {
			try {
				// unbindService throws IllegalArgumentException when the connection is not
				// registered, for example after a failed bind; that case is only logged.
				context.unbindService(this.billingServiceConnection);
			} catch (IllegalArgumentException e) {
				logger.warn("terminate error", e);
			}
		}
		this.billingInitialized = false;
		this.billingServiceConnection = null;
		this.billingService = null;
	}
	
	@Override
	public final boolean purchase(Activity activity, final ProductForClient prod,
			final License newLicense, String productType, int requestCode, final PurchaseCallback purchaseCallback) {
		// These inherited fields are written before the initialization wait, so handleResult can
		// match the request code and reach this callback and license. Every path of this method
		// returns false; the outcome is delivered only through the callback.
		this.callbackHandler = purchaseCallback;
		this.pendingCount = requestCode;
		this.cachedLicense = newLicense;

		boolean isGoogleBillingInitialized = awaitInitialization();

		if (!isGoogleBillingInitialized) {
			logger.warn(
					"purchase: licenseId={}, requestCode={}, isGoogleBillingInitialized()=FALSE",
					newLicense.getLicenseId(), requestCode);
			if (purchaseCallback != null) {
				purchaseCallback.onPurchaseResult(
						BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
			}
			return false;
		}
		

		this.pendingItemType = productType;
				
		BillingResponse responseCode = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
		try {
			Context context = activity.getApplicationContext();
			logger.warn(
					"Constructing buy intent: sku: {}, itemType: {}, activity: {}",
					newLicense.getLicenseId(), productType, activity.getClass().getName());
			// The license id serves as both the SKU and the developer payload of the buy intent.
			Bundle buyIntentBundle = billingService.getBuyIntent(3,
					context.getPackageName(), newLicense.getLicenseId(), productType,
					newLicense.getLicenseId());

			responseCode = getResponseCodeFromBundle(buyIntentBundle);

			if (responseCode != BillingResponse.BILLING_RESPONSE_RESULT_OK) {
				// An already-owned item is handed to launchAlreadyOwnedFlow on the executor, which
				// reports to the callback later from that thread.
				if (responseCode == BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					logger.error("item already owned, does the server know that? ");
					Runnable verifyRegisteredRunnable = new Runnable() {
						
						@Override
						public void run() {
							launchAlreadyOwnedFlow(prod, newLicense, purchaseCallback);
						}
					};
					executor.execute(verifyRegisteredRunnable);		
					
					return false;
				}

				logger.error("error while getting buy bundle");
				if (purchaseCallback != null) {
					purchaseCallback.onPurchaseResult(responseCode, null);
				}
				return false;
			}

			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable(RESPONSE_BUY_INTENT);
			logger.warn("startIntentSenderForResult: requestCode={}",
					requestCode);
			// Play's result comes back through the activity's result handling with this
			// requestCode, which handleResult compares against pendingCount.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					requestCode, new Intent(), 0, 0, 0);
			return false;
		} catch (RemoteException e) {
			// The callback gets whatever responseCode held when the exception was thrown: ERROR if
			// getBuyIntent failed, or the bundle's code if the launch failed.
			logger.error(
					"Remote exception while starting purchase flow.", e);
					if (purchaseCallback != null) {
						purchaseCallback.onPurchaseResult(responseCode, null);
					}
		} catch (IntentSender.SendIntentException e) {
			logger.error(
					"SendIntentException while starting purchase flow.", e);
					if (purchaseCallback != null) {
						purchaseCallback.onPurchaseResult(responseCode, null);
					}
		}

		return false;
	}
	
	@Override
	public final void queuePurchase(final InAppPurchase purchase,
			final License license, final PurchaseCallback callback,
			final int billingResponseCode) {
		// A null purchase is rejected right away on the calling thread instead of failing later
		// inside the executor task.
		if (purchase == null) {
			throw new NullPointerException(
					"purchase cannot be null.");
		}

		logger.debug("reportPurchaseToMmcAsync licenseId={}, requestCode={}",
				license.getLicenseId(), Integer.valueOf(billingResponseCode));

		Runnable purchaseWithMMCTask = new Runnable() {
			@Override
			public void run() {
				// queryLicenses reports the purchase to the server. A non-empty result is saved
				// locally; an empty or null one clears PURCHASE_TO_MMC_STATE_KNOWN, schedules the
				// retry service and falls back to the licenses stored for the product.
				List<License> addedOrUpdatedLicenses = queryLicenses(purchase,  license);
				BillingResponse response;
				
				if (addedOrUpdatedLicenses != null && addedOrUpdatedLicenses.size() > 0) {
					
					response = BillingResponse.BILLING_RESPONSE_RESULT_OK;
					if (!updateLicensesInDb(addedOrUpdatedLicenses)) {
						logger.error("could not update licenses in db.");
					}
				} else {
					logger.error("problem reaching mmc, launching retry logic.");
					settings.putBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN,
							false);
					scheduleRetry();	
										
					// The response is OK on both branches, so the caller is not told that the
					// server report is still pending; the settings flag and the retry service
					// carry that state instead.
					response = BillingResponse.BILLING_RESPONSE_RESULT_OK;
					addedOrUpdatedLicenses = getLicensesFromDb(license.getProductId());
				}
				
				if (callback != null) {
					// callback(null) runs before notifyCallback, so a callback sees both calls in
					// that order.
					callback.callback(null);
				}
				
				notifyCallback(callback, response,
						addedOrUpdatedLicenses);
			}

		};
		executor.execute(purchaseWithMMCTask);
	}

	public final List<InAppPurchase> queryPurchases(String productType) {
		List<InAppPurchase> purchasesToReport = new ArrayList<InAppPurchase>();

		String continuationToken = null;
		do {
			try {
				// Owned items are fetched for one product type at a time. Any non-OK response ends
				// the loop and returns the purchases collected so far, possibly an empty list.
				Bundle ownedItems = billingService.getPurchases(3,
						context.getPackageName(), productType, continuationToken);

				BillingResponse response = getResponseCodeFromBundle(ownedItems);
				if (response != BillingResponse.BILLING_RESPONSE_RESULT_OK) {
					// Turns the code into text for the log. For example, code 3 picks "3:Billing
					// Unavailable", and code 12, past the last entry, becomes "12:Unknown".
					int code = response.getCode();
					String[] descriptions = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned"
							.split("/");
					String description = code >= 0 && code < descriptions.length
							? descriptions[code]
							: String.valueOf(code) + ":Unknown";
					logger.error(
							"error querying for purchases for response: "
									+ response.getCode() + " : " + description);
					break;
				}

				// Missing keys are only logged; the lists are still read, and a null list just
				// skips the parsing.
				if (!ownedItems
						.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
					logger.error("bundle does not contain RESPONSE_INAPP_ITEM_LIST");
				}
				if (!ownedItems
						.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
					logger.error("bundle does not contain RESPONSE_INAPP_PURCHASE_DATA_LIST");
				}
				if (!ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
					logger.error("bundle does not contain RESPONSE_INAPP_SIGNATURE_LIST");
				}

				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems
						.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

				if (purchaseDataList != null && signatureList != null) {

					// Data and signature entries are paired by index, so both lists must have the
					// same length.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						InAppPurchase purchase = new InAppPurchase(
								productType, purchaseDataList.get(i),
								signatureList.get(i));
						purchasesToReport.add(purchase);

						logger.debug("purchase: " + purchase.toString());
					}
				}
			} catch (RemoteException e) {
				logger.error("error while querying google billing purchases",
						e);
				break;
			} catch (JSONException e) {
				logger.error("error while querying google billing purchases",
						e);
				break;
			}
		} while (!TextUtils.isEmpty(continuationToken));

		return purchasesToReport;
	}

	@Override
	public final void onStop() {
		logger.error("This method is not supported with this billing provider");
	}

	@Override
	public final ProductBillingMethod getBillingMethod() {
		return ProductBillingMethod.GOOGLE_PLAY_STORE;
	}

	@Override
	public final void onEventData(Object purchaseObj) {
		logger.debug("consume(purchase)");
		
		boolean isGoogleBillingInitialized = awaitInitialization();

		if (isGoogleBillingInitialized == false && callbackHandler != null) {
			callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
				return;
		}
		
		InAppPurchase purchase = (InAppPurchase) purchaseObj;

		String token = purchase.getToken();
		String sku = purchase.getSku();

		// An empty or null token is only logged; consumePurchase is still called with it.
		if (token == null || token.equals("")) {
			logger.error("null or emptry token");
		}
		try {
			int response = billingService.consumePurchase(3,
					context.getPackageName(), token);

			// A failed consume is logged and not retried here; the purchase stays owned on Play.
			if (response == BillingResponse.BILLING_RESPONSE_RESULT_OK.getCode()) {
				logger.warn("consumption successful.");
			} else {
				logger.error("could not consume product " + sku
						+ ", try again later");
			}
		} catch (RemoteException e1) {
			logger.error("remoteException", e1);
		} 
	}

	@Override
	public final boolean handleResult(int requestCode, int resultCode,
			Object data) {
		
		// A null data argument also fails the instanceof test, so it throws as well.
		if ((data instanceof Intent) == false) { 
			throw new IllegalArgumentException("Illegal Argument Activity Result Intent");
		}
		
		Intent dataIntent = (Intent) data;
		
		// Returning false for another request code lets the caller pass the result on to some
		// other handler.
		if (this.pendingCount != requestCode) {
			return false;
		}
		
		boolean isGoogleBillingInitialized = awaitInitialization();

		if (!isGoogleBillingInitialized) {
			if (callbackHandler != null) {
				BillingResponse responseCode = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
				
				callbackHandler.onPurchaseResult(responseCode, null);
			}
			return true;
		}
		
		if (dataIntent == null) {
			logger.error("Null data in handleActivityResult.");

			if (callbackHandler != null) {
				callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
			}
			return true;
		}
		
		BillingResponse responseCode = getResponseCodeFromIntent(dataIntent);
		String purchaseData = dataIntent
				.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = dataIntent
				.getStringExtra("INAPP_DATA_SIGNATURE");
		logger.debug(
				"dataSignature: " + dataSignature);
		logger.debug(
				"purchaseData: " + purchaseData);

		// Branches: RESULT_OK with a Play OK code goes on to parsing; RESULT_OK with any other
		// code reports ERROR; RESULT_CANCELED reports USER_CANCELED; anything else reports ERROR.
		// Every branch for a matching request code returns true.
		if (resultCode == android.app.Activity.RESULT_OK 
				&& responseCode == BillingResponse.BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				logger.error("purchaseData or dataSignature is null.");
				
				if (callbackHandler != null) {
					callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
					return true;
				}
			}

			InAppPurchase purchase;
			try {
				// Builds the purchase with the item type and license saved by the purchase call,
				// so this only works for the purchase that most recently set pendingCount.
				purchase = new InAppPurchase(this.pendingItemType, purchaseData,
						dataSignature);
				
				updateAndSyncAfterPurchase(purchase, cachedLicense, callbackHandler, true,
						requestCode);
				return true;
			} catch (JSONException e) {
				logger.error("failed to parse purchase data.");
				if (callbackHandler != null) {
					callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
					return true;
				}
			}
		} else if (resultCode == android.app.Activity.RESULT_OK) {
			if (callbackHandler != null) {
				callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
			}
		} else if (resultCode == android.app.Activity.RESULT_CANCELED) {

			logger.error("purchase cancelled");
			if (callbackHandler != null) {
				callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_USER_CANCELED, null);
			}
		} else {
			logger.error("purchase failed. Result code: "
					+ resultCode);
			if (callbackHandler != null) {
				callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
			}
		}
			
		return true;	
	}


	@Override
	public final void updateAndSyncAfterPurchase(InAppPurchase purchase,
			License license,
			PurchaseCallback purchaseCallback, boolean notifyManagedLicenseRunnables,
			int requestCode) {
		
		// Resets the cancellation time on cachedLicense to zero so that queryProvider, whose check
		// needs a value of zero or less, can record a later cancellation of this renewed
		// subscription.
		if (licenseTypeKey(license).equals(SUBSCRIPTION_TYPE)) {
			cachedLicense.setCancellationTime(0L);
		}
		
		super.updateAndSyncAfterPurchase(purchase, license,
					purchaseCallback, notifyManagedLicenseRunnables,
					requestCode);
	}

	@Override
	public final boolean validateLicenses(List<License> licenses){	
		logger.warn("syncPurchasesWithGooglePlay");
				
		// Re-reports only inactive licenses that Play shows as owned. success starts true, and any
		// failed report or save turns it false while the loop goes on with the remaining licenses.
		boolean isGoogleBillingInitialized = awaitInitialization();

		if (!isGoogleBillingInitialized) {
			return false;
		}
		
		boolean success = true;
		for (License license : licenses) {

			if (license.isActive()) {
				continue;
			}

			// Play is queried again for each inactive license, with that license's own item type.
			List<InAppPurchase> purchases = queryPurchases(licenseTypeKey(license));
			for (InAppPurchase purchase : purchases) {
				if (purchase.getSku().equals(license.getLicenseId())) {
					logger.debug("license: " + license.getLicenseId() + " was not purchased at the mmc, retrying...");
					List<License> addedOrUpdatedLicenses = queryLicenses(purchase,  license);
					
					if (addedOrUpdatedLicenses != null && addedOrUpdatedLicenses.size() > 0) {
						logger.debug(license.getLicenseId() + " was purchased successfully, updating sqlite db.");
						// The &= keeps an earlier failure, so one later success cannot turn
						// success back to true.
						success &= updateLicenseInDb(license);
						if (success) {
							logger.debug("sqlite update was successful.");
						} else {
							logger.debug("error updating " + license.getLicenseId() + " in the sqlite db.");
						}
					} else {
						logger.debug("failed to purchase or verify " + license.getLicenseId());
						success = false;
					}
	
				}
			}
		}	
		
		return success;
	}

	/**
	 * Handles an item that Google Play reports as already owned: recomputes the
	 * license expiration from the owned purchase and reports it to the server.
	 */
	private void launchAlreadyOwnedFlow(ProductForClient client, License license,
			PurchaseCallback callback) {
		// Every exit notifies the callback once: errorResponse when the item type is unknown, no
		// stored licenses exist, or no owned SKU matches; OK once a matching token exists, whether
		// or not the server report succeeded.
		BillingResponse errorResponse = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
		String itemType = licenseTypeKey(license);
		logger.warn("launchAlreadyOwnedFlow for license: " + license.getLicenseId() + ", itemType: " + itemType);
		String purchaseToken = null;
		if (itemType == null) {
			notifyCallback(callback, errorResponse, null);
			return;
		}

		List<InAppPurchase> purchases = queryPurchases(licenseTypeKey(license));
		if (purchases.size() < 0) {
			notifyCallback(callback, errorResponse, null);
			return;
		}

		for (InAppPurchase purchase : purchases) {
			logger.warn("purchase: " + purchase.toString());
		}

		// Local licenses for the product are loaded with false as the second argument; an empty or
		// null result skips all matching and reports an error.
		List<License> licenses = getLicenses2(client.getProductId(), false);
		if (licenses != null && licenses.size() > 0) {
			InAppPurchase ownedPurchase = null;
			for (InAppPurchase purchase : purchases) {
				// SKUs are compared without case here, while queryProvider and validateLicenses
				// compare with case.
				if (!purchase.getSku().equalsIgnoreCase(license.getLicenseId())) {
					continue;
				}
				ownedPurchase = purchase;
				purchaseToken = purchase.getToken();
				long purchaseTime = purchase.getPurchaseTime();
				ProductCategory category = productCategory;
				int licenseLevel = license.type;
				long expirationTime;
				// Only SECURE_WIFI has expiration rules, chosen by the license level; an unknown
				// level yields -1, and any other category expires at the current time.
				if (category == ProductCategory.SECURE_WIFI) {
					Date date = new Date(purchaseTime);
					if (licenseLevel == 100) {
						expirationTime = CookieDomainUtil.calculateExpiration(date, null, null, 1, null, null, null, null);
					} else if (licenseLevel == 200) {
						expirationTime = CookieDomainUtil.calculateExpiration(date, 1, null, null, null, null, null, null);
					} else if (licenseLevel == 300) {
						expirationTime = CookieDomainUtil.calculateExpiration(date, 12, null, null, null, null, null, null);
					} else {
						logger.error("No licenseLevel found: " + licenseLevel);
						expirationTime = -1L;
					}
				} else {
					logger.error("No product category " + category.toString() + " found for licenseLevel: " + licenseLevel);
					expirationTime = System.currentTimeMillis();
				}
				license.setExpiration(expirationTime, true);
				license.setNeedsUpdate(false);
				break;
			}

			// The license is saved even when no SKU matched and its expiration was left unchanged.
			if (!updateLicenseInDb(license)) {
				logger.error("Could not update license in DB.");
			}

			if (purchaseToken != null && licenses != null && licenses.size() > 0) {
				// The owned purchase is re-reported to the server. On success the returned
				// licenses are saved and a perpetual item is consumed; on failure the state flag
				// is cleared and the retry service is scheduled, as in queuePurchase.
				List<License> reportedLicenses = queryLicenses(ownedPurchase, license);
				if (reportedLicenses != null && reportedLicenses.size() > 0) {
					if (!updateLicensesInDb(reportedLicenses)) {
						logger.error("could not update licenses in db.");
					}
					if (itemType.equals(PERPETUAL_TYPE)) {
						onEventData(ownedPurchase);
					}
				} else {
					logger.error("could not make purchase with mmc, launching retry logic.");
					settings.putBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, false);
					scheduleRetry();
				}
				notifyCallback(callback, BillingResponse.BILLING_RESPONSE_RESULT_OK, licenses);
				return;
			}
			notifyCallback(callback, errorResponse, licenses);
			return;
		}

		logger.error("getLicenses returned null or empty license list.");
		notifyCallback(callback, errorResponse, licenses);
	}


	private void scheduleRetry() {
		// Hands the retry to RetryServerIntentService through its static schedule helper, using
		// this provider's context.
		RetryServerIntentService.schedule(context, RetryServerIntentService.class);
	}
}
