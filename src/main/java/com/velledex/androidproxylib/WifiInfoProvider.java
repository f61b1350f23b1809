package com.velledex.androidproxylib;

import android.content.Context;

/** Describes the Wi-Fi connection and its proxy for the device status text. */
public interface WifiInfoProvider {

    InfoText getWifiInfo(Context context);
}
