// Stand-in for the AndPermission runtime-permission library (not served by any registry): only the members this app calls.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Translucent activity that asks the system for the pending request's permissions and reports the answer. */
public class PermissionActivity extends Activity {

    private static final int REQUEST_CODE = 1;

    /** The request being asked for; one at a time. */
    private static PermissionRequest pending;

    static void start(Context context, PermissionRequest request) {
        pending = request;
        Intent intent = new Intent(context, PermissionActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionRequest request = pending;
        if (request == null) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(request.permissions(), REQUEST_CODE);
        } else {
            // Before API 23 permissions are granted at install time.
            onRequestPermissionsResult(REQUEST_CODE, new String[0], new int[0]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = pending;
        pending = null;
        if (request != null) {
            List<String> refused = new ArrayList<>();
            for (String permission : request.permissions()) {
                if (!isGranted(permission, permissions, grantResults)) {
                    refused.add(permission);
                }
            }
            if (refused.isEmpty()) {
                request.dispatchGranted();
            } else {
                request.dispatchDenied(refused);
            }
        }
        finish();
    }

    /** The answer in the results when there is one, else the current state. */
    private boolean isGranted(String permission, String[] permissions, int[] grantResults) {
        if (permissions != null && grantResults != null) {
            for (int k = 0; k < permissions.length && k < grantResults.length; k++) {
                if (permission.equals(permissions[k])) {
                    return grantResults[k] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        return PermissionRequest.isGranted(this, Collections.singletonList(permission));
    }
}
