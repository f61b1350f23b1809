package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A confirmation entry: its dialog asks yes or no, and the answer goes to the change listener as a
 * Boolean (stored under the key only while the entry is persistent).
 */
public class YesNoPreference extends DialogPreference {

    public YesNoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (callChangeListener(positiveResult)) {
            persistBoolean(positiveResult);
        }
    }
}
