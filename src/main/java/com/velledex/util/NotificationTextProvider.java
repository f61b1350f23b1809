package com.velledex.util;

import com.velledex.settings.HandlerFilter;

/**
 * Holds the function that turns a status message into the text of the service's notification.
 * The VPN service sets it when it is created.
 */
public final class NotificationTextProvider {

    private static volatile HandlerFilter textBuilder;

    private NotificationTextProvider() {
    }

    public static void setTextBuilder(HandlerFilter builder) {
        textBuilder = builder;
    }
}
