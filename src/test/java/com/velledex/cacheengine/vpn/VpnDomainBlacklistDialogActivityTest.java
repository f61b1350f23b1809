package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VpnDomainBlacklistDialogActivityTest {

    private ActivityController<VpnDomainBlacklistDialogActivity> prompt(String domain) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VpnDomainBlacklistDialogActivity.class)
                .putExtra("domain", domain)
                .putExtra("request_id", 7);
        return Robolectric.buildActivity(VpnDomainBlacklistDialogActivity.class, intent).setup();
    }

    /** The decisions the prompt sent to the VPN service: "command:text" each. */
    private static String decisions() {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder sent = new StringBuilder();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent intent : broadcasts) {
            if ("com.velledex.cacheengine.ACTION_COMMAND".equals(intent.getAction())) {
                sent.append(intent.getIntExtra("command", 0)).append(':')
                        .append(intent.getStringExtra("string")).append(' ');
            }
        }
        return sent.toString().trim();
    }

    @Test
    public void proceedLetsTheDomainThroughOnce() {
        ActivityController<VpnDomainBlacklistDialogActivity> controller = prompt("bad.example");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("bad.example"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();

        assertTrue(controller.get().isFinishing());
        assertEquals("200:bad.example,7", decisions());
    }

    @Test
    public void blockKeepsTheDomainBlocked() {
        ActivityController<VpnDomainBlacklistDialogActivity> controller = prompt("bad.example");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("201:bad.example,7", decisions());
        controller.pause();

        assertTrue(controller.get().isFinishing());
        assertEquals("201:bad.example,7", decisions());
    }

    @Test
    public void leavingWithoutAChoiceCountsAsBlock() {
        ActivityController<VpnDomainBlacklistDialogActivity> controller = prompt("bad.example");
        controller.pause();

        assertTrue(controller.get().isFinishing());
        assertEquals("201:bad.example,7", decisions());
    }
}
