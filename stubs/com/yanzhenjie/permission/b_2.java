// Stand-in for the AndPermission runtime-permission library (not served by any registry): only the members this app calls.
package com.yanzhenjie.permission;

import android.content.Context;

/** Entry point: {@code b_2.a(context).a()} gives a new permission request. */
public final class b_2 {

    private b_2() {
    }

    public static Options a(Context context) {
        return new Options(context);
    }

    public static final class Options {

        private final Context context;

        Options(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context == null");
            }
            this.context = context;
        }

        /** A new runtime-permission request. */
        public PermissionRequest a() {
            return new PermissionRequest(context);
        }
    }
}
