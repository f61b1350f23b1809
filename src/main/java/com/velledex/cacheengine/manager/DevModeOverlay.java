package com.velledex.cacheengine.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A small text window drawn over other apps in a corner of the screen (developer overlays: the
 * double-tap state and the bandwidth meter). It adds itself to the window manager; the caller
 * removes it with WindowManager.removeView.
 */
public class DevModeOverlay extends TextView {

    public DevModeOverlay(final Context context, final WindowManager windowManager, final int gravity) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
        setPadding(8, 4, 8, 4);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        windowManager.addView(this, params);
    }
}
