package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.common.billing.LicenseRefreshManager;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.common.billing.provider.exception.BillingException;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * An intent service that works on the licences of one product: each intent refreshes them through
 * the product manager (when the refresh interval says so) and hands the holder to the subclass.
 */
public abstract class BaseProductIntentService extends IntentService {

	protected static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(BaseProductIntentService.class.getSimpleName());

	@Inject
	protected SettingsStore moboSharedPrefs;

	@Inject
	protected ClientContext clientContext;

	@Inject
	protected DataUsageDataSourceFactory dataUsageDataSourceFactory;

	protected ProductManager productManager;

	public BaseProductIntentService(String name) {
		super(name);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (!canHandleIntent()) {
			LOGGER.warn("intent not handled: {}", intent);
			return;
		}
		try {
			LicenseHolder holder = new LicenseRefreshManager(getProductManager(), moboSharedPrefs, dataUsageDataSourceFactory)
					.refreshLicenses(false);
			onHandleIntent(holder, intent);
		} catch (BillingException e) {
			LOGGER.error("could not refresh licenses", e);
		}
	}

	/** Ends the product manager's providers, so no Play client stays bound after the service. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (productManager != null) {
			productManager.shutdown();
		}
	}

	/** Whether this service handles intents now; a subclass narrows it. */
	public boolean canHandleIntent() {
		return true;
	}

	public abstract ProductManager getProductManager();

	public abstract void onHandleIntent(LicenseHolder holder, Intent intent);
}
