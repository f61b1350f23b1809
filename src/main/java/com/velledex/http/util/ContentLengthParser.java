package com.velledex.http.util;

import com.velledex.http.HttpHeaders;
import com.velledex.settings.exceptions.AgentNotFoundException;

public final class ContentLengthParser {

    private ContentLengthParser() {
    }

    /** The Content-Length value; a missing or malformed one throws. */
    public static int parse(HttpHeaders headers) throws AgentNotFoundException {
        String value = headers.getHeader(HttpHeaders.HeaderName.CONTENT_LENGTH);
        if (value == null) {
            throw new AgentNotFoundException("No Content-Length");
        }
        try {
            int length = Integer.parseInt(value.trim());
            if (length < 0) {
                throw new AgentNotFoundException("Negative Content-Length: " + value);
            }
            return length;
        } catch (NumberFormatException e) {
            throw new AgentNotFoundException("Bad Content-Length: " + value);
        }
    }
}
