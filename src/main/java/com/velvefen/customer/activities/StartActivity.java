/*
 * Decides at launch whether to show a full-screen ad image from ad.jpg in the app's files
 * directory before handing over to one of two main screens. onCreate skips the ad when the intent
 * carries ismainreset, when the adImgUrl preference is empty, or when the file is missing.
 * Otherwise a tap or a timer calls openMain. openMain runs once, cancels the pending timer, and
 * passes the adUrl and adUrlType preferences on only when the ad was tapped.
 */
package com.velvefen.customer.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.util.PrefsUtil;

import java.io.File;

// The launcher: shows the ad saved by the page's setAdParam, then opens the main screen.
public class StartActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    /**
     * Guards openMain against running twice when a tap and the timer both fire.
     */
    private boolean mainOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File ad = new File(getFilesDir(), "ad.jpg");
        if (getIntent().getBooleanExtra("ismainreset", false)
                || TextUtils.isEmpty(PrefsUtil.getString("adImgUrl")) || !ad.exists()) {
            openMain(false);
            return;
        }
        ImageView adView = new ImageView(this);
        adView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        adView.setImageBitmap(BitmapFactory.decodeFile(ad.getPath()));
        adView.setOnClickListener(v -> openMain(true));
        setContentView(adView);
        // adTime is stored in seconds, so adTime 3 gives 3000 ms; a missing key reads 0, which
        // posts the main screen with no delay.
        handler.postDelayed(() -> openMain(false), PrefsUtil.getInt("adTime") * 1000L);
    }

    private void openMain(boolean fromAd) {
        if (mainOpened) {
            return;
        }
        mainOpened = true;
        // Drops the pending timer so it cannot call openMain again after this activity has
        // finished.
        handler.removeCallbacksAndMessages(null);
        // The choice follows the X5 flag as it stands right now; while the X5 core is still
        // loading, the flag is false and the other screen opens.
        Intent intent = new Intent(this, MyApplication.getInstance().isX5Ready()
                ? MainX5Activity.class : MainNoX5Activity.class);
        if (fromAd) {
            intent.putExtra("adUrl", PrefsUtil.getString("adUrl"));
            intent.putExtra("adUrlType", PrefsUtil.getInt("adUrlType"));
        }
        startActivity(intent);
        finish();
    }
}
