package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDetailsManagerTest {

    @Test
    public void thePreferredTypeIsNoneWhileDisabledOrHeldToWifiOffWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        ConnectionDetailsManager policy = new ConnectionDetailsManager(context);
        List<ConnectionType> heard = new ArrayList<>();
        policy.setListener(heard::add);

        assertEquals(ConnectionType.CELLULAR, policy.getActiveType());
        assertEquals(ConnectionType.NONE, policy.getPreferredType());
        policy.setEnabled(true);
        assertEquals(ConnectionType.CELLULAR, policy.getPreferredType());
        policy.setWifiOnly(true);
        assertEquals(ConnectionType.NONE, policy.getPreferredType());
        assertEquals(List.of(ConnectionType.CELLULAR, ConnectionType.NONE), heard);
    }
}
