package com.velledex.cacheengine.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velledex.resources.R;

/**
 * The debug screen's "more info" dialog: shows the summary of the last stats load (the report's
 * device status text).
 */
public class DebugInfoDialog extends DialogFragment {

    /** Set by the debug screen before showing; null while no load has finished. */
    public String summary;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_more_info)
                .setMessage(summary == null ? getString(R.string.loading_please_wait) : summary)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
