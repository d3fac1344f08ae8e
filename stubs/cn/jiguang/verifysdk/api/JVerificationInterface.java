// Stand-in for the JVerification one-tap phone-number login SDK (cn.jiguang, not served by any registry): only the members this app calls; no carrier service is reached.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/** One-tap login entry point. Without a carrier service every login answers with {@link #CODE_LOGIN_FAILED}. */
public final class JVerificationInterface {

    /** Login failed: no token was obtained. */
    public static final int CODE_LOGIN_FAILED = 6001;
    public static final String MESSAGE_CARRIER_UNREACHABLE = "The carrier one-tap login service cannot be reached";

    private static final String TAG = "JVerification";

    private static boolean initialized;
    private static boolean debug;

    private JVerificationInterface() {
    }

    public static void init(Context context) {
        initialized = context != null;
    }

    public static void setDebugMode(boolean enable) {
        debug = enable;
    }

    public static boolean isInitSuccess() {
        return initialized;
    }

    /** True only while a mobile-data network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean checkVerifyEnable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Answers at once with {@link #CODE_LOGIN_FAILED}: the carrier's service cannot be reached here. */
    public static void loginAuth(Context context, LoginSettings settings, VerifyListener listener) {
        if (debug) {
            Log.d(TAG, "loginAuth: " + MESSAGE_CARRIER_UNREACHABLE);
        }
        // The listener runs on the caller's thread before loginAuth returns, and settings are
        // ignored; the real SDK opens its authorization page and answers later.
        if (listener != null) {
            listener.onResult(CODE_LOGIN_FAILED, MESSAGE_CARRIER_UNREACHABLE, "");
        }
    }
}
