package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.Message;
import com.velledex.json.JsonParser;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/** The text of a log post: one JSON object, each message type naming its list of messages. */
public class PayloadSerializer {

    private final JsonParser jsonParser;

    @Inject
    public PayloadSerializer(JsonParser jsonParser) {
        this.jsonParser = jsonParser;
    }

    public String serialize(Map<String, List<? extends Message>> payloadMap) {
        return jsonParser.toJson(payloadMap);
    }
}
