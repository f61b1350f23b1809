/*
 * Settings entry that opens a dialog showing the app's version name and, when the cache engine is
 * available, three identifiers read from the stored agent preferences. The constructor sets the
 * version_preference layout as the dialog content. onPrepareDialogBuilder passes null to the
 * negative button so the dialog gets no negative button. onBindDialogView fills the text views
 * each time the dialog content is bound. Injection of objectStoreManager happens inside
 * onBindDialogView, not at construction, so the field stays null until the dialog is first shown.
 */
package com.velledex.cacheengine.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VersionDialogPreference extends DialogPreference {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(VersionDialogPreference.class.getSimpleName());

    @Inject
    protected ObjectStoreManager objectStoreManager;

    public VersionDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
		
		setDialogLayoutResource(R.layout.version_preference);
	}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNegativeButton(null, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final TextView versionText = (TextView) view.findViewById(R.id.txtVersion);
        // Falls back to "Unknown" when the package manager cannot find the app's own package, so
        // the text then reads "Version Unknown".
        String version = "Unknown";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        versionText.setText("Version " + version);

        final TextView mcogText = (TextView) view.findViewById(R.id.mcog);
        try {
            final CacheEngineHolder ok = CacheEngineHolder.INSTANCE;
            // If this component lookup or any read below throws IllegalStateException, the catch
            // logs a warning and the three identifier views keep whatever text the layout gave
            // them.
            CacheEngineComponent components = (CacheEngineComponent) ok.get(getContext().getApplicationContext()).getComponent();
            components.inject(this);

            AgentPreferences prefs = objectStoreManager.getPreferencesManager().getActualPreferences();

            String mcog = prefs.getMcog();
            if (mcog != null) {
                mcogText.setText("MCOG: " + mcog);
            }

            final TextView mcagText = (TextView) view.findViewById(R.id.mcag);
            String mcag = prefs.getMcag();
            if (mcag != null) {
                mcagText.setText("MCAG: " + mcag);
            }

            final TextView aoidText = (TextView) view.findViewById(R.id.aoid);
            long aoid = prefs.getAoid();

            // AOID is shown only when it differs from the default that PropertyBuilder gives for
            // PreferenceKey.AOID, so a stored default value leaves the view unchanged.
            if (aoid != new PropertyBuilder().getDefault(PreferenceKey.AOID).asLong()) {
                aoidText.setText("AOID: " + aoid);
            }

        } catch (IllegalStateException e) {
            log.warn("Preferences cannot be initialized because the cache engine has not been initialized. Unable to display MCOG, MCAG and AOID.");
        }

    }

}
