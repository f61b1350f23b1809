package com.velledex.cacheengine.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.velledex.settings.logging.LoggerProvider;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Asks the user for the permissions it is started with ("permissions", or a single "permission")
 * and hands each answer to the callback that waits under its "requestId". It shows no screen of
 * its own and finishes once answered.
 */
public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(PermissionRequestActivity.class.getSimpleName());

    private int requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getIntExtra("requestId", 0);
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        if (permissions == null) {
            permissions = new String[] {getIntent().getStringExtra("permission")};
        }
        // A recreated activity has already asked; the answer still comes to this request id.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, requestId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, PermissionCallback> callbacks = PermissionRequestIds.INSTANCE.remove(requestId);
        // Empty arrays mean the request was cancelled: nothing was answered, nothing is reported.
        if (callbacks != null) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                PermissionCallback callback = callbacks.get(permissions[i]);
                if (callback == null) {
                    continue;
                }
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    callback.onPermissionGranted(permissions[i]);
                } else {
                    callback.onPermissionDenied(permissions[i]);
                }
            }
        }
        logger.debug("permission request {} answered", requestId);
        finish();
    }
}
