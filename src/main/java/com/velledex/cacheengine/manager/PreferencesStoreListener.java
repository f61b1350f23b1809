package com.velledex.cacheengine.manager;

/**
 * A listener the module registers on the EventBus for changes of the preferences store; its
 * subscriber methods are those of the implementing class.
 */
public interface PreferencesStoreListener {
}
