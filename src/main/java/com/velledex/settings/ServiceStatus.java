/*
 * Immutable snapshot of a service's name, tri-state enabled flag and numeric code. The no-argument
 * form gives null name, null enabled and code 0.
 */
package com.velledex.settings;

public final class ServiceStatus {
    private final String name;
    /**
     * Boxed, so null can stand apart from true and false.
     */
    private final Boolean enabled;
    private final int code;

    public ServiceStatus() {
        this(null, null, 0);
    }

    public ServiceStatus(String name, Boolean enabled, int code) {
        this.name = name;
        this.enabled = enabled;
        this.code = code;
    }

    public final String getName() {
        return name;
    }

    public final Boolean getEnabled() {
        return enabled;
    }

    public final int getCode() {
        return code;
    }
}
