package com.velledex.billing.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.billing.LicenseRefreshManager;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.common.billing.provider.exception.BillingException;
import com.velledex.settings.PreferenceKey;

import javax.inject.Inject;

/**
 * Retries reporting purchases to the management console after a report failed: the state is
 * taken as known again and the licences are fetched afresh, so the providers report the owned
 * purchases once more (and mark the state unknown again if that fails too).
 */
public class RetryServerIntentService extends BaseProductIntentService {

	static final long RETRY_DELAY_MILLIS = 15 * 60 * 1000L;

	@Inject
	protected ProductManagerFactory productManagerFactory;

	public RetryServerIntentService() {
		this(RetryServerIntentService.class.getSimpleName());
	}

	protected RetryServerIntentService(String name) {
		super(name);
	}

	/** Starts the given retry service once the retry delay has passed. */
	public static void schedule(Context context, Class<? extends RetryServerIntentService> service) {
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, service),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + RETRY_DELAY_MILLIS, pendingIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		moboSharedPrefs.putBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, true);
		try {
			onHandleIntent(getProductManager().getProductHolder(true), intent);
		} catch (BillingException e) {
			LOGGER.error("retry of purchase report failed", e);
			moboSharedPrefs.putBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, false);
			schedule(this, getClass());
		}
	}

	@Override
	public ProductManager getProductManager() {
		if (productManager == null) {
			productManager = productManagerFactory.createProductManager(ProductCategory.SECURE_WIFI, true);
		}
		return productManager;
	}

	@Override
	public void onHandleIntent(LicenseHolder holder, Intent intent) {
		new LicenseRefreshManager(productManager, moboSharedPrefs, dataUsageDataSourceFactory).onLicenseRefresh(holder);
	}
}
