package com.velledex.agent.messaging.model;

/**
 * One item posted to the management console, filed under its message type.
 */
public interface Message {

    String getMessageType();

    Long getServerDateTimeMillis();

    void setServerDateTimeMillis(Long serverDateTimeMillis);

    boolean isRealTime();
}
