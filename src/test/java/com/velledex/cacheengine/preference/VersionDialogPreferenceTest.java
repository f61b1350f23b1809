package com.velledex.cacheengine.preference;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionDialogPreferenceTest {

    @Test
    public void theDialogShowsTheVersionAndTheConsoleIdentifiers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VersionDialogPreference preference = new VersionDialogPreference(activity, null);
        // The agent's identity as registration stores it in the object store.
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(activity).getComponent()).inject(preference);
        preference.objectStoreManager.open(activity.getApplicationContext());
        AgentPreferences agent = preference.objectStoreManager.getPreferencesManager().getActualPreferences();
        agent.setOwnerGuid("owner-1");
        agent.setAgentGuid("agent-2");
        agent.agentOid = 42;

        View view = LayoutInflater.from(activity).inflate(R.layout.version_preference, null);
        preference.onBindDialogView(view);

        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("Version " + version, text(view, R.id.txtVersion));
        assertEquals("MCOG: owner-1", text(view, R.id.mcog));
        assertEquals("MCAG: agent-2", text(view, R.id.mcag));
        assertEquals("AOID: 42", text(view, R.id.aoid));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
