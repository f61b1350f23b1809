package com.velledex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelephonyManager2Test {

    @Test
    public void unregisteredAgentWaitsForPhoneStatePermission() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager2 telephony = new TelephonyManager2(app);

        assertTrue(telephony.needsPhoneStatePermission(""));
        assertFalse(telephony.needsPhoneStatePermission("agent-guid"));
        assertTrue(telephony.isMissing(telephony.getPhoneNumber(true)));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("+1 (555) 010-9999");

        assertFalse(telephony.needsPhoneStatePermission(""));
        assertEquals("+15550109999", telephony.getPhoneNumber(true));
    }
}
