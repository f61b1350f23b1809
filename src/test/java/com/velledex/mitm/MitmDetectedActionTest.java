package com.velledex.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velledex.cache.CaptivePortalState;
import com.velledex.common.billing.api.BillingManagerFactory;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MitmDetectedActionTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final CaptivePortalState captive = (CaptivePortalState) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{CaptivePortalState.class}, (proxy, method, args) -> "getState".equals(method.getName()) ? Boolean.TRUE : null);

    @Test
    public void detectionIsBroadcastInsideTheAppWithTheCaptivePortalState() {
        new MitmDetectedAction(context, captive).notifyMitmDetected();

        final List<Intent> sent = shadowOf(context).getBroadcastIntents();
        final Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.mobolize.mitm.MITM_Detected", intent.getAction());
        assertEquals(context.getPackageName(), intent.getPackage());
        assertTrue(intent.getBooleanExtra(BillingManagerFactory.EXTRA_STATE, false));
    }
}
