package com.velledex.agent.messaging.model;

/**
 * Partners a product is sold through; none is named yet, so any header value is refused.
 */
public enum Partner {
}
