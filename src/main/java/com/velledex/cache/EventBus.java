package com.velledex.cache;

/**
 * The app's one event bus (also known as the event dispatcher): Guava's EventBus, delivering
 * each posted event on the posting thread to the registered objects' @Subscribe methods that
 * take its type.
 */
public class EventBus extends com.google.common.eventbus.EventBus {

    public EventBus() {
        super("velledex");
    }
}
