/*
 * Defines the two CCPA privacy request kinds, each with a short wire value, and maps each kind to
 * a one-line human-readable description.
 */
package com.velledex.settings;

public final class CcpaMessages {

    public enum CcpaRequestType {
        CCPA_KNOW("know"),
        CCPA_DELETE("delete");

        private String value;

        CcpaRequestType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * Gives null only if a constant is added without a case. A null requestType throws
     * NullPointerException at the switch.
     */
    public static String describeRequest(CcpaRequestType requestType) {
        String result = null;

        switch (requestType) {
            case CCPA_KNOW:
                result = "Request to know data collected.";
                break;
            case CCPA_DELETE:
                result = "Request to delete data collected.";
                break;
            default:
                break;
        }

        return result;
    }
}
