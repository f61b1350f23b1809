package com.velledex.androidproxylib;

import android.content.Context;
import android.telephony.TelephonyManager;

/** The cellular side of the device status: operator and data network type. */
public class PhoneInfo implements ApnInfoProvider {

    @Override
    public InfoText getApnInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return new InfoText("none");
        }
        return new InfoText("operator " + tm.getNetworkOperator() + ", network type " + tm.getDataNetworkType());
    }
}
