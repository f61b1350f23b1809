package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.velledex.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DoNotWarnListActivityTest {

    private static List<String> shown(final DoNotWarnListActivity activity) {
        final List<String> items = new ArrayList<String>();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            items.add(activity.adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void forgettingANetworkRemovesItsOwnRowWhenAnotherDiffersOnlyInCase() {
        final DoNotWarnListActivity first = Robolectric.buildActivity(DoNotWarnListActivity.class).setup().get();
        for (final String ssid : new String[] {"Home", "HOME"}) {
            first.doNotWarnStore.recordSsidCount(ssid, false, first.doNotWarnStore.getMaxProceedWithoutTimes());
        }
        final DoNotWarnListActivity activity = Robolectric.buildActivity(DoNotWarnListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> before = shown(activity);

        ((ListView) activity.findViewById(R.id.do_not_warn_list_listview)).performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_from_do_not_warn_dialog_forget_button).performClick();
        assertEquals(before.subList(0, 1), shown(activity));
    }

    @Test
    public void theStoredNetworksAreListedSortedForgottenAndFilteredBySearch() throws Exception {
        final DoNotWarnListActivity first = Robolectric.buildActivity(DoNotWarnListActivity.class).setup().get();
        for (final String ssid : new String[] {"cafe", "Airport", "home", "Hotel"}) {
            first.doNotWarnStore.recordSsidCount(ssid, false, first.doNotWarnStore.getMaxProceedWithoutTimes());
        }
        first.doNotWarnStore.recordSsidCount("Library", false, 1);

        final DoNotWarnListActivity activity = Robolectric.buildActivity(DoNotWarnListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Airport", "cafe", "home", "Hotel"), shown(activity));

        final ListView list = (ListView) activity.findViewById(R.id.do_not_warn_list_listview);
        list.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_from_do_not_warn_dialog_forget_button).performClick();
        assertEquals(Arrays.asList("Airport", "home", "Hotel"), shown(activity));
        assertFalse(activity.doNotWarnStore.getSsidsOverThreshold().contains("cafe"));

        final SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.do_not_warn_list_toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        ((TextView) search.findViewById(R.id.search_src_text)).setText("ho");
        for (int i = 0; i < 100 && activity.adapter.getCount() != 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("home", "Hotel"), shown(activity));
    }
}
