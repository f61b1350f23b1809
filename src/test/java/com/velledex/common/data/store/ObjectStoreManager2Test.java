package com.velledex.common.data.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.store.odb.ObjectStoreHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreManager2Test {

    @Test
    public void aValuePutUnderAKeySurvivesANewStoreOnTheSameDatabase() throws Exception {
        ObjectStoreManager store = new ObjectStoreManager();
        store.open(RuntimeEnvironment.getApplication());
        AgentPreferences preferences = store.getPreferencesManager().getActualPreferences();
        preferences.setAgentGuid("agent-1");
        preferences.agentOid = 42;
        store.getPreferencesManager().savePreferences(preferences);

        ObjectStoreManager reopened = new ObjectStoreManager();
        reopened.open(RuntimeEnvironment.getApplication());
        AgentPreferences stored = reopened.getPreferencesManager().getActualPreferences();
        assertEquals("agent-1", stored.getMcag());
        assertEquals(42, stored.getAoid());
        assertNull(reopened.get("accounts"));
        assertTrue(reopened.getSize() > 0);
    }

    @Test(expected = IllegalStateException.class)
    public void theManagersAreNotAvailableBeforeTheStoreIsOpened() {
        new ObjectStoreManager().getPreferencesManager();
    }

    @Test(expected = ObjectStoreException.class)
    public void aHandleCannotBeGivenBackTwice() throws Exception {
        ObjectStoreManager store = new ObjectStoreManager();
        store.open(RuntimeEnvironment.getApplication());
        ObjectStoreHandle handle = store.getHandle();
        store.putHandle(handle);
        store.putHandle(handle);
    }
}
