package com.velledex.cache;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ProductBillingMethod;

import java.util.Collections;
import java.util.List;

/**
 * The device and subscriber details the management console registers with, read from Android's
 * TelephonyManager. A value that cannot be read (no SIM, no permission) is MISSING.
 */
public class TelephonyManager2 {
    public static final String MISSING = "NULL";

    private final Context context;

    public TelephonyManager2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean isMissing(String value) {
        return value == null || MISSING.equals(value);
    }

    /** The permissions the details need. */
    public List<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.READ_PHONE_STATE);
    }

    /** An agent that is not registered yet waits for the phone-state permission to be granted. */
    public boolean needsPhoneStatePermission(String agentGuid) {
        return (agentGuid == null || agentGuid.isEmpty()) && !hasPhoneStatePermission();
    }

    /** The SIM's phone number; normalized, only its digits and a leading '+' are kept. */
    public String getPhoneNumber(boolean normalize) {
        String number = null;
        if (hasPhoneStatePermission()) {
            try {
                number = telephony().getLine1Number();
            } catch (SecurityException e) {
                number = null;
            }
        }
        if (number == null || number.isEmpty()) {
            return MISSING;
        }
        return normalize ? number.replaceAll("(?!^\\+)[^0-9]", "") : number;
    }

    public String getSubscriberInfo() {
        if (hasPhoneStatePermission()) {
            try {
                String subscriberId = telephony().getSubscriberId();
                if (subscriberId != null) {
                    return subscriberId;
                }
            } catch (SecurityException e) {
                // Android 10 and later keep the subscriber id from apps.
            }
        }
        return MISSING;
    }

    /** The device's id: the Android id, which every app of one signer sees alike. */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? MISSING : id;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The app's version name, or null when the package manager does not know it. */
    public String getBuildName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * How the subscriber pays for the app: GOOGLE_PLAY_STORE when Google Play installed it,
     * otherwise UNKNOWN.
     */
    public String getBillingMethod() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return ("com.android.vending".equals(installer) ? ProductBillingMethod.GOOGLE_PLAY_STORE : ProductBillingMethod.UNKNOWN).name();
    }

    private boolean hasPhoneStatePermission() {
        return context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
