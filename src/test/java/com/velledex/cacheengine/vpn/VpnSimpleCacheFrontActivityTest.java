package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.common.eventbus.Subscribe;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineModule;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.core.PreferenceChange;
import com.velledex.managementconsole.MmcStandIn;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnSimpleCacheFrontActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final CacheEngineComponent component = ((CacheEngineApplication) app).getComponent();
  private final SettingsStore settings = component.getSettingsStore();

  @Before
  public void setUp() {
    // Robolectric's VpnService answers "consent needed" by default; these runs start consented.
    ShadowVpnService.setPrepareResult(null);
    // The stats refresh runs in place, so no thread of one test outlives it into the next.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id).findViewById(R.id.description)).getText().toString();
  }

  private Intent nextStarted() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void theHomeShowsTheConfiguredCardsWithTheirStatsTheSwitchAndTheFooter() throws Exception {
    VpnSetupWizardActivityTest.usePartnerConfig("global:\n  featureUI:\n    displayOrder:\n"
        + "      SECUREWIFI: 0\n      OPTIMIZE: 1\n      BONDING: 2\n      SAFEWEB: -1\n"
        + "  trial:\n    enabled: true\n    phases:\n    - name: first\n      startAtMillis: 1\n"
        + "      footerText: Trial ends soon\n      survey: {url: ''}\n");
    WifiSessionRow session = new WifiSessionRow();
    session.ssid = "Cafe";
    session.protectedSession = true;
    session.startTime = System.currentTimeMillis() - 60000;
    CacheEngineModule.provideDataUsageDataSourceFactory(app, CacheEngineModule.provideClock(), settings,
        component.getClientContext()).getWifiSessionSource().insert(session);

    VpnSimpleCacheFrontActivity activity = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("1 Wi-Fi sessions secured", text(activity, R.id.secure_wifi_button));
    assertEquals("0 MB saved this month", text(activity, R.id.data_saver_button));
    assertEquals("0 Wi-Fi sessions boosted", text(activity, R.id.wifi_boost_button));
    assertNull(activity.findViewById(R.id.safe_web_button));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.toggleEnabledSwitch).getVisibility());
    assertEquals("Protection is off", ((TextView) activity.findViewById(R.id.toggleEnabledLbl)).getText().toString());
    assertEquals("Trial ends soon", ((TextView) activity.findViewById(R.id.footerLbl)).getText().toString());
  }

  @Test
  public void aFreeFeatureOpensItsScreenAndALockedOneTheSubscriptions() throws Exception {
    VpnSetupWizardActivityTest.usePartnerConfig("global:\n  billingConfig:\n    freeFeatures: [OPTIMIZE]\n");
    VpnSimpleCacheFrontActivity activity = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
    nextStarted();

    activity.findViewById(R.id.data_saver_button).findViewById(R.id.container).performClick();
    assertEquals(VpnSimpleDataSaverActivity.class.getName(), nextStarted().getComponent().getClassName());
    activity.findViewById(R.id.secure_wifi_button).findViewById(R.id.container).performClick();
    assertEquals(SubscriptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
  }

  @Test
  public void theMasterSwitchStoresEnabledAndTellsTheService() {
    final List<String> changes = new ArrayList<String>();
    component.getServiceDispatcher().register(new Object() {
      @Subscribe
      public void onChange(PreferenceChange change) {
        changes.add(change.key);
      }
    });
    settings.setBoolean(PreferenceKey.ENABLED, true);
    VpnSimpleCacheFrontActivity activity = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
    SwitchCompat master = activity.findViewById(R.id.toggleEnabledSwitch);
    assertTrue(master.isChecked());
    changes.clear();

    master.performClick();
    assertFalse(settings.getBoolean(PreferenceKey.ENABLED));
    assertEquals("Protection is off", ((TextView) activity.findViewById(R.id.toggleEnabledLbl)).getText().toString());
    master.performClick();
    assertTrue(settings.getBoolean(PreferenceKey.ENABLED));
    assertEquals("Protection is on", ((TextView) activity.findViewById(R.id.toggleEnabledLbl)).getText().toString());
    assertEquals(2, changes.stream().filter(PreferenceKey.ENABLED.getKey()::equals).count());
  }

  @Test
  public void theSetupWizardAndSwitchOffReportsGoOutWithoutHoldingTheMainThread() throws Exception {
    VpnSetupWizardActivityTest.usePartnerConfig("global:\n  toggleEnabledUIConfig:\n    show: true\n"
        + "    sendPROnDisable: true\n");
    MmcStandIn mmc = new MmcStandIn();
    mmc.holdReports = new CountDownLatch(1);
    settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
    settings.putString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
    settings.putLong(PreferenceKey.AOID, 42L);
    settings.setBoolean(PreferenceKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, true);
    settings.setBoolean(PreferenceKey.ENABLED, true);

    VpnSimpleCacheFrontActivity activity = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
    assertFalse(mmc.reportAnswered);
    ((SwitchCompat) activity.findViewById(R.id.toggleEnabledSwitch)).performClick();
    assertFalse(mmc.reportAnswered);
    assertFalse(settings.getBoolean(PreferenceKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT));

    List<String> reports = new ArrayList<String>();
    VpnCacheServiceTest.waitFor(() -> {
      reports.clear();
      for (MmcStandIn.Call call : mmc.calls) {
        if (call.method.equals("postProblemReport")) {
          reports.add(new JSONObject(new String(call.body, StandardCharsets.UTF_8)).getString("description"));
        }
      }
      return reports.size() == 2;
    });
    mmc.holdReports.countDown();
    mmc.stop();
    assertTrue(reports.contains("SetupWizard Silent PR"));
    assertTrue(reports.contains("Trial: User disabled"));
  }

  @Test
  public void theMenuShowsTheServiceItemsOnlyWhileItRunsAndOpensEachTarget() {
    settings.setBoolean(PreferenceKey.ENABLED, true);
    VpnSimpleCacheFrontActivity activity = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    assertTrue(menu.findItem(R.id.action_help).isVisible());
    assertTrue(menu.findItem(R.id.action_report_problem).isVisible());
    assertFalse(menu.findItem(R.id.action_settings).isVisible());
    assertFalse(menu.findItem(R.id.action_debug).isVisible());

    activity.onStateChanged(activity, 4);
    assertTrue(menu.findItem(R.id.action_settings).isVisible());
    assertTrue(menu.findItem(R.id.action_debug).isVisible());
    assertTrue(menu.findItem(R.id.action_connection_monitor).isVisible());

    nextStarted();
    int[] items = {R.id.action_settings, R.id.action_help, R.id.action_debug, R.id.action_connection_monitor,
        R.id.action_report_problem};
    Class<?>[] targets = {VpnSettingsActivity.class, HelpActivity.class, DebugActivity.class,
        ConnectionMonitorActivity.class, component.getClientContext().getReportProblemActivityClass()};
    for (int i = 0; i < items.length; i++) {
      assertTrue(shadowOf(activity).clickMenuItem(items[i]));
      assertEquals(targets[i].getName(), nextStarted().getComponent().getClassName());
    }
  }

  @Test
  public void aDueWizardStartsInsteadOfTheHome() throws Exception {
    VpnSetupWizardActivityTest.usePartnerConfig("global:\n  setupWizardConfig:\n    steps:\n"
        + "      intro:\n        action: NO_ACTION\n        title: Welcome\n");
    VpnSimpleCacheFrontActivity activity = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
    assertEquals(VpnSetupWizardActivity.class.getName(), nextStarted().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void vpnConsentIsAskedAndAGrantStoresHasVpnAndStartsTheVpn() {
    settings.setBoolean(PreferenceKey.ENABLED, true);
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    // Back from the wizard, which asks the home to check the VPN consent.
    Intent launch = new Intent(app, VpnSimpleCacheFrontActivity.class)
        .putExtra(VpnSimpleCacheFrontActivity.EXTRA_SETUPWIZARD_DONE, true);
    VpnSimpleCacheFrontActivity activity = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, launch).setup().get();
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("consent", consent.getAction());
    assertFalse(settings.getBoolean(PreferenceKey.HASVPN));

    ShadowVpnService.setPrepareResult(null);
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
    assertTrue(settings.getBoolean(PreferenceKey.HASVPN));
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    assertEquals(111, broadcasts.get(broadcasts.size() - 1).getIntExtra("command", -1));
  }

  @Test
  public void whileAnotherAppsVpnIsUpTheVpnIsNotStarted() {
    settings.setBoolean(PreferenceKey.ENABLED, true);
    ShadowVpnService.setPrepareResult(null);
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities otherVpn = ShadowNetworkCapabilities.newInstance();
    shadowOf(otherVpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), otherVpn);
    Intent launch = new Intent(app, VpnSimpleCacheFrontActivity.class)
        .putExtra(VpnSimpleCacheFrontActivity.EXTRA_SETUPWIZARD_DONE, true);
    Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, launch).setup();
    assertFalse(settings.getBoolean(PreferenceKey.HASVPN));
    for (Intent sent : shadowOf(app).getBroadcastIntents()) {
      assertTrue(sent.getIntExtra("command", -1) != 111);
    }
  }
}
