package com.velledex.cacheengine.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velledex.cache.PrSenderTest;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    @Test
    public void eachAnswerReachesItsCallbackOnceAndMarksThePromptAsShown() {
        SettingsStore settings = PrSenderTest.settings();
        List<String> answers = new ArrayList<>();
        Map<String, PermissionCallback> callbacks = new HashMap<>();
        callbacks.put(COARSE, PermissionPromptFactory.createPrompt(RuntimeEnvironment.getApplication(), settings, COARSE));
        callbacks.put(PHONE, new PermissionCallbackAdapter((permission, granted) -> answers.add(permission + "=" + granted)));
        int requestId = PermissionRequestIds.INSTANCE.requestIdCounter.getAndIncrement();
        PermissionRequestIds.INSTANCE.register(requestId, callbacks);

        String[] asked = {COARSE, PHONE};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)
                .putExtra("permissions", asked).putExtra("requestId", requestId);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestId, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);

        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(requestId, asked, results);
        assertEquals(List.of(PHONE + "=false"), answers);
        assertTrue(settings.isEnabled(PreferenceKey.ACCESS_COARSE_LOCATION_PROMPTED));
        assertFalse(settings.isEnabled(PreferenceKey.READ_PHONE_STATE_PROMPTED));
        assertTrue(activity.isFinishing());

        // A second answer for the same request finds no callbacks left.
        activity.onRequestPermissionsResult(requestId, asked, results);
        assertEquals(1, answers.size());
    }

    @Test
    public void aCancelledRequestReportsNothingAndLeavesThePromptUnshown() {
        SettingsStore settings = PrSenderTest.settings();
        Map<String, PermissionCallback> callbacks = new HashMap<>();
        callbacks.put(COARSE, PermissionPromptFactory.createPrompt(RuntimeEnvironment.getApplication(), settings, COARSE));
        int requestId = PermissionRequestIds.INSTANCE.requestIdCounter.getAndIncrement();
        PermissionRequestIds.INSTANCE.register(requestId, callbacks);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)
                .putExtra("permission", COARSE).putExtra("requestId", requestId);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
        assertArrayEquals(new String[] {COARSE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(requestId, new String[0], new int[0]);
        assertFalse(settings.isEnabled(PreferenceKey.ACCESS_COARSE_LOCATION_PROMPTED));
        assertTrue(activity.isFinishing());
    }
}
