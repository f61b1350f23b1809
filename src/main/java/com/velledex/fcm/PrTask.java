package com.velledex.fcm;

import com.velledex.json.JsonObject;
import com.velledex.json.JsonString;
import com.velledex.json.JsonValue;

/**
 * Send-PR task. prData holds the "description" string, which may contain the agent and owner GUID
 * placeholders that the handler substitutes before sending.
 */
public final class PrTask {

    public static String AGENT_GUID_PLACEHOLDER = "%AGENT_GUID%";
    public static String OWNER_GUID_PLACEHOLDER = "%OWNER_GUID%";
    public static String DESCRIPTION_KEY = "description";

    String prData;

    /**
     * prData stays null when the task is not an object or its description is not a string.
     */
    public PrTask(final JsonValue task) {
        if (task.isObject()) {
            final JsonObject jsonObject = (JsonObject) task;
            JsonValue descriptionValue = jsonObject.get(DESCRIPTION_KEY);
            if (descriptionValue.isString()) {
                this.prData = ((JsonString) descriptionValue).asString();
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("description: ").append(prData);
        return sb.toString();
    }
}
