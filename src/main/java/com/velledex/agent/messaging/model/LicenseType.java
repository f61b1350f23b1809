package com.velledex.agent.messaging.model;

public enum LicenseType {
    SUBSCRIPTION,
    SOC_SUBSCRIPTION
}
