package com.velledex.settings.exceptions;

/** Thrown when something the agent needs (a network, a setting, a service) is not there. */
public class AgentNotFoundException extends Exception {

    public AgentNotFoundException(String message) {
        super(message);
    }

    public AgentNotFoundException(Throwable cause) {
        super(cause);
    }
}
