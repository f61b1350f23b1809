package com.velledex.cacheengine.app.trial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleIconTextActivityTest {

    @Test
    public void theEndOfTrialScreenShowsItsIconAndText() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleIconTextActivity.start(home, R.drawable.ic_launcher, "Your <b>trial</b> has ended.");
        Intent started = shadowOf(home).getNextStartedActivity();

        SimpleIconTextActivity screen = Robolectric.buildActivity(SimpleIconTextActivity.class, started).setup().get();

        ImageView icon = screen.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Your trial has ended.", ((TextView) screen.findViewById(R.id.text)).getText().toString());
    }
}
