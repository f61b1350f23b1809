package com.velledex.agent.messaging.model;

/**
 * Keys of push (FCM) data maps.
 */
public enum FcmMessageType {
    SEND_YAML
}
