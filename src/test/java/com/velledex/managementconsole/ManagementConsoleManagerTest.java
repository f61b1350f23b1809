package com.velledex.managementconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.google.common.eventbus.Subscribe;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheAllocator;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrSenderTest;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cacheengine.DirectoryReaderFactoryImpl;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.account.match.AccountManagerLookup;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.NetworkAccessPointDataSource;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactoryImpl;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.common.storage.datasource.schema.DomainBlacklistSchemaFactory;
import com.velledex.common.store.datasource.WifiSessionsDataSource;
import com.velledex.common.store.rows.NetworkAccessPointRow;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.json.impl.DefaultJsonParser;
import com.velledex.service.mmc.MmcIoIntervalsImpl;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.support.DefaultClock;
import com.velledex.util.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The console client's passes (runTasks) against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ManagementConsoleManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Object monitor = new Object();
    private final EventBus eventBus = new EventBus();
    private MmcStandIn mmc;
    private SettingsStore settings;
    private PreferencesManager preferences;
    private DomainStatisticDataSource domainStats;
    private NetworkAccessPointDataSource accessPoints;
    private WifiSessionsDataSource wifiSessions;
    private DomainBlacklist blacklist;
    private MmcClient client;
    private ManagementConsoleManager console;

    @Before
    public void setUp() throws Exception {
        File bin = tmp.newFolder("bin");
        AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
        AppDirectories.USER_DIR.setPathWithSeparator(tmp.newFolder("user").getPath() + File.separator);
        Files.copy(new File("src/main/assets/mobo_config_base.yml").toPath(), new File(bin, "mobo_config_base.yml").toPath());
        Files.write(new File(bin, "mobo_config.yml").toPath(), ("global:\n  trackWifiAps: true\n"
                + "  postWifiSessionsToMmc: true\n").getBytes(StandardCharsets.UTF_8));
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.get();

        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mmc = new MmcStandIn();
        settings = PrSenderTest.settings();
        settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
        settings.putString(PreferenceKey.STATS_ENABLED, "true");
        settings.putBoolean(PreferenceKey.STATS_POST_USAGE, true);

        ObjectStoreManager objectStore = new ObjectStoreManager();
        objectStore.open(app);
        preferences = objectStore.getPreferencesManager();
        DatabaseFactory usage = new DatabaseFactory(app, new DataUsageSchemaFactory(), null);
        domainStats = new DomainStatisticDataSource(usage);
        accessPoints = new NetworkAccessPointDataSource(usage);
        wifiSessions = new WifiSessionsDataSource(usage);
        DomainBlacklistDataSourceFactoryImpl blacklistSources =
                new DomainBlacklistDataSourceFactoryImpl(new DatabaseFactory(app, new DomainBlacklistSchemaFactory(), null));
        blacklist = new DomainBlacklist(blacklistSources.getDataSource(), settings);
        ConnectivityMonitor connectivity = new ConnectivityMonitor();
        connectivity.connected = true;
        connectivity.connectionType = ConnectionType.WIFI;
        DefaultClock clock = new DefaultClock();
        MmcIoIntervalsImpl intervals = new MmcIoIntervalsImpl(settings);
        DefaultJsonParser json = new DefaultJsonParser();
        PropertyBuilder defaults = new PropertyBuilder();
        client = new MmcClient();
        console = new ManagementConsoleManager(clock, connectivity, preferences, new StatsDebugStore(),
                new TelephonyManager2(app), settings, new CacheAllocator(), client, objectStore, blacklist,
                domainStats, new DomainBlacklistUpdater(blacklistSources), unused(AccountManager.class),
                new AccountManagerLookup() { }, new DirectoryReaderFactoryImpl(), json,
                new Scheduler(clock, intervals, settings), intervals, eventBus, wifiSessions, accessPoints,
                unused(CacheUsageTracker.class), new PayloadSerializer(json), new NetworkUtils(app),
                new FeatureManager(settings, eventBus, new SharedPreferencesStore(app.getSharedPreferences("mobo_prefs", 0)), defaults));
    }

    @After
    public void tearDown() {
        mmc.stop();
        client.executor.shutdownNow();
    }

    /** A collaborator none of these passes reaches (nothing in the app implements it yet). */
    private static <T> T unused(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            throw new UnsupportedOperationException(method.getName());
        }));
    }

    private TaskState pass() {
        return console.runTasks(new TaskState(), monitor);
    }

    private List<MmcStandIn.Call> calls(String method) {
        List<MmcStandIn.Call> found = new ArrayList<MmcStandIn.Call>();
        for (MmcStandIn.Call call : mmc.calls) {
            if (call.method.equals(method)) {
                found.add(call);
            }
        }
        return found;
    }

    private static JSONObject unzip(MmcStandIn.Call call) throws IOException, org.json.JSONException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call.body))) {
            zip.getNextEntry();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            zip.transferTo(out);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    private void registered() throws Exception {
        settings.putString(PreferenceKey.MMC_AGENT_GUID, "agent-old");
        preferences.getActualPreferences().setAgentGuid("agent-old");
        preferences.savePreferences(preferences.getActualPreferences());
    }

    @Test
    public void registersAndStoresTheGuidAndOidTheConsoleGives() {
        final List<RegistrationState> states = new ArrayList<RegistrationState>();
        eventBus.register(new Object() {
            @Subscribe
            public void on(RegistrationState state) {
                states.add(state);
            }
        });
        settings.putString(PreferenceKey.FCM_TOKEN, "token-7");
        pass();

        MmcStandIn.Call checkin = mmc.calls.get(0);
        assertEquals("bootstrapCheckin", checkin.method);
        assertEquals("token-7", checkin.header("fcmToken"));
        assertEquals("agent-guid-1", settings.getString(PreferenceKey.MMC_AGENT_GUID));
        assertEquals(42L, settings.getLong(PreferenceKey.AOID));
        assertEquals("agent-guid-1", preferences.getActualPreferences().agentGuid);
        assertEquals("agent-guid-1", calls("getAgentMessage").get(0).header("agentGuid"));
        // the console's "updated" header confirms the registration
        assertEquals(RegistrationState.REGISTERED, states.get(states.size() - 1));
    }

    @Test
    public void aCheckinTheConsoleDoesNotConfirmStoresNoGuid() {
        mmc.checkinUpdated = false;
        pass();
        assertEquals(1, calls("bootstrapCheckin").size());
        assertEquals("", settings.getString(PreferenceKey.MMC_AGENT_GUID));
        assertEquals("", preferences.getActualPreferences().agentGuid);
        assertTrue(calls("getAgentMessage").isEmpty());
    }

    @Test
    public void daysActiveRiseOnceADay() throws Exception {
        registered();
        pass();
        pass();
        assertEquals(1, preferences.getActualPreferences().daysActive);

        preferences.getActualPreferences().lastActiveUpdate -= 24L * 60 * 60 * 1000 + 1;
        pass();
        assertEquals(2, preferences.getActualPreferences().daysActive);
    }

    @Test
    public void agentNotFoundClearsTheGuidAndTheNextPassRegistersAgain() throws Exception {
        registered();
        mmc.agentError = "Agent not found: agent-old";
        TaskState state = pass();
        assertTrue(state.retry);
        assertEquals(0, state.sleepMillis);
        assertEquals("", preferences.getActualPreferences().agentGuid);
        assertTrue(calls("bootstrapCheckin").isEmpty());

        mmc.agentError = null;
        pass();
        assertEquals(1, calls("bootstrapCheckin").size());
        assertEquals("agent-guid-1", preferences.getActualPreferences().agentGuid);
    }

    @Test
    public void statisticsGoOutInBatchesOfFiftyWithAccessPointsAndSessionsAndAreMarkedPosted() throws Exception {
        registered();
        NetworkAccessPointRow ap = new NetworkAccessPointRow();
        ap.apType = "WIFI";
        ap.networkAccessPointId = "aa:bb:cc:dd:ee:ff";
        accessPoints.insert(ap);
        WifiSessionRow session = new WifiSessionRow();
        session.ssid = "cafe";
        session.boosted = true;
        session.endTime = System.currentTimeMillis();
        session.bytes = 2048;
        wifiSessions.insert(session);
        // a session that lasts is posted once it ends
        WifiSessionRow open = new WifiSessionRow();
        open.ssid = "home";
        wifiSessions.insert(open);
        long created = System.currentTimeMillis() - 1000;
        DomainStatisticRow first = null;
        for (int i = 0; i < 51; i++) {
            DomainStatisticRow row = new DomainStatisticRow();
            row.domain = "site" + i + ".test";
            row.operatorCode = "";
            row.createdTime = created;
            row.networkAccessPointId = ap.id;
            row.inboundBytes = 1000;
            row.requestCount = 2;
            domainStats.insert(row);
            first = first == null ? row : first;
        }
        // the first row was posted at 1000 bytes before and grew by 500 since: only 500 goes out
        domainStats.markPosted(java.util.Collections.singletonList(first), created);
        first.inboundBytes = 1500;
        domainStats.update(first);

        pass();

        assertEquals(1, calls("approveDetailedStats").size());
        List<MmcStandIn.Call> posts = calls("postStats");
        assertEquals(2, posts.size());
        JSONArray batch = unzip(posts.get(0)).getJSONArray("itemList").getJSONObject(0).getJSONArray("domainStatisticList");
        // the days-active entry rides along with the first batch
        assertEquals(51, batch.length());
        JSONObject sent = batch.getJSONObject(1);
        assertEquals("site0.test", sent.getString("domain"));
        assertEquals(500, sent.getLong("bytesInTotal"));
        assertEquals(0, sent.getLong("requests"));
        assertEquals("aa:bb:cc:dd:ee:ff", sent.getString("networkAccessPointId"));
        assertEquals(1, unzip(posts.get(1)).getJSONArray("itemList").getJSONObject(0)
                .getJSONArray("domainStatisticList").length());
        assertEquals(1, calls("postNetworkAccessPoints").size());
        JSONArray sessions = unzip(calls("postWifiSessions").get(0)).getJSONArray("itemList").getJSONObject(0)
                .getJSONArray("wifiSessionsList");
        assertEquals(1, sessions.length());
        JSONObject posted = sessions.getJSONObject(0);
        assertEquals("cafe", posted.getString("ssid"));
        assertTrue(posted.getBoolean("boosted"));
        assertEquals(2048, posted.getLong("bytes"));

        assertTrue(domainStats.getRowsToPost(System.currentTimeMillis(), "50").isEmpty());
        assertTrue(accessPoints.getRowsToPost().isEmpty());
        assertTrue(wifiSessions.getRowsToPost().isEmpty());
    }

    @Test
    public void tasksFromTheConsoleRunAndTheirResultsArePostedBack() throws Exception {
        registered();
        mmc.taskListJson = "[{\"taskId\":\"t1\",\"taskType\":\"UPDATE_BLACKLIST\",\"parameters\":"
                + "{\"version\":\"v9\",\"domains\":\"{\\\"bad.test\\\":1}\"}}]";
        pass();
        client.executor.submit(() -> { }).get();
        for (int i = 0; i < 100 && !"v9".equals(blacklist.getVersion()); i++) {
            Thread.sleep(20);
        }
        assertEquals("v9", blacklist.getVersion());

        mmc.taskListJson = "[]";
        mmc.calls.clear();
        pass();
        JSONObject result = unzip(calls("postLogs").get(0)).getJSONArray("agentUtil").getJSONObject(0);
        assertEquals("t1", result.getString("taskId"));
        assertEquals("OK", result.getString("resultCode"));
        assertTrue(result.getBoolean("successFlag"));
    }

    @Test
    public void statisticsOfAFailedPostAreSentOnTheNextPass() throws Exception {
        registered();
        DomainStatisticRow row = new DomainStatisticRow();
        row.domain = "kept.test";
        row.operatorCode = "";
        row.createdTime = System.currentTimeMillis() - 1000;
        row.requestCount = 3;
        domainStats.insert(row);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        settings.putString(PreferenceKey.MMC_ADDRESS, "http://127.0.0.1:" + closedPort + "/mmc");
        // a new console address clears the agent's registration (CacheSettingsService)
        registered();
        pass();
        assertEquals(1, domainStats.getRowsToPost(System.currentTimeMillis(), "50").size());

        settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
        registered();
        pass();
        // the batch built for the failed post goes out as it was: summed, as no approval had come
        JSONArray sent = unzip(calls("postStats").get(0)).getJSONArray("itemList").getJSONObject(0)
                .getJSONArray("domainStatisticList");
        assertEquals(3, sent.getJSONObject(1).getLong("requests"));
        assertTrue(sent.getJSONObject(1).isNull("domain"));
        assertTrue(domainStats.getRowsToPost(System.currentTimeMillis(), "50").isEmpty());
    }
}
