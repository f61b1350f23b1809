package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.settings.CacheStatsDialog;
import com.velledex.cacheengine.settings.DebugInfoDialog;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.resources.R;
import com.velledex.settings.CacheStats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void theDebugScreenListsExportsAndClearsTheStoredStats() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).create();
        DebugActivity debug = controller.get();
        DomainStatisticRow row = new DomainStatisticRow();
        row.domain = "cdn.example.com";
        row.source = "com.example.app";
        row.connectionType = ConnectionType.WIFI;
        row.createdTime = System.currentTimeMillis();
        row.inboundBytes = 1000;
        row.requestCount = 4;
        row.cachedCount = 2;
        row.cachedBytes = 500;
        debug.statsProvider.getDomainStatisticDataSource().insert(row);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = debug.getListView().getAdapter();
        assertEquals("Totals", rows.getItem(0));
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CacheStats && "cdn.example.com".equals(((CacheStats) rows.getItem(i)).getDomain())) {
                position = i;
            }
        }
        assertTrue(position > 0);

        // Export writes the CSV files and the text stats into Downloads.
        DebugActivity.downloadsDir.mkdirs();
        shadowOf(debug).clickMenuItem(R.id.action_save_debug);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String csv = new String(Files.readAllBytes(new File(DebugActivity.downloadsDir, "cfDomainStats.csv").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("cdn.example.com,com.example.app,WIFI,"));
        assertTrue(new File(DebugActivity.downloadsDir, "cfStats.txt").length() > 0);

        // The text view and the more-info dialog.
        shadowOf(debug).clickMenuItem(R.id.action_swap_debug);
        assertFalse(debug.getListView().getAdapter() instanceof com.velledex.cacheengine.adapter.StatsAdapter);
        shadowOf(debug).clickMenuItem(R.id.action_more_info);
        debug.getFragmentManager().executePendingTransactions();
        assertTrue(debug.getFragmentManager().findFragmentByTag("debug_info_dialog") instanceof DebugInfoDialog);
        shadowOf(debug).clickMenuItem(R.id.action_swap_debug);

        // Tapping the domain row opens its stats; clearing them empties the domain's statistics.
        shadowOf(debug.getListView()).performItemClick(position);
        debug.getFragmentManager().executePendingTransactions();
        CacheStatsDialog dialog = (CacheStatsDialog) debug.getFragmentManager().findFragmentByTag("dialog");
        String info = ((TextView) dialog.getView().findViewById(R.id.textView)).getText().toString();
        assertTrue(info, info.startsWith("cdn.example.com"));
        dialog.getView().findViewById(R.id.clear_stats_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(debug.statsProvider.getDomainStatisticDataSource().findByDomain("cdn.example.com").isEmpty());
    }

    private static void insert(DebugActivity debug, String domain, long inboundBytes) throws Exception {
        DomainStatisticRow row = new DomainStatisticRow();
        row.domain = domain;
        row.source = "com.example.app";
        row.connectionType = ConnectionType.WIFI;
        row.createdTime = System.currentTimeMillis();
        row.inboundBytes = inboundBytes;
        row.requestCount = 1;
        debug.statsProvider.getDomainStatisticDataSource().insert(row);
    }

    private static String shown(DebugActivity debug, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) debug.getListView().findViewById(id)).getText().toString();
    }

    @Test
    public void theTotalsRowShowsNewTotalsAfterARefreshAndARecreatedStatsDialogClosesItself() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        DebugActivity debug = controller.get();
        insert(debug, "cdn.example.com", 1000);
        controller.pause().resume();
        String before = shown(debug, R.id.textView80);
        insert(debug, "img.example.com", 5000);
        controller.pause().resume();
        assertFalse(before, before.equals(shown(debug, R.id.textView80)));

        ListAdapter rows = debug.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CacheStats) {
                shadowOf(debug.getListView()).performItemClick(i);
                break;
            }
        }
        debug.getFragmentManager().executePendingTransactions();
        assertNotNull(debug.getFragmentManager().findFragmentByTag("dialog"));
        controller.recreate();
        debug = controller.get();
        debug.getFragmentManager().executePendingTransactions();
        assertEquals(null, debug.getFragmentManager().findFragmentByTag("dialog"));
    }
}
