package com.velledex.common.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BillingUtilsTest {

    /** A settings store over a map: getBoolean reads it, default methods run as written. */
    private static SettingsStore store(final Map<PreferenceKey, Boolean> values) {
        InvocationHandler handler = (proxy, method, args) -> method.isDefault()
                ? InvocationHandler.invokeDefault(proxy, method, args)
                : Boolean.TRUE.equals(values.get(args[0]));
        return (SettingsStore) Proxy.newProxyInstance(SettingsStore.class.getClassLoader(), new Class<?>[] {SettingsStore.class}, handler);
    }

    @Test
    public void premiumAndSubscriptionFollowTheLicenceState() {
        Map<PreferenceKey, Boolean> values = new HashMap<>();
        SettingsStore settings = store(values);
        assertFalse(BillingUtils.isPremium(settings));
        assertFalse(BillingUtils.isSubscribed(settings));

        values.put(PreferenceKey.LICENSE_ACTIVE, true);
        assertTrue(BillingUtils.isPremium(settings));
        assertTrue(BillingUtils.isSubscribed(settings));
    }
}
