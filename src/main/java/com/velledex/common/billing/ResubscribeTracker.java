/*
 * Records licenses that should be resubscribed, storing them as a string set under
 * LICENSES_TO_RESUBSCRIBE in the settings store. Each license becomes a key made of its lowercased
 * product id followed by its lowercased license id. addResubscribe writes a key only when
 * isPendingResubscribe does not already find it.
 */
package com.velledex.common.billing;

import com.velledex.License;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class ResubscribeTracker {
	
	static final Logger LOG = LoggerProvider.INSTANCE.getLogger(ResubscribeTracker.class.getSimpleName());
	
	final SettingsStore preferences;
	
	public ResubscribeTracker(final SettingsStore preferences) {
		this.preferences = preferences;
	}
	
	public final void addResubscribe(final License license) {
		if (!isPendingResubscribe(license)) {
			// Built as a fresh copy, so the set returned by the store is not changed in place
			// before it is written back.
			final Set<String> keys = new HashSet<String>();
			final Set<String> stored = preferences.getStringSet(PreferenceKey.LICENSES_TO_RESUBSCRIBE);
			if (stored != null) {
				keys.addAll(stored);
			}
			keys.add(keyOf(license));
			preferences.put(PreferenceKey.LICENSES_TO_RESUBSCRIBE, keys);
			LOG.warn("Will resubscribe {}", license.licenseId);
		}
	}
	
	public final boolean isPendingResubscribe(final License license) {
		final Set<String> keys = preferences.getStringSet(PreferenceKey.LICENSES_TO_RESUBSCRIBE);
		if (keys == null) {
			return false;
		}
		return keys.contains(keyOf(license));
	}
	
	private static String keyOf(final License license) {
		// Example: productId "Ab" and licenseId "C1" give "abc1". There is no separator, and a
		// null id throws.
		return license.productId.toLowerCase() + license.licenseId.toLowerCase();
	}
}
