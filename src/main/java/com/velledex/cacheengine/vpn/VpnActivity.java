package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.resources.R;

/**
 * The VPN intro: explains the VPN, asks for the user's consent through the system screen, and
 * then hands over to the front screen. Already consented, it goes straight on.
 */
public class VpnActivity extends AppCompatActivity {

    /** What the screen asks of its views. */
    public interface VpnActivityListener {
        void launchFrontActivity();

        void setEnableClickListener(VpnButtonState state);
    }

    /** What a tap on the enable button does. */
    public interface VpnButtonState {
        void onClicked();
    }

    private VpnActivityListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_activity);
        listener = new VpnActivityBinder(this);
        if (VpnService.prepare(this) == null) {
            listener.launchFrontActivity();
            return;
        }
        listener.setEnableClickListener(new VpnButtonState() {
            @Override
            public void onClicked() {
                requestConsent();
            }
        });
    }

    private void requestConsent() {
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            listener.launchFrontActivity();
        } else {
            startActivityForResult(consent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused consent leaves the intro on screen so the user can try again.
        if (resultCode == Activity.RESULT_OK) {
            listener.launchFrontActivity();
        }
    }
}
