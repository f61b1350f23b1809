package com.velledex.agent.messaging.model;

/**
 * Body format the agent asks the console for.
 */
public enum ContentFormat {
    JSON
}
