package com.velledex.cacheengine.ui;

import android.graphics.drawable.ColorDrawable;

/**
 * Fills its bounds with one colour (the colour swatches of the top savers list).
 */
public class SolidColorDrawable extends ColorDrawable {

    public SolidColorDrawable(final int color) {
        super(color);
    }
}
