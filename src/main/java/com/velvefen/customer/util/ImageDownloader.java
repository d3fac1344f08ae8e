/*
 * Downloads one URL with a shared OkHttp client, writes the body into a new MediaStore image, and
 * reports the outcome by a toast on the main thread. onResponse saves on OkHttp's callback thread.
 * Any failure there, an HTTP error status included, is routed through onFailure, so both paths log
 * and toast the same way. save inserts the gallery row first and then writes the bytes through the
 * URI it returns.
 */
package com.velvefen.customer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Fetches an image and saves it into the device's gallery.
public class ImageDownloader {
    /**
     * One static client for every download, so its connection pool and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Context context;
    private final String url;

    public ImageDownloader(Context context, String url) {
        // The application context outlives the screen, so the late callback does not keep the
        // activity alive.
        this.context = context.getApplicationContext();
        this.url = url;
    }

    public void download() {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppUtil.logLong("imageDownload", url + "\n" + e);
                toast("图片保存失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the exceptions
                // below.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // A missing Content-Type falls back to image/jpeg; the body is read whole into
                    // memory before saving.
                    save(r.body().bytes(), String.valueOf(r.header("Content-Type", "image/jpeg")));
                    toast("图片已保存到相册");
                } catch (Exception e) {
                    // Non-IO exceptions are wrapped so the single failure handler covers them too.
                    onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                }
            }
        });
    }

    private void save(byte[] image, String mimeType) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // RELATIVE_PATH exists only from Android 10 on, where it places the file under Pictures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("no gallery entry for " + url);
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("gallery entry not writable: " + uri);
            }
            out.write(image);
        }
    }

    private void toast(String text) {
        // The callbacks arrive on OkHttp's threads, and toasts need the main looper.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
