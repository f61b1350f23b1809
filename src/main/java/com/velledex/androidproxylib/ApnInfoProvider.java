package com.velledex.androidproxylib;

import android.content.Context;

/** Describes the cellular data connection (APN) for the device status text. */
public interface ApnInfoProvider {

    /** May throw SecurityException when the phone state may not be read. */
    InfoText getApnInfo(Context context);
}
