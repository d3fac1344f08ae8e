// Stand-in for the AndPermission runtime-permission library (not served by any registry): only the members this app calls.
package com.yanzhenjie.permission.e;

import android.Manifest;

/** Permission groups, under the obfuscated names the app uses. */
public final class e {

    private e() {
    }

    public static final class a {

        /** Location. */
        public static final String[] d = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        /** Camera. */
        public static final String[] b = {Manifest.permission.CAMERA};

        /** Storage. */
        public static final String[] i = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        private a() {
        }
    }
}
