/*
 * Shows a non-cancelable dialog listing the data whitelist descriptions from the global config, at
 * most once per activity instance, and closes the activity when the user presses OK. onCreate
 * reads the descriptions and, only when the optimize-whitelist-update config exists and is
 * enabled, its dialog title. onResume builds and shows the dialog from those fields. onDestroy
 * dismisses the dialog if it is still on screen.
 */
package com.velledex.cacheengine.app.datawhitelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.logging.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

public class DataWhitelistUpdateActivity extends Activity {

    protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(DataWhitelistUpdateActivity.class.getName());

    private List<String> descriptions;
    private String dialogTitle;

    /**
     * Set after the first show so that later resumes of the same instance do not stack a second
     * dialog; it is not saved in the bundle, so a recreated activity shows the dialog again.
     */
    private boolean dialogShown;

    private AlertDialog shownDialog;

    public DataWhitelistUpdateActivity() {
        dialogShown = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_whitelist_update_activity);

        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

        descriptions = globalConfig.getDataWhitelistDescriptions();

        if (globalConfig.getOptimizeWhitelistUpdateConfig() != null && globalConfig.getOptimizeWhitelistUpdateConfig().getEnabled()) {
            final String dialogTitle = globalConfig.getOptimizeWhitelistUpdateConfig().getNotificationDialogTitle();

            // dialogTitle stays null when the feature is off or no title is configured, and the
            // dialog is then built with a null title.
            if (dialogTitle != null)
                this.dialogTitle = dialogTitle;
        }
    }

    public void onResume() {
        super.onResume();

        // An empty description list skips the dialog entirely, leaving only the layout on screen.
        if (!dialogShown && !descriptions.isEmpty()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));

            // The dialog is not cancelable, so OK is the only way to leave it, and OK finishes the
            // activity.
            dialog.setTitle(dialogTitle)
                  .setMessage(Html.fromHtml(buildMessage()))
                  .setCancelable(false)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          finish();
                      }
                  });

            shownDialog = dialog.show();

            dialogShown = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still visible from outliving its activity's
        // window.
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
        shownDialog = null;
        super.onDestroy();
    }

    /**
     * Renders each description as a dash item ending in a line break for Html.fromHtml; for
     * example ["A", "B"] gives "- A<br>- B<br>". Descriptions are inserted as they are, so any
     * markup they contain is interpreted as HTML.
     */
    private String buildMessage() {
        final StringBuilder msg = new StringBuilder();

        for (String description: descriptions) {
            msg.append("- ").append(description).append("<br>");
        }

        return msg.toString();
    }
}
