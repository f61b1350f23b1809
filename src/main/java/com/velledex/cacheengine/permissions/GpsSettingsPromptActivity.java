package com.velledex.cacheengine.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.velledex.resources.R;

/**
 * Asks the user to turn on location (Wi-Fi scans need it) and opens the location settings when
 * asked to; finishes either way.
 */
public class GpsSettingsPromptActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.gps_settings_prompt_title)
                .setMessage(R.string.gps_settings_prompt_text)
                .setPositiveButton(R.string.gps_settings_prompt_open, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
