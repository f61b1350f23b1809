package com.velledex.cacheengine.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

/**
 * A multi-select list whose choices can be shown but, once readOnly is set, not changed: every
 * change is refused before it is stored.
 */
public class ReadOnlyMultiSelectListPreference extends MultiSelectListPreference {
    public boolean readOnly = false;

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        return !readOnly && super.callChangeListener(newValue);
    }
}
