package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnSetupWizardActivityTest {

  /** A partner config as the console would push it: the base's VPN step, then a bonding step. */
  static void usePartnerConfig(String yaml) throws Exception {
    new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
    assertTrue(MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8)));
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    usePartnerConfig("global:\n  setupWizardConfig:\n    steps:\n"
        + "      vpn:\n        cancelButtonText: Not now\n"
        + "      bond:\n        action: NO_ACTION\n        type: BOND_SETTING\n        title: Pick a policy\n"
        + "        buttonText: Done\n");
    ShadowVpnService.setPrepareResult(new Intent("consent"));
  }

  @Test
  public void cancellingTheVpnStepAsksFirstAndQuitsOnlyWhenTold() {
    VpnSetupWizardActivity activity = Robolectric.buildActivity(VpnSetupWizardActivity.class).setup().get();
    activity.findViewById(R.id.setup_cancel_text).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());
    assertEquals("Set up the VPN", ((TextView) activity.findViewById(R.id.setup_title)).getText().toString());

    activity.findViewById(R.id.setup_cancel_text).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }
}
