package com.velledex.cacheengine.app.license;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.velledex.resources.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLicenseDisplayActivityTest {

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void theScreenShowsTheBundledLicenceText() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ThirdPartyLicenseDisplayActivity activity =
                Robolectric.buildActivity(ThirdPartyLicenseDisplayActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String text = ((TextView) activity.findViewById(R.id.third_party_licenses_text)).getText().toString();
        assertTrue(text, text.contains("dnsjava"));
        assertTrue(text, text.contains("SnakeYAML"));
        assertTrue(text, text.contains("Apache License, Version 2.0"));
    }
}
