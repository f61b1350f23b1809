package com.velledex.cacheengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.velledex.settings.VpnState;

import org.slf4j.Logger;

/** Names the telephony radio's states, and checks the connectivity the VPN depends on. */
public final class RadioStateFormatter {

    private RadioStateFormatter() {
    }

    /** The data state and the network type, such as "CONNECTED/LTE". */
    public static String format(int dataState, int networkType) {
        return formatDataState(dataState) + "/" + getNetworkSubType(dataState, networkType);
    }

    /** The name of the cellular network type, such as "LTE"; the data state does not change it. */
    public static String getNetworkSubType(int dataState, int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    private static String formatDataState(int dataState) {
        switch (dataState) {
            case TelephonyManager.DATA_DISCONNECTED: return "DISCONNECTED";
            case TelephonyManager.DATA_CONNECTING: return "CONNECTING";
            case TelephonyManager.DATA_CONNECTED: return "CONNECTED";
            case TelephonyManager.DATA_SUSPENDED: return "SUSPENDED";
            default: return "UNKNOWN";
        }
    }

    /** The direction of data activity, such as "IN/OUT". */
    public static String describeDataActivity(int dataActivity) {
        switch (dataActivity) {
            case TelephonyManager.DATA_ACTIVITY_NONE: return "NONE";
            case TelephonyManager.DATA_ACTIVITY_IN: return "IN";
            case TelephonyManager.DATA_ACTIVITY_OUT: return "OUT";
            case TelephonyManager.DATA_ACTIVITY_INOUT: return "IN/OUT";
            case TelephonyManager.DATA_ACTIVITY_DORMANT: return "DORMANT";
            default: return "UNKNOWN";
        }
    }

    public static String formatPhoneType(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP: return "SIP";
            default: return "NONE";
        }
    }

    /** Whether the active network is connected. */
    public static boolean isNetworkConnected(ConnectivityManager connectivityManager, Logger logger) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        logger.debug("Active network: {}", info);
        return info != null && info.isConnected();
    }

    /**
     * False when a VPN is up while ours is stopped: another app's VPN holds the device, and
     * starting ours would take over from it.
     */
    public static boolean isVpnAvailable(Context context, Logger logger, VpnState vpnState) {
        if (vpnState == VpnState.STARTED) {
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                logger.warn("Another VPN is established: {}", network);
                return false;
            }
        }
        return true;
    }
}
