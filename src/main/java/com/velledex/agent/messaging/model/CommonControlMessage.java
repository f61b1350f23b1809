package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.AgentRequestHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * A control message exchanged with the management console: its recognized headers, keyed by
 * AgentRequestHeader.
 */
public class CommonControlMessage {

    protected final Map<AgentRequestHeader, Object> recognizedHeaders = new HashMap<AgentRequestHeader, Object>();

    public Object getHeader(AgentRequestHeader header) {
        return recognizedHeaders.get(header);
    }

    /**
     * Takes each header whose name is an AgentRequestHeader token (in any letter case, as HTTP
     * header names go), as that header parses it; other names are ignored.
     */
    public void readHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            for (AgentRequestHeader header : AgentRequestHeader.values()) {
                if (header.getToken().equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
                    recognizedHeaders.put(header, header.parseValue(e.getValue()));
                }
            }
        }
    }
}
