package com.velledex.cacheengine.manager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import com.velledex.settings.logging.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

/**
 * The user restriction on configuring tethering. Setting it takes this app as the device's (or
 * profile's) owner; otherwise the request is logged and nothing changes.
 */
final class TetheringControl {

	private static final Logger log = LoggerProvider.INSTANCE.getLogger(TetheringControl.class.getSimpleName());

	private TetheringControl() {
	}

	static boolean isRestricted(Context context) {
		UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
		return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING);
	}

	static void setRestricted(Context context, boolean restricted) {
		DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> admins = policyManager == null ? null : policyManager.getActiveAdmins();
		if (admins != null) {
			for (ComponentName admin : admins) {
				if (admin.getPackageName().equals(context.getPackageName())) {
					try {
						if (restricted) {
							policyManager.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_TETHERING);
						} else {
							policyManager.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_TETHERING);
						}
						return;
					} catch (SecurityException e) {
						log.warn("Tethering restriction not changed: {}", e.getMessage());
						return;
					}
				}
			}
		}
		log.warn("Tethering restriction not changed: the app is no device administrator");
	}
}
