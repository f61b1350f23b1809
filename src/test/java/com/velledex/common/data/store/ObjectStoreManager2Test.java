package com.velledex.common.data.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.common.store.odb.ObjectStoreHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreManager2Test {

    @Test
    public void aValuePutUnderAKeySurvivesANewStoreOnTheSameDatabase() throws Exception {
        ObjectStoreManager2 store = new ObjectStoreManager2();
        store.open(RuntimeEnvironment.getApplication());
        HashMap<String, Long> value = new HashMap<>();
        value.put("aoid", 42L);
        store.put("preferences", value);

        ObjectStoreManager2 reopened = new ObjectStoreManager2();
        reopened.open(RuntimeEnvironment.getApplication());
        assertEquals(value, reopened.get("preferences"));
        assertNull(reopened.get("accounts"));
        assertTrue(reopened.getSize() > 0);
    }

    @Test(expected = ObjectStoreException.class)
    public void aHandleCannotBeGivenBackTwice() throws Exception {
        ObjectStoreManager2 store = new ObjectStoreManager2();
        store.open(RuntimeEnvironment.getApplication());
        ObjectStoreHandle handle = store.getHandle();
        store.putHandle(handle);
        store.putHandle(handle);
    }
}
