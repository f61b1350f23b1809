package com.velledex.agent.messaging.model;

public enum ProductCategory {
    SECURE_WIFI
}
