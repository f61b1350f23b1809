package com.velledex.agent.messaging.model;

public enum ExpirationPeriod {
}
