/*
 * Wires the VPN screen's views to VpnActivity's listener callbacks. It forwards enable-button
 * clicks to a VpnButtonState and, on request, replaces the current activity with
 * VpnSimpleCacheFrontActivity. The constructor looks up views, so the activity's layout must
 * already be set.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.resources.R;

public final class VpnActivityBinder implements VpnActivity.VpnActivityListener {

    private final Activity activity;
    private final Button enableVpnButton;
    private final TextView learnMoreView;

    public VpnActivityBinder(Activity activity) {
        this.activity = activity;
        this.enableVpnButton = (Button) activity.findViewById(R.id.enable_vpn_button);
        this.learnMoreView = (TextView) activity.findViewById(R.id.vpn_activity_learn_more);
        // Without LinkMovementMethod, links in the learn-more text would be drawn but would not
        // respond to taps.
        this.learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public final void launchFrontActivity() {
        Intent simpleCacheFrontActivity = new Intent(this.activity, VpnSimpleCacheFrontActivity.class);
        simpleCacheFrontActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(simpleCacheFrontActivity);
        // Finishing after the start keeps this activity out of the back stack.
        this.activity.finish();
    }

    @Override
    public final void setEnableClickListener(final VpnActivity.VpnButtonState state) {
        // Each call replaces any earlier listener, so the state passed last decides what a click
        // does.
        this.enableVpnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                state.onClicked();
            }
        });
    }
}
