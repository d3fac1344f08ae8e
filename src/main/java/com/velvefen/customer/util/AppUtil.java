/*
 * Static helpers for logging, dates and the own-host check. logLong splits a message into
 * 3000-character pieces for Logcat and also stores it whole as a LogEvent with today's date; a
 * database failure is logged and swallowed. isOwnPage compares hosts, case-insensitively, with the
 * host of the url_index string.
 */
package com.velvefen.customer.util;

import android.net.Uri;
import android.util.Log;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.model.LogEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil {
    private static final String TAG = "AppUtil";
    // Android's log cuts a line at about 4,000 characters: longer messages go in pieces of this size.
    private static final int LOG_PIECE = 3000;

    // Today as yyyy-MM-dd, the date that LogEvent rows carry.
    public static String currentDate() {
        // A new formatter on every call, since SimpleDateFormat is not thread-safe and logLong is
        // called from Bluetooth and OkHttp worker threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    // Logs a message of any length whole, and keeps it as a LogEvent of today.
    public static void logLong(String tag, String msg) {
        // For example, 9003 characters log as pieces of 3000, 3000, 3000 and 3; an empty message
        // logs nothing but is still saved.
        for (int start = 0; start < msg.length(); start += LOG_PIECE) {
            Log.i(tag, msg.substring(start, Math.min(msg.length(), start + LOG_PIECE)));
        }
        try {
            new LogEvent(currentDate(), tag, msg).save();
        } catch (Exception e) {
            Log.e(TAG, "log not saved", e);
        }
    }

    // Whether a page or origin is on the web app's own host, that of url_index: only its pages get the bridge and the location.
    public static boolean isOwnPage(String url) {
        String host = Uri.parse(MyApplication.getInstance().getString(R.string.url_index)).getHost();
        // A null url, a url_index without a host, or a url without a host such as a relative path
        // all give false; scheme and port are not compared.
        return url != null && host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }
}
