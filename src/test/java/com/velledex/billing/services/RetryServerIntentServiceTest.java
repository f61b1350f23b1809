package com.velledex.billing.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.billing.google.GooglePlayBillingProviderFactory;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetryServerIntentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void theRetryAsksTheConsoleAgainAfterAFailedPurchaseReport() throws Exception {
        File bin = tmp.newFolder();
        AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
        AppDirectories.USER_DIR.setPathWithSeparator(tmp.newFolder().getPath() + File.separator);
        for (String name : new String[] {"mobo_config_base.yml", "mobo_config.yml"}) {
            Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath());
        }
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        Context app = RuntimeEnvironment.getApplication();
        PropertyBuilder defaults = new PropertyBuilder();
        SettingsStore settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(new SharedPreferencesStore(
                app.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)), defaults),
                defaults, new DefaultValidatingPreferenceStore(defaults));
        DatabaseFactory database = new DatabaseFactory(app, new DataUsageSchemaFactory(), null);
        final ProductDataSource products = new ProductDataSource(database);
        final LicenseDataSource licenses = new LicenseDataSource(database);
        DataUsageDataSourceFactory dataSources = (DataUsageDataSourceFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DataUsageDataSourceFactory.class}, (p, m, a) -> m.getReturnType() == ProductDataSource.class ? products : licenses);
        // the console refuses, and counts the product requests it gets
        final AtomicInteger productRequests = new AtomicInteger();
        final BillingManagerFactory console = (BillingManagerFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BillingManagerFactory.class}, (p, m, a) -> {
                    if (m.getName().equals("getProducts")) {
                        productRequests.incrementAndGet();
                    }
                    return m.getReturnType() == boolean.class ? false : null;
                });
        ProductManager manager = new ProductManager(
                new GooglePlayBillingProviderFactory(app, null, dataSources, settings, dryRun -> console, null), null, dataSources,
                console, ProductCategory.SECURE_WIFI, new ProductBillingMethod[] {ProductBillingMethod.GOOGLE_PLAY_STORE}, settings,
                new TelephonyManager2(app), new PropertyBuilder());

        // a failed report left the state unknown: the console is not asked
        manager.getProductHolder(true);
        assertEquals(0, productRequests.get());

        RetryServerIntentService service = Robolectric.buildService(RetryServerIntentService.class).create().get();
        service.moboSharedPrefs = settings;
        service.dataUsageDataSourceFactory = dataSources;
        service.productManager = manager;
        service.onHandleIntent(new Intent());

        assertTrue(settings.getBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN));
        assertTrue(productRequests.get() > 0);
    }
}
