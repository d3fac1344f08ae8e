/*
 * Hosts the main web page in a system WebView and gives it a JavaScript bridge named "lingdian"
 * for native features: WeChat login, pay, share and mini-programs, Bluetooth printing, alert
 * sounds, notifications, QR scanning, clipboard, preferences, status bar color and number login.
 * Bridge calls arrive off the UI thread, so they post to runOnUiThread or send numbered messages
 * to the static Handler. Each bridge call first checks pageUrl with AppUtil.isOwnPage. Results go
 * back to the page as javascript: URLs calling functions on its appback object, and a second web
 * view loads payment pages.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.LoginSettings;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.R;
import com.velvefen.customer.util.AppUtil;
import com.velvefen.customer.util.DialogStrings;
import com.velvefen.customer.util.ImageDownloader;
import com.velvefen.customer.util.NetworkUtil;
import com.velvefen.customer.util.PrefsUtil;
import com.velvefen.customer.util.ToastMessages;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.btprint.BtPrinter;
import com.velvefen.customer.btprint.BtPrinterManager;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.wxapi.WxApiHelper;
import com.king.zxing.CaptureActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.litepal.LitePal;

public class MainNoX5Activity extends AppCompatActivity {
    private WxApiHelper wxLoginHelper;
    /**
     * Static WeChat API handle created in onCreate; the bridge's share and mini-program calls send
     * their requests through it.
     */
    private static IWXAPI wxApi;
    /**
     * Static so the static sendWxBackResult can inject script without an activity reference; it
     * holds the view of the most recently created instance of this activity.
     */
    public static WebView mainWebView;
    /**
     * Written by printText with its second argument on the UI thread just before each print job is
     * handed to the printer.
     */
    public static String printContent;
    /**
     * Built in initMessageHandler on the UI thread; bridge methods and web view callbacks send it
     * numbered messages, and onDestroy sets it to null, which NetworkChangeReceiver checks before
     * sending.
     */
    private static Handler handler;
    private static BtPrinter printer;
    private Context context;
    /**
     * Regular expressions matched against the lowercased URL in onPageFinished; while the array is
     * null no history clearing happens.
     */
    private String[] urlPatterns;
    /**
     * Second web view that loads only the payment URLs handed over by weixinPay, with its own
     * client for WeChat pay links.
     */
    public WebView payWebView;
    private Dialog dialog;
    private ClipboardManager clipboardManager;
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Both locks are made non-reference-counted, so a single release frees them no matter how
     * often acquire ran.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    private NetworkChangeReceiver networkReceiver = null;
    /**
     * Last connectivity state seen by NetworkChangeReceiver; it starts true so requests made
     * before the first broadcast are not reported as offline.
     */
    private boolean networkAvailable = true;

    /**
     * Millisecond timestamps used by showNetworkErrorToast: one limits checks to every 3 seconds,
     * the other forces a toast at most every 10 minutes.
     */
    private long lastCheckTime = 0;
    private long lastPromptTime = 0;
    private SoundPool soundPool = null;
    /**
     * Stream id returned by the last play, kept so message 2018 can stop exactly that stream.
     */
    private int soundStreamId = 0;
    private int soundId = 0;
    private long lastBackPressTime = 0;
    /**
     * Set on the first main-frame load error; once true, any further error restarts through
     * StartActivity instead of retrying.
     */
    private boolean pageLoadFailed = false;
    private String adUrl = "";
    /**
     * Launch mode from the intent: 1 loads adUrl in the main web view, 2 opens it in an external
     * app, any other value loads the index page.
     */
    private int adUrlType = 0;
    // The page in the main web view, whose host decides whether the bridge answers it.
    private volatile String pageUrl;
    /**
     * Lets the 4.4.3/4.4.4 pay workaround inject its redirect page once per payment; weixinPay
     * sets it back to true.
     */
    boolean payRedirectPending = true;
    /**
     * Callback id the page passed to TwodimensionalCodeScan, echoed back together with the scan
     * result.
     */
    private String scanCallbackId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_no_x5);

        Intent intent = getIntent();
        adUrl = intent.getStringExtra("adUrl");
        adUrlType = intent.getIntExtra("adUrlType", 0);
        // Requests location permission asynchronously and initialises the verification SDK;
        // nothing below waits for the user's answer.
        initVerifySdk();
        clearOldLogs();
        context = this;
        // initViews must run before setupMainWebView and setupPayWebView because it looks up both
        // web views and builds the loading dialog their callbacks dismiss.
        initViews();
        wxLoginHelper = new WxApiHelper(this);
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), WxApiHelper.APP_ID, false);
        // The handler must exist before the main web view starts loading, because its callbacks
        // send messages to it right away.
        initMessageHandler();
        setupMainWebView();
        setupPayWebView();
        // Connectivity broadcasts are sticky, so registering can deliver one at once, and the
        // receiver reads handler; that is why this comes after initMessageHandler.
        registerNetworkReceiver();
        CookieSyncManager.createInstance(this);
        acquireWakeLock();
        acquireWifiLock();
        // Type 2 opens the ad link in another app while the main web view still loads the index
        // page behind it.
        if (adUrlType == 2) {
            Uri uri = Uri.parse(adUrl);
            Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent2);
        }
        // The GPS check runs 500 ms later on the main looper; with the GPS provider off it shows a
        // dialog offering the location settings screen.
        new Handler().postDelayed(() -> checkGpsEnabled(), 500);
    }

    /**
     * clear old log in DB
     */
    private void clearOldLogs() {
        // Keeps only LogEvent rows whose date equals today's AppUtil.currentDate() value; any
        // database failure is swallowed so startup continues.
        try {
            LitePal.deleteAll(LogEvent.class, "date != ?", AppUtil.currentDate());
        } catch (Exception e) {
        }
    }

    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDialog();
        }
    }

    private void initVerifySdk() {
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .start();

        JVerificationInterface.init(this);
        JVerificationInterface.setDebugMode(true);
    }

    private void acquireWakeLock() {
        // Only the first call creates and acquires the partial wake lock, which keeps the CPU
        // running with the screen off until releaseWakeLock in onDestroy.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (null != wakeLock) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5173 is the request code onShowFileChooser uses, so this branch finishes a pending file
        // input.
        if (requestCode == 5173) {
            // Nothing to deliver when no chooser is pending, for example after the callback was
            // already consumed.
            if (uploadCallback == null && fileChooserCallback == null) {
                return;
            }
            // A cancelled pick or an empty intent gives null for the single-Uri callback.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The array callback takes precedence and handleFileChooserResult reads the raw intent
            // itself.
            if (fileChooserCallback != null) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (uploadCallback != null) {
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
        }
        // 200 is the request code TwodimensionalCodeScan uses for CaptureActivity; only a
        // successful scan is forwarded to the page.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                sendScanResult(scanResult);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 5173 || fileChooserCallback == null) {
            return;
        }

        // Null is also delivered on cancel, because the WebView needs onReceiveValue called each
        // time or later file inputs stop opening the chooser.
        Uri[] result = null;

        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            // Multiple selections arrive as ClipData, giving one Uri per item in the same order.
            if (clipData != null) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    result[i] = item.getUri();
                }
            }
            // A single-pick data string replaces the ClipData array when both are present.
            if (dataString != null)
                result = new Uri[]{Uri.parse(dataString)};
        }

        fileChooserCallback.onReceiveValue(result);
        // Clearing the field marks the chooser as finished so a repeated result is ignored.
        fileChooserCallback = null;
    }

    private void initMessageHandler() {
        // The handler is created on the UI thread and so runs on the main looper, which lets every
        // case touch views, the dialog and the SoundPool.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // 101 follows the first load error: reload the http index page if the network
                    // is back, otherwise show the throttled offline toast.
                    case 101:

                        if (NetworkUtil.isNetworkAvailable(MainNoX5Activity.this)) {
                            if (pageLoadFailed) {
                                // History is cleared before reloading so back cannot return to the
                                // page that failed.
                                mainWebView.clearHistory();
                                mainWebView
                                        .loadUrl(getString(R.string.url_index_http));

                            }
                        } else {
                            showNetworkErrorToast();
                        }
                        break;
                    case 20:
                        dialog.dismiss();
                        break;
                    // 404 follows a second load error and replaces this activity with
                    // StartActivity.
                    case 404:
                        restartToStartActivity();
                        break;
                    case 400:
                        break;
                    case 2015:
                        showNetworkErrorToast();
                        break;
                    // 2007 carries the loop count in arg1 and the priority in arg2, both set by
                    // playSound.
                    case 2007:
                        // Volume 1 on both channels and normal rate 1; a loop of -1 repeats until
                        // message 2018 stops the stream.
                        soundStreamId = soundPool.play(soundId, 1, 1, msg.arg2, msg.arg1, 1);
                        break;
                    case 2018:
                        soundPool.stop(soundStreamId);
                        break;
                    // The array holds title, content, id and sound flag in that order, matching
                    // what sendNotify builds.
                    case 2004:
                        Object[] notice = (Object[]) msg.obj;
                        Notifiservice.show(MainNoX5Activity.this, (String) notice[0], (String) notice[1], (Long) notice[2], (Boolean) notice[3]);
                        break;
                    case 2017:
                        Notifiservice.cancelAll(MainNoX5Activity.this);
                        break;
                    case 200341:
                        Toast.makeText(MainNoX5Activity.this, ToastMessages.STATUS_HINT, Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 200336:
                        Toast.makeText(MainNoX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG)
                                .show();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Sets the ismainreset extra on the StartActivity intent and finishes this activity, so the
     * restart replaces it in the back stack.
     */
    private void restartToStartActivity() {
        Intent intent = new Intent(MainNoX5Activity.this, StartActivity.class);
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        finish();
    }

    private void showNetworkErrorToast() {
        // A check counts only when more than 2999 ms passed since the last one; the toast shows
        // when the app is in the foreground, or regardless once 10 minutes passed since the last
        // forced one. Example: a call at 0 s forces a toast, one at 2.5 s is skipped, one at 4 s
        // shows only if the app is in front.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCheckTime > 1000 * 3 - 1) {
            boolean showToast = !isAppInBackground();
            if (currentTime - lastPromptTime > 1000 * 60 * 10) {
                lastPromptTime = currentTime;
                showToast = true;
            }

            lastCheckTime = currentTime;

            if (showToast) {
                Toast.makeText(MainNoX5Activity.this, DialogStrings.NETWORK_UNAVAILABLE,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initViews() {
        // Starts the notification service that sendNotify and cancelNotify use; onDestroy stops it
        // again.
        startService(new Intent(MainNoX5Activity.this, Notifiservice.class));
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        printer = new BtPrinter(this);
        printer.init();
        // maxStreams is 1, so a new alert can stop one that is still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.alert, 1);
        // 显示加载框
        dialog = new Dialog(MainNoX5Activity.this, R.style.loading_dialog);
        dialog.setContentView(R.layout.mydialog);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog stays up until the main page reports progress 40 or 50, finishes or fails, or
        // message 20 arrives.
        dialog.show();

        mainWebView = findViewById(R.id.web_view);
        payWebView = findViewById(R.id.wv_pay);

        // Reapplies the color the page last saved through setStatusBarColor; an unparsable stored
        // value throws, is caught and leaves the default bar color.
        try {
            StatusBarUtil.setColor(MainNoX5Activity.this, Color.parseColor(PrefsUtil.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupPayWebView() {
        WebSettings webSettings = payWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);

        // Appends a marker to the user agent string that the pay pages receive.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " /APPBT_ANDROID");
        // Zoom
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // allow http & https
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Below KitKat, removes interface names the system WebView registers itself so page script
        // cannot reach them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && mainWebView != null) {
            payWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            payWebView.removeJavascriptInterface("accessibility");
            payWebView.removeJavascriptInterface("accessibilityTraversal");
        }
        payWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(MainNoX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    }
                } else if (url.contains("wx.tenpay.com")) {
                    String pay_url = getString(R.string.pay_url);
                    // support weChat pay on 4.4.x android system
                    if ("4.4.3".equals(Build.VERSION.RELEASE)
                            || "4.4.4".equals(Build.VERSION.RELEASE)) {
                        // These releases get a stub HTML page whose base URL is pay_url and whose
                        // script moves to the pay URL, so pay_url becomes the referrer; the flag
                        // allows this once, and returning false lets the later navigation load
                        // normally.
                        if (payRedirectPending) {
                            String data = "<script>window.location.href=\"" + url + "&redirect_url=" + pay_url + "\";</script>";
                            view.loadDataWithBaseURL(pay_url, data, "text/html", "utf-8", null);
                            payRedirectPending = false;
                        }
                        return false;
                    } else {
                        // Other releases set the Referer header directly and consume the original
                        // navigation in favour of the rewritten one.
                        Map<String, String> extraHeaders = new HashMap<String, String>(1);
                        extraHeaders.put("Referer", pay_url);
                        view.loadUrl(url + "&redirect_url=" + pay_url, extraHeaders);
                        return true;
                    }
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based callback on Lollipop and later delegates to the string version
                // so both paths behave the same.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                request.isForMainFrame();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling means pages with certificate errors are not loaded in the pay view.
                handler.cancel();
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setupMainWebView() {
        mainWebView.setFadingEdgeLength(0);

        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setDatabaseEnabled(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationDatabasePath(
                getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        webSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSaveFormData(false);

        // Page and server see these tokens appended to the normal user agent string.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " /APPBT_ANDROID /SupportViewPort");

        webSettings.setSupportZoom(false);

        webSettings.setBuiltInZoomControls(true);

        // allow http & https
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The same pre-KitKat removal of built-in interface names as in the pay view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && mainWebView != null) {
            mainWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mainWebView.removeJavascriptInterface("accessibility");
            mainWebView.removeJavascriptInterface("accessibilityTraversal");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mainWebView.setVerticalFadingEdgeEnabled(true);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setHorizontalScrollBarEnabled(false);
        // Exposes JsBridge to page script as window.lingdian; every public method re-checks
        // pageUrl before acting.
        mainWebView.addJavascriptInterface(new JsBridge(this), "lingdian");

        // pageUrl is set before the first load so bridge calls from the very first page are
        // checked against it; onPageStarted keeps it current later.
        pageUrl = adUrlType == 1 ? adUrl : getString(R.string.url_index);
        if (adUrlType == 1) {
            mainWebView.loadUrl(adUrl);
        } else {
            mainWebView.loadUrl(getString(R.string.url_index));
        }

        mainWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress arrives in steps, so the dialog closes at exactly 40 or 50, with
                // onPageFinished and onReceivedError as later fallbacks.
                if (newProgress == 40) {
                    dialog.dismiss();
                }
                if (newProgress == 50) {
                    dialog.dismiss();
                }

                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept until onActivityResult sees request code 5173; returning
                // true promises the app will call it.
                fileChooserCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainNoX5Activity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), 5173);
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true means the app owns the JsResult: confirm on OK and cancel on back
                // or an outside touch, so script blocked in alert() resumes either way.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(),
                        AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(DialogStrings.ALERT_TITLE).setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        });
                builder.setOnCancelListener(dialog -> {
                    result.cancel();
                    dialog.dismiss();
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(),
                        AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(DialogStrings.ALERT_TITLE).setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        }).setNeutralButton("取消", (dialog, which) -> {
                    result.cancel();
                    dialog.dismiss();
                });
                builder.setOnCancelListener(dialog -> {
                    result.cancel();
                    dialog.dismiss();
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true; // I handle the dialog myself.
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants location only to origins AppUtil.isOwnPage accepts; retain false means
                // the answer is not remembered and the prompt returns next time.
                callback.invoke(origin, AppUtil.isOwnPage(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

        });

        mainWebView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Runs for every resource on a WebView worker thread; returning null leaves
                // loading unchanged, and while offline each request sends 2015 for the throttled
                // toast.
                if (!networkAvailable) {
                    handler.sendEmptyMessage(2015);
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Tracks the page being loaded so bridge checks apply to the new page from its
                // start.
                pageUrl = url;
                handler.sendEmptyMessage(99);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                AppUtil.logLong("shouldOverrideUrlLoading", url);

                // Dial links open the dialer with the number filled in; with no dialer installed
                // the link is still consumed.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {

                    }
                    return true;
                } else if (url.startsWith("sms:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Example: sms:12345?body=hello gives number 12345, taken between the
                        // colon and the question mark, and body hello, taken after the first
                        // equals sign.
                        if (url.contains("body")) {
                            String phoneNumber = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                            String smsBody = url.substring(url.indexOf("=") + 1);
                            intent.setData(Uri.parse("smsto:" + phoneNumber));
                            intent.putExtra("sms_body", smsBody);
                        } else {
                            intent.setData(Uri.parse("smsto:" + url.substring(url.indexOf(":") + 1)));
                        }
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {

                    }
                }
                // The http prefix also matches https; such links stay inside the web view.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    // Other schemes are offered to external apps; if none can handle one, the
                    // super call below leaves it to the WebView.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page closes the loading dialog and syncs cookies to persistent
                // storage.
                dialog.dismiss();
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);

                // A matching page clears back history, so back cannot return past it.
                if (urlPatterns != null) {
                    for (String regex : urlPatterns) {
                        if (url.toLowerCase().matches(regex)) {
                            mainWebView.clearHistory();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // First error: stop, blank the view and let message 101 retry the index page.
                // pageLoadFailed is only set here, so any later error sends 404 and restarts via
                // StartActivity.
                if (!pageLoadFailed) {
                    pageLoadFailed = true;
                    view.stopLoading();
                    view.clearView();
                    handler.sendEmptyMessage(101);
                } else {
                    view.stopLoading();
                    view.clearView();
                    handler.sendEmptyMessage(404);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                dialog.dismiss();
            }


        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks web history first; with none left, a second press within 2 seconds of the
        // toast exits. Presses at 0 ms and 1500 ms exit; at 0 ms and 2500 ms the toast shows
        // twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();
                return true;
            } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else {
                // After finish the code falls through to super, so the default back handling also
                // runs.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    private void registerNetworkReceiver() {
        // The null check makes repeated calls register only once; unregisterNetworkReceiver resets
        // the field.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, filter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    // Returns true when a process of this package runs with a non-foreground importance
    // (or when the process list cannot be read).
    public boolean isAppInBackground() {
        boolean inBackground = true;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am
                    .getRunningAppProcesses();
            boolean notForeground = false;
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.processName.equals(getPackageName())) {
                    if (processInfo.importance
                            != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        notForeground = true;
                    }
                }
            }
            // With no process matching the package name the loop sets nothing and the result is
            // false.
            inBackground = notForeground;
        } catch (Exception ex) {

        }
        return inBackground;
    }

    private void releaseWakeLock() {
        // Releases only a held lock and drops the reference, so acquireWakeLock would create a new
        // lock next time.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(
                    this.getClass().getCanonicalName() + "wifiLock");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
            }
        }

        // The Wi-Fi lock is taken only if Wi-Fi is available at this moment; network changes later
        // do not retry it.
        if (isWifiAvailable() && wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private boolean isWifiAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isAvailable();
    }

    private void reportVerifyEnable() {
        // Reports "1" to the page only when SDK init succeeded and checkVerifyEnable accepts the
        // device environment, otherwise "0".
        boolean isInitSuccess = JVerificationInterface.isInitSuccess();
        boolean env = JVerificationInterface.checkVerifyEnable(MainNoX5Activity.this);
        AppUtil.logDebug("checkVerifyEnable\t" + isInitSuccess + "\t" + env);
        if (isInitSuccess && env) {
            sendVerifyEnableResult("1");
        } else {
            sendVerifyEnableResult("0");
        }
    }

    private void startLocalNumberLogin() {
        // set loginSettings
        LoginSettings settings = new LoginSettings();
        settings.setAutoFinish(true);//设置登录完成后是否自动关闭授权页
        settings.setTimeout(15000);//设置超时时间，单位毫秒
        settings.setAuthPageEventListener(new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String msg) {
            }
        });
        // The SDK result is forwarded as a JSON object with code, loginToken and operator to
        // appback.appBackLocalNumberLoginResult.
        JVerificationInterface.loginAuth(this, settings, (code, loginToken, operator) -> onLocalLoginAuthResult(code, loginToken, operator));
    }

    private void onLocalLoginAuthResult(int code, String loginToken, String operator) {
        JSONObject params = new JSONObject();
        params.put("code", code);
        params.put("loginToken", loginToken);
        params.put("operator", operator);
        sendLocalLoginResult(params);
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is emptied and destroyed, the service stopped, the receiver unregistered
        // and handler nulled, so later broadcasts find no handler; the locks are released last.
        super.onDestroy();
        mainWebView.removeAllViews();
        mainWebView.destroy();
        stopService(new Intent(MainNoX5Activity.this, Notifiservice.class));
        unregisterNetworkReceiver();
        handler = null;
        printer.release();
        releaseWakeLock();
        releaseWifiLock();
    }

    private void sendScanResult(String encodeResult) {
        try {
            // URL-encoding keeps quotes and spaces from breaking the single-quoted script string,
            // e.g. a b'c becomes a+b%27c; if encoding fails the raw text is sent.
            encodeResult = URLEncoder.encode(encodeResult, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // scanCallbackId lets the page match this result to the scan request that started it.
        String script = String.format("javascript:appback.setCodeScanValue('%s','%s')", encodeResult, scanCallbackId);
        AppUtil.logLong("setScanner", script);
        mainWebView.loadUrl(script);
        Log.d("MainNoX5Activity", encodeResult + "/" + scanCallbackId);
    }

    /**
     * Public and static, so it can be called without an activity instance; it reaches whatever
     * mainWebView was last assigned.
     */
    public static void sendWxBackResult(String weChatCode) {
        AppUtil.logLong("wxback", "wxback");
        AppUtil.logLong("wxback", weChatCode);


        String script = String.format("javascript:appback.wxback('%s')", weChatCode);
        mainWebView.loadUrl(script);
    }

    public void sendVerifyEnableResult(String enable) {
        String script = String.format("javascript:appback.appBackCheckVerifyEnable('%s')", enable);
        mainWebView.loadUrl(script);
    }

    private void sendLocalLoginResult(JSONObject params) {
        // The fastjson object is serialised into the single-quoted argument of the page's
        // callback.
        String script = String.format("javascript:appback.appBackLocalNumberLoginResult('%s')", params.toJSONString());
        mainWebView.loadUrl(script);
    }

    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("定位未打开");
        builder.setMessage("您需要在系统中打开GPS定位");
        builder.setPositiveButton("设置", (dialog, which) -> openLocationSettings(dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> onGpsDialogCancelled(dialog, which));
        builder.create().show();
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 0 has no branch in onActivityResult, so the settings result is ignored.
        startActivityForResult(intent, 0);
    }

    private static void onGpsDialogCancelled(DialogInterface dialog, int which) {
        // Do nothing if user cancelled
    }

    /**
     * Object exposed to page script; its methods run on the WebView bridge thread, so UI work is
     * posted with runOnUiThread and sound or notification work goes through the static handler.
     * Each public method returns early with an empty or false value unless AppUtil.isOwnPage
     * accepts pageUrl.
     */
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void weixinPay(String url) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            // Re-arms the 4.4.x redirect workaround so this payment may inject its stub page once.
            payRedirectPending = true;
            AppUtil.logLong("weixinPay", url);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payWebView.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void weiXinLogin() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            AppUtil.logLong("weiXinLogin", "weiXinLogin");
            wxLoginHelper.login();
        }

        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            if (!AppUtil.isOwnPage(pageUrl)) return false;
            AppUtil.logLong("isWeiXinAppInstalled", "isWeiXinAppInstalled");
            return wxLoginHelper.isWxAppInstalled();
        }

        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            if (!AppUtil.isOwnPage(pageUrl)) return "";
            String name = "";
            // Returns an empty string when no printer is connected or the manager instance is
            // absent.
            if (BtPrinterManager.isConnected()) {
                BtPrinterManager manager = BtPrinterManager.getInstance();
                if (manager != null) {
                    name = manager.getDeviceName();
                }
            }
            return name;
        }

        @JavascriptInterface
        public void showToast(String text) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void playSound() {
            // The no-argument form passes interval -1, so the alert loops until stopSound.
            playSound(null, -1);
        }

        @JavascriptInterface
        public void playSound(String fileUri, int interval) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Message msg = Message.obtain();
            msg.what = 2007;
            // SoundPool counts extra repeats, so interval 3 becomes loop 2, three plays in all; 0
            // or less becomes -1 and loops until stopSound. Priority 5 travels in arg2.
            if (interval <= 0) {
                msg.arg1 = -1;
            } else {
                msg.arg1 = interval - 1;
            }
            msg.arg2 = 5;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void stopSound() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            handler.sendEmptyMessage(2018);
        }

        @JavascriptInterface
        public void sendNotify(String title, String tag, String content, long id, boolean sound) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Message msg = Message.obtain();
            msg.what = 2004;
            // Values are packed in the order case 2004 unpacks them; id and sound are boxed as
            // Long and Boolean to match its casts.
            msg.obj = new Object[]{title, content, id, sound};
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void cancelNotify() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            handler.sendEmptyMessage(2017);
        }

        @JavascriptInterface
        public boolean isBGRun() {
            if (!AppUtil.isOwnPage(pageUrl)) return false;
            return isAppInBackground();
        }

        @JavascriptInterface
        public void printText(String content, final String printContent) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Log.e("dayincontent", String.valueOf(content));
            // Null content is ignored; otherwise printContent is stored and the print started on
            // the UI thread.
            if (content != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MainNoX5Activity.printContent = printContent;
                        printer.print(content, 0);
                    }
                });
            }
        }

        @JavascriptInterface
        public void startBa() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    printer.start();
                }
            });
        }

        @JavascriptInterface
        public String oemCode() {
            if (!AppUtil.isOwnPage(pageUrl)) return "";
            // Reads the oem string resource through the application instance rather than this
            // activity.
            return MyApplication.getInstance().getString(R.string.oem);
        }

        @JavascriptInterface
        public void cutText(String text) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            // The success toast appears only when the clipboard reports text afterwards.
            clipboardManager.setText(text);
            if (clipboardManager.hasText()) {
                Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void TwodimensionalCodeScan(final String callBack) {
            if (!AppUtil.isOwnPage(pageUrl)) return;

            // The scanner opens only after camera permission is granted; on denial nothing is sent
            // back to the page.
            AndPermission.with(MainNoX5Activity.this).runtime().permission(Permission.Group.CAMERA).onGranted(list -> onScanPermissionResult(callBack, list)).start();

        }
        private void onScanPermissionResult(String callBack, List list) {
            // Stores the callback id for sendScanResult, then opens CaptureActivity with request
            // code 200.
            scanCallbackId = callBack;
            Intent intent = new Intent(MainNoX5Activity.this, CaptureActivity.class);
            MainNoX5Activity.this.startActivityForResult(intent, 200);
        }

        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            if (url != null) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MainNoX5Activity.this.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void imageDownload(final String imgUrl) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Log.d("MainNoX5Activity", imgUrl);
            // The download starts only after storage permission is granted; ImageDownloader does
            // the work with the bridge's context.
            AndPermission.with(MainNoX5Activity.this).runtime().permission(Permission.Group.STORAGE).onGranted(list -> onImagePermissionResult(imgUrl, list)).start();

        }
        private void onImagePermissionResult(String imgUrl, List list) {
            new ImageDownloader(context, imgUrl).download();
        }

        @JavascriptInterface
        public void setStatusBarColor(final String statusBarColor) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The color is applied first and saved second, so only values parseColor
                    // accepts are stored and reapplied by initViews on the next launch.
                    try {
                        StatusBarUtil.setColor(MainNoX5Activity.this, Color.parseColor(statusBarColor), 0);
                        PrefsUtil.putString("status_bar_color", statusBarColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        @JavascriptInterface
        public void shareToWX(final String url, final String title, final String content,
                              final String imgUrl, final int scene) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Log.d("shareToWX", url + "\t" + title + "\t" + content + "\t" + imgUrl + "\t" + scene);
            runOnUiThread(() -> shareWebpageToWx(imgUrl, url, title, content, scene));
        }

        /**
         * Loads the thumbnail with Glide as a bitmap, then builds a webpage share message; scene
         * selects the share target as the page passes it.
         */
        private void shareWebpageToWx(String imgUrl, String url, String title, String content, int scene) {
            Glide.with(MainNoX5Activity.this)
                    .load(imgUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap bitmap,
                                                    com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            // The first pass at quality 100 may already be small enough; otherwise
                            // retries use 80, 70 and so on down to 0. Size counts whole kilobytes,
                            // so 33,500 bytes gives 32 and stops the loop, and an output still too
                            // large at quality 0 is used anyway.
                            int options = 80;
                            // lower the JPEG quality until the thumbnail is at most 32 KB, or the quality is down to 0
                            while (outputStream.toByteArray().length / 1024 > 32 && options >= 0) {
                                outputStream.reset();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, options, outputStream);
                                options -= 10;
                            }
                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = url;
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            msg.title = title;
                            msg.description = content;
                            msg.thumbData = outputStream.toByteArray();
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = "wxShare";
                            req.message = msg;
                            req.scene = scene;

                            wxApi.sendReq(req);
                        }
                    });
        }

        @JavascriptInterface
        public void goToMiniProgram(String miniProgramID, String path, int type) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            // miniProgramID fills the request's userName, and type is passed through unchanged as
            // miniprogramType.
            req.userName = miniProgramID;
            req.path = path;
            req.miniprogramType = type;
            wxApi.sendReq(req);
        }

        @JavascriptInterface
        public void setAdParam(final String adImgUrl, int adTime, final int adUrlType, final String adUrl) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            AppUtil.logLong("setAdParam", adImgUrl + "\n" + adTime + "\n" + adUrlType + "\n" + adUrl);
            // Ad settings are saved to preferences at once; adImgUrl is written only after its
            // image downloads, and cleared when no image is given or the download fails.
            PrefsUtil.putString("adUrl", adUrl);
            PrefsUtil.putInt("adTime", adTime);
            PrefsUtil.putInt("adUrlType", adUrlType);
            if (TextUtils.isEmpty(adImgUrl)) {
                PrefsUtil.putString("adImgUrl", "");
            } else {
                runOnUiThread(() -> downloadAdImage(adImgUrl));
            }
        }

        private void downloadAdImage(final String adImgUrl) {
            OkHttpUtils.get().url(adImgUrl).build().
                    execute(new FileCallBack(getFilesDir().toString(), "ad.jpg") {
                        @Override
                        public void onResponse(File response, int id) {
                            saveAdImage(response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            AppUtil.logLong("onError", e.toString());
                            PrefsUtil.putString("adImgUrl", "");
                        }

                        public void saveAdImage(File response, int id) {
                            PrefsUtil.putString("adImgUrl", adImgUrl);
                            AppUtil.logLong("onResponse", response.getPath());
                        }
                    });
        }

        @JavascriptInterface
        public void setGps() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Request code 0 has no branch in onActivityResult, so nothing happens when settings
            // close.
            startActivityForResult(intent, 0);
        }

        @JavascriptInterface
        public String getFromStorage(String key) {
            if (!AppUtil.isOwnPage(pageUrl)) return "";
            // The page can read any preference key, including values this class stores such as
            // status_bar_color and adUrl.
            return PrefsUtil.getString(key);
        }

        @JavascriptInterface
        public void putInStorage(String key, String value) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            PrefsUtil.putString(key, value);
        }

        @JavascriptInterface
        public void checkVerifyEnable() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            // The check runs on the UI thread and its answer returns to the page later through
            // appBackCheckVerifyEnable.
            runOnUiThread(() -> runCheckVerifyEnable(MainNoX5Activity.this));
        }

        private void runCheckVerifyEnable(MainNoX5Activity activity) {
            activity.reportVerifyEnable();
        }

        @JavascriptInterface
        public void localMobilePhoneNumberLogin() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            // The login runs on the UI thread; its result arrives asynchronously through
            // onLocalLoginAuthResult.
            runOnUiThread(() -> runLocalNumberLogin(MainNoX5Activity.this));
        }

        private void runLocalNumberLogin(MainNoX5Activity activity) {
            activity.startLocalNumberLogin();
        }
    }

    /**
     * Offline broadcasts set networkAvailable to false and ask the handler for the throttled
     * toast, online ones set it back to true; the null check covers broadcasts after onDestroy.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!NetworkUtil.isNetworkAvailable(MainNoX5Activity.this)) {
                    networkAvailable = false;

                    if (handler != null) {
                        handler.sendEmptyMessage(2015);
                    }
                } else {
                    networkAvailable = true;
                }
            }
        }
    }
}
