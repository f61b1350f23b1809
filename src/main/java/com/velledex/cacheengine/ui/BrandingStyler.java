/*
 * Applies colors from the global branding configuration, or from a setup step's overrides, to app
 * bars, buttons and setup-step screens. styleAppBar and styleButton read the current config
 * through brandingConfig on every call. styleSetupStep instead takes the GlobalConfig it falls
 * back on from its caller. All colors are hex strings parsed with Color.parseColor, which throws
 * IllegalArgumentException for an unparsable value. Button backgrounds are tinted in place through
 * setButtonBackgroundColor rather than replaced.
 */
package com.velledex.cacheengine.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.text.StringUtils;

import org.slf4j.Logger;

public class BrandingStyler {
    protected static Logger log;

    static {
        log = LoggerProvider.INSTANCE.getLogger(BrandingStyler.class.getSimpleName());
    }

    /**
     * Looks the config up afresh each time, so styling reflects whatever configuration
     * MoboConfigInstance holds at the moment of the call.
     */
    private static BrandingConfig brandingConfig() {
        return MoboConfigInstance.get().getGlobal().getBrandingConfig();
    }

    public static void styleAppBar(AppBarLayout appBarLayout) {
        if (appBarLayout == null) return;
        BrandingConfig config = brandingConfig();
        final int backgroundColor = Color.parseColor(config.getBackgroundColorHex());
        final int foregroundColor = Color.parseColor(config.getForegroundColorHex());
        appBarLayout.setBackgroundColor(backgroundColor);

        // Relies on the Toolbar being the first child of the app bar; any other view type in that
        // position makes this cast throw ClassCastException.
        Toolbar toolbar = (Toolbar) appBarLayout.getChildAt(0);
        if (toolbar == null) return;
        toolbar.setTitleTextColor(foregroundColor);
        toolbar.setSubtitleTextColor(foregroundColor);

        // With MULTIPLY, each icon pixel is multiplied by the foreground color. An opaque
        // foreground keeps the icon's alpha, and white pixels become exactly that color, so white
        // icons take on the branding foreground.
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            log.debug("view: " + i + " " + view.getClass().toString());
            if (view instanceof ImageButton) {
                ImageButton actionButton = ((ImageButton) view);
                Drawable icon = actionButton.getDrawable();
                icon.setColorFilter(filter);
            }
            if (view instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) view).getChildCount(); j++) {
                    final View innerView = ((ActionMenuView) view).getChildAt(j);
                    if (innerView instanceof ActionMenuItemView) {
                        log.debug("view (actionmenuitemviwe): " + i);

                        // getCompoundDrawables returns the four slots left, top, right and bottom,
                        // and only the non-null slots get a deferred tint.
                        Drawable[] drawables = ((ActionMenuItemView) innerView).getCompoundDrawables();
                        for(int index = 0; index < drawables.length; index++) {
                            if (drawables[index] != null) {
                                final Integer final_i = index;
                                // The tint is posted to the item's message queue and re-reads the
                                // drawable when it runs, so it applies to whatever drawable
                                // occupies that slot once pending work on the view has run. The
                                // loop index is copied into a final local because the anonymous
                                // Runnable can only capture effectively final values.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[final_i].setColorFilter(filter);
                                    }
                                });
                            }
                        }

                    }
                }
            }
        }


        // The overflow icon is not exposed as a child of the toolbar,
        // so it is styled through the toolbar's ActionMenuPresenter.
        Drawable overflowIcon = toolbar.getOverflowIcon();
        // The filtered icon is set back on the toolbar so the overflow button shows the tinted
        // drawable.
        if (overflowIcon!=null) {
            overflowIcon.setColorFilter(filter);
            toolbar.setOverflowIcon(overflowIcon);
        }
    }

    /**
     * Picks the enabled or disabled pair of hex colors from the branding config; for example,
     * enabled=false uses the disabled background and the disabled text color.
     */
    public static void styleButton(Button button, boolean enabled) {
        final int background = Color.parseColor(enabled?
                brandingConfig().getButtonEnabledBackgroundColorHex():
                brandingConfig().getButtonDisabledBackgroundColorHex());
        setButtonBackgroundColor(button, background);

        final int textColor = Color.parseColor(enabled?
                brandingConfig().getButtonEnabledTextColorHex():
                brandingConfig().getButtonDisabledTextColorHex());
        button.setTextColor(textColor);
    }

    //Function for setting the style of the current setup step
    public static void styleSetupStep(GlobalConfig globalConfig, SetupStepConfig config, View layout, Button nextButton, TextView... views) {

    	//Changing background color of the layout
        if(!StringUtils.isEmpty(config.getBackgroundColorHexOverride())){
            // Each override replaces a value only when it is non-empty; an empty background
            // override leaves the layout background as it was.
            layout.setBackgroundColor(Color.parseColor(config.getBackgroundColorHexOverride()));
        }
        
        //Changing button background color
        if(!StringUtils.isEmpty(config.getButtonBackgroundColorHexOverride())){
            setButtonBackgroundColor(nextButton, Color.parseColor(config.getButtonBackgroundColorHexOverride()));
        }else {
            // Without a button override, the button takes the global branding background rather
            // than a button-specific color, and its text below falls back to the global
            // foreground.
            setButtonBackgroundColor(nextButton, Color.parseColor(globalConfig.getBrandingConfig().getBackgroundColorHex()));
        }
        
    	//Changing text color of the button
        if(!StringUtils.isEmpty(config.getButtonTextColorHexOverride()))
            nextButton.setTextColor(Color.parseColor(config.getButtonTextColorHexOverride()));
        else
            nextButton.setTextColor(Color.parseColor(globalConfig.getBrandingConfig().getForegroundColorHex()));
        
        //Changing text color of the TextViews
        if(!StringUtils.isEmpty(config.getForegroundColorHexOverride())){
        	// The text views change only when a foreground override exists, with no global
        	// fallback. The loop reads exactly indexes 0 to 2 of views, so callers pass at least
        	// three.
        	int textColor = Color.parseColor(config.getForegroundColorHexOverride());
            for (int i = 0; i < 3; i++)
                views[i].setTextColor(textColor);
        }
    }

    /**
     * Tints the existing background drawable instead of setting a flat color, so its shape and
     * state visuals stay and only the color changes.
     */
    private static void setButtonBackgroundColor(Button button, int color) {

        Drawable background = button.getBackground();
        androidx.core.graphics.drawable.DrawableCompat.setTint(background, color);
    }

}
