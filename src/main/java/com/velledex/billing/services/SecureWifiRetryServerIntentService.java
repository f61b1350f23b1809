package com.velledex.billing.services;

/**
 * The retry service of the Secure Wi-Fi product.
 */
public class SecureWifiRetryServerIntentService extends RetryServerIntentService {

	public SecureWifiRetryServerIntentService() {
		super(SecureWifiRetryServerIntentService.class.getSimpleName());
	}
}
