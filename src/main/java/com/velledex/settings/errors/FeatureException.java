package com.velledex.settings.errors;

public class FeatureException extends Exception {

    public FeatureException(String message) {
        super(message);
    }
}
