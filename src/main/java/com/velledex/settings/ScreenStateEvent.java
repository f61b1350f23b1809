package com.velledex.settings;

/**
 * Posted on the EventBus when the screen turns on or off.
 */
public class ScreenStateEvent {
    private final boolean screenOn;

    public ScreenStateEvent(boolean screenOn) {
        this.screenOn = screenOn;
    }

    public boolean isScreenOn() {
        return screenOn;
    }
}
