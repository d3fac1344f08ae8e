/*
 * Reads and writes the app's private config preferences through the application singleton, so it
 * works only after MyApplication.onCreate. Missing ints read 0. Writes use apply, which updates
 * memory at once and saves to disk in the background.
 */
package com.velvefen.customer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvefen.customer.app.MyApplication;

public class PrefsUtil {
    private static final String NAME = "config";

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // A missing key gives "".
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
