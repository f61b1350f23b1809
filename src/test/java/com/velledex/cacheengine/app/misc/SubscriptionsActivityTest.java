package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.velledex.License;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.resources.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {

    @Test
    public void theSubscribeScreenListsTheProductsOnOffer() {
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class,
                SubscriptionsActivity.createIntent(RuntimeEnvironment.getApplication(), "subscribe")).setup().get();
        License license = new License();
        license.title = "Secure Wi-Fi, one year";
        license.price = "9.99";
        LicenseHolder holder = new LicenseHolder();
        holder.licenses = new ArrayList<License>();
        holder.licenses.add(license);

        activity.showProducts(holder);

        ListView list = activity.findViewById(R.id.subscriptions_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Secure Wi-Fi, one year  9.99", list.getAdapter().getItem(0));
    }
}
