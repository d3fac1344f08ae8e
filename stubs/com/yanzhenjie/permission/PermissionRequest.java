// Stand-in for the AndPermission runtime-permission library (not served by any registry): only the members this app calls.
package com.yanzhenjie.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One runtime-permission request: add permissions, set the actions, then start it with {@link #a_()}. */
public class PermissionRequest {

    private final Context context;
    private final Set<String> permissions = new LinkedHashSet<>();
    private Action onGranted;
    private Action onDenied;

    PermissionRequest(Context context) {
        this.context = context;
    }

    /** Adds permissions to ask for. */
    public PermissionRequest a(String... permissions) {
        if (permissions != null) {
            this.permissions.addAll(Arrays.asList(permissions));
        }
        return this;
    }

    /** Sets the action run with all the permissions once every one is granted. */
    public PermissionRequest a(Action onGranted) {
        this.onGranted = onGranted;
        return this;
    }

    /** Sets the action run with the refused permissions when any is denied. */
    public PermissionRequest b(Action onDenied) {
        this.onDenied = onDenied;
        return this;
    }

    /** Starts the request: answers at once when all are granted already, else asks through {@link PermissionActivity}. */
    public void a_() {
        if (isGranted(context, permissions)) {
            dispatchGranted();
        } else {
            PermissionActivity.start(context, this);
        }
    }

    String[] permissions() {
        return permissions.toArray(new String[0]);
    }

    void dispatchGranted() {
        if (onGranted != null) {
            onGranted.onAction(Collections.unmodifiableList(new ArrayList<>(permissions)));
        }
    }

    void dispatchDenied(List<String> refused) {
        if (onDenied != null) {
            onDenied.onAction(Collections.unmodifiableList(new ArrayList<>(refused)));
        }
    }

    static boolean isGranted(Context context, Iterable<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
