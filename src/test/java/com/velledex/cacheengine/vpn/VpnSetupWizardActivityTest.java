package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
  public void theStepsRunInTurnAndFinishingOpensTheMainScreen() {
    ActivityController<VpnSetupWizardActivity> controller = Robolectric.buildActivity(VpnSetupWizardActivity.class).setup();
    VpnSetupWizardActivity activity = controller.get();
    assertEquals("Set up the VPN", ((TextView) activity.findViewById(R.id.setup_title)).getText().toString());

    activity.findViewById(R.id.setup_button).performClick();
    assertEquals("consent", shadowOf(app).getNextStartedActivity().getAction());

    // Consent granted: the screen comes back to the bonding step.
    ShadowVpnService.setPrepareResult(null);
    controller.pause().resume();
    // Turning the device recreates the screen on the same step.
    controller.recreate();
    activity = controller.get();
    assertEquals("Pick a policy", ((TextView) activity.findViewById(R.id.setup_title)).getText().toString());
    RadioGroup policies = activity.findViewById(R.id.radiogroup);
    policies.getChildAt(1).performClick();
    SettingsStore settings = ((CacheEngineApplication) app).getComponent().getSettingsStore();
    assertEquals("Wi-Fi first", settings.getString(PreferenceKey.WIFI_BONDING_POLICY));

    activity.findViewById(R.id.setup_button).performClick();
    Intent command = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals(111, command.getIntExtra("command", -1));
    Intent main = shadowOf(app).getNextStartedActivity();
    assertEquals("com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity", main.getComponent().getClassName());
    assertTrue(main.getBooleanExtra("setup_wizard_done", false));
    assertTrue(activity.isFinishing());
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
