// Stand-in for StatusBarUtil (com.jaeger.statusbarutil, not served by any registry): only the members this app calls.
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/** Colours the status bar. */
public final class StatusBarUtil {

    private StatusBarUtil() {
    }

    /** Sets the status bar to color darkened toward black by statusBarAlpha/255 (0 keeps the colour). API 21+. */
    @SuppressWarnings("deprecation")
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        // Below API 21 this stub does nothing; the library, on API 19 and 20, colours the status
        // bar by adding a view under a translucent bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(blend(color, statusBarAlpha));
    }

    static int blend(int color, int alpha) {
        float keep = 1f - Math.max(0, Math.min(255, alpha)) / 255f;
        int red = (int) (Color.red(color) * keep + 0.5f);
        int green = (int) (Color.green(color) * keep + 0.5f);
        int blue = (int) (Color.blue(color) * keep + 0.5f);
        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
