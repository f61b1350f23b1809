package com.velledex.common.billing;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

/** A settings store over a map: put* stores, get* reads (false, 0 or null when unset), default methods run as written. */
public final class MapSettings {

    private MapSettings() {
    }

    public static SettingsStore over(final Map<PreferenceKey, Object> values) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getName().startsWith("put")) {
                values.put((PreferenceKey) args[0], args[1]);
                return null;
            }
            Object value = values.get(args[0]);
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return Boolean.TRUE.equals(value);
            }
            if (type == long.class) {
                return value == null ? 0L : value;
            }
            return value;
        };
        return (SettingsStore) Proxy.newProxyInstance(SettingsStore.class.getClassLoader(), new Class<?>[] {SettingsStore.class}, handler);
    }
}
