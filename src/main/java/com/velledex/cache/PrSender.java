package com.velledex.cache;

import android.os.Build;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.managementconsole.MmcClient;
import com.velledex.managementconsole.OdbOverride;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Sends problem reports to the management console ("postProblemReport"): the description with the
 * device's identifiers (agent, owner and agent OID as headers; model, OS and the permissions still
 * missing in the body). An agent that has not registered yet sends nothing.
 */
public final class PrSender {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(PrSender.class.getSimpleName());

    /** A report as the app asks for it (command 512 carries it as JSON). */
    public static final class Request {
        public String description;
    }

    public enum Result {
        SUCCESS,
        NOT_REGISTERED,
        FAILED
    }

    private PrSender() {
    }

    /** Sends description as a report; true when the console took it. */
    public static boolean send(String description, SettingsStore settings, ObjectStoreManager objectStore,
            PrHelper permissions, OdbOverride yamlSource) {
        Request request = new Request();
        request.description = description;
        return send(request, settings.getString(PreferenceKey.MMC_OWNER_GUID),
                settings.getString(PreferenceKey.MMC_AGENT_GUID), settings, permissions, null, false) == Result.SUCCESS;
    }

    /** Sends description as {@link #send(String, SettingsStore, ObjectStoreManager, PrHelper, OdbOverride)}
     * does, on its own thread, so the caller (the main thread) does not wait on the console. */
    public static void sendReport(final String description, final SettingsStore settings,
            final ObjectStoreManager objectStore, final PrHelper permissions, final OdbOverride yamlSource) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(description, settings, objectStore, permissions, yamlSource);
            }
        }).start();
    }

    public static Result send(Request request, String ownerGuid, String agentGuid, SettingsStore settings,
            PrHelper permissions, Callback<Socket> socketProtector, boolean silent) {
        if (agentGuid == null || agentGuid.isEmpty()) {
            log.warn("PR not sent: agent not registered");
            return Result.NOT_REGISTERED;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
        headers.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
        headers.put(AgentRequestHeader.AGENT_OID.getToken(), String.valueOf(settings.getLong(PreferenceKey.AOID)));
        headers.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/json");
        try {
            JSONObject body = new JSONObject();
            body.put("description", request.description);
            body.put("model", Build.MODEL);
            body.put("osVersion", Build.VERSION.RELEASE);
            if (permissions != null) {
                body.put("missingPermissions", new JSONArray(permissions.getPermissionsToRequest()));
            }
            new MmcClient().call("postProblemReport", settings.getString(PreferenceKey.MMC_ADDRESS), headers,
                    body.toString().getBytes(StandardCharsets.UTF_8), false);
            log.warn("PR sent");
            return Result.SUCCESS;
        } catch (JSONException | RuntimeException e) {
            log.error("PR not sent", e);
        } catch (Exception e) {
            log.warn("PR not sent: {}", e.toString());
        }
        return Result.FAILED;
    }
}
