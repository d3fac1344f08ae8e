// Stand-in for the ZXingLite scanner (com.king.zxing, not served by any registry): only the members this app calls; there is no camera.
package com.king.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The scan screen: shows an empty view; a scan result is handed back with {@link #onScanResult(String)}. */
public class CaptureActivity extends Activity {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    /** Returns the scanned text to the caller as RESULT_OK with extra {@link #SCAN_RESULT}, and finishes. */
    public void onScanResult(String text) {
        setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
        finish();
    }
}
