package com.velledex.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.velledex.cache.PrSenderTest;
import com.velledex.cacheengine.firebase.MobolizeFirebaseInstanceIDService;
import com.velledex.cacheengine.firebase.MobolizeFirebaseMessagingService;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.json.impl.DefaultJsonParser;
import com.velledex.managementconsole.MmcStandIn;
import com.velledex.network.UdpReaderTest;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push commands as the messaging service hands their data map on. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessageHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MmcStandIn mmc;
    private SettingsStore settings;
    private final List<List<Object>> notifications = new ArrayList<List<Object>>();
    private FcmMessageHandler handler;

    @Before
    public void setUp() throws Exception {
        new File(UdpReaderTest.loadConfig(tmp), "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);

        mmc = new MmcStandIn();
        settings = PrSenderTest.settings();
        settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
        settings.putString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
        settings.putString(PreferenceKey.MMC_OWNER_GUID, "owner-1");
        CacheManager cacheManager = (CacheManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CacheManager.class}, (proxy, method, args) -> {
                    if (method.isDefault()) {
                        return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    notifications.add(Arrays.asList(args));
                    return null;
                });
        handler = new FcmMessageHandler(new DefaultJsonParser(), settings, null, null, cacheManager);
    }

    @After
    public void tearDown() {
        mmc.stop();
    }

    private static Map<String, String> push(String taskList, boolean transactional) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("TASK_LIST", taskList);
        data.put("IS_TRANSACTIONAL", String.valueOf(transactional));
        return data;
    }

    @Test
    public void taskListSendsReportLoadsYamlAndShowsNotification() throws Exception {
        mmc.yaml = "global:\n  maxLogFiles: 7\n";
        handler.handleFcmMessage(push("[{\"SEND_PR\":{\"description\":\"pushed %AGENT_GUID%/%OWNER_GUID%\"}},"
                + "{\"UPDATE_YAML\":\"" + mmc.address() + "/partner.yml\"},"
                + "{\"DISPLAY_NOTIFICATION\":{\"title\":\"Hello\",\"description\":\"From the console\"}}]", true));

        MmcStandIn.Call report = mmc.calls.get(0);
        assertEquals("postProblemReport", report.method);
        assertEquals("pushed agent-1/owner-1",
                new JSONObject(new String(report.body, StandardCharsets.UTF_8)).getString("description"));
        assertEquals(7, MoboConfigInstance.get().getGlobal().getMaxLogFiles());
        assertEquals(1, notifications.size());
        assertEquals("Hello", notifications.get(0).get(1));
        assertEquals("From the console", notifications.get(0).get(2));
    }

    @Test
    public void aPushReachesTheManifestsMessagingServiceWhichRunsItsTask() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", "fcm").putExtra("TASK_LIST", "[{\"SEND_PR\":{\"description\":\"pushed\"}}]")
                .putExtra("IS_TRANSACTIONAL", "true");
        String service = app.getPackageManager().resolveService(push, 0).serviceInfo.name;
        assertEquals(MobolizeFirebaseMessagingService.class.getName(), service);
        assertEquals(MobolizeFirebaseInstanceIDService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);

        Robolectric.buildService(MobolizeFirebaseMessagingService.class, push.setClassName(app, service)).create()
                .startCommand(0, 1);
        assertEquals("postProblemReport", mmc.calls.get(0).method);
    }

    @Test
    public void failedTaskStopsATransactionalListOnly() {
        // the config refuses this YAML, so the update fails
        mmc.yaml = "apps: []\n";
        String tasks = "[{\"UPDATE_YAML\":\"" + mmc.address() + "/bad.yml\"},"
                + "{\"DISPLAY_NOTIFICATION\":{\"title\":\"T\",\"description\":\"D\"}}]";
        handler.handleFcmMessage(push(tasks, true));
        assertTrue(notifications.isEmpty());

        handler.handleFcmMessage(push(tasks, false));
        assertEquals(1, notifications.size());
    }

    @Test
    public void malformedTaskListIsIgnored() {
        handler.handleFcmMessage(push("[{not json", true));
        assertTrue(notifications.isEmpty());
        assertTrue(mmc.calls.isEmpty());
    }
}
