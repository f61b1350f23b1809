package com.velledex.fcm;

import com.velledex.json.JsonString;
import com.velledex.json.JsonValue;

public final class YmlTask {

    String yamlPath;

    /**
     * Only a JSON string value sets yamlPath; anything else leaves it null.
     */
    public YmlTask(final JsonValue task) {
        if (task.isString()) {
            this.yamlPath = ((JsonString) task).asString();
        }
    }
}
