package com.velledex.cache.manager;

import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.data.store.ObjectStoreException;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * The agent's preferences, kept in the object store under one key. getActualPreferences reads
 * them once and then hands out the same object; savePreferences writes it back.
 */
public class PreferencesManager {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(PreferencesManager.class.getSimpleName());

    static final String KEY = "agent_preferences";

    private final ObjectStoreManager objectStore;
    private AgentPreferences preferences;

    public PreferencesManager(ObjectStoreManager objectStore) {
        this.objectStore = objectStore;
    }

    /** The stored preferences, or new ones when none are stored or they cannot be read. */
    public synchronized AgentPreferences getActualPreferences() {
        if (preferences == null) {
            try {
                preferences = (AgentPreferences) objectStore.get(KEY);
            } catch (ObjectStoreException e) {
                log.error("Cannot read the agent preferences", e);
            }
            if (preferences == null) {
                preferences = new AgentPreferences();
            }
        }
        return preferences;
    }

    public synchronized void savePreferences(AgentPreferences agentPreferences) throws ObjectStoreException {
        preferences = agentPreferences;
        objectStore.put(KEY, agentPreferences);
    }
}
