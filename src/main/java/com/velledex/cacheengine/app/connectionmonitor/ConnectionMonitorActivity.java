package com.velledex.cacheengine.app.connectionmonitor;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.velledex.resources.R;

/**
 * The home menu's connection monitor: shows the device's active network and its state, read
 * again on every resume.
 */
public class ConnectionMonitorActivity extends Activity {

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_monitor);
        statusText = (TextView) findViewById(R.id.connection_monitor_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null) {
            statusText.setText(R.string.connection_monitor_no_network);
        } else {
            statusText.setText(info.getTypeName() + ": " + info.getState());
        }
    }
}
