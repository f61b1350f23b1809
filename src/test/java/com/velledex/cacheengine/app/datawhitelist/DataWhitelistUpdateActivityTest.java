package com.velledex.cacheengine.app.datawhitelist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.RestrictNetworkFilterTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DataWhitelistUpdateActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void theDialogListsTheWhitelistDescriptions() throws Exception {
        RestrictNetworkFilterTest.config(tmp, "global:\n  optimizeWhitelist:\n    domains:\n"
                + "    - {name: 'video\\.example', description: Video streaming}\n"
                + "    - {name: 'maps\\.example', description: Maps}\n");

        Robolectric.buildActivity(DataWhitelistUpdateActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("- Video streaming\n- Maps", shadowOf(dialog).getMessage().toString().trim());
    }
}
