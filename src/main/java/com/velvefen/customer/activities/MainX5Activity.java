/*
 * Hosts the app's web front end in an X5 web view and answers it through a JavaScript bridge named
 * lingdian, whose methods act only while the page URL passes AppUtil.isOwnPage. Bridge calls
 * arrive off the UI thread. They reach views either through runOnUiThread or by posting numbered
 * messages to the static handler, which plays sounds, shows notifications, reloads after load
 * errors and restarts the app. Results go back into the page by loading javascript: URLs that call
 * functions on the page's appback object. A second web view handles WeChat payment redirects. A
 * connectivity receiver, wake and Wi-Fi locks and a Bluetooth printer live as long as the activity
 * and are released in onDestroy.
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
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
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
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

public class MainX5Activity extends AppCompatActivity {
    /**
     * Created in onCreate from the application context; shareWebpage and goToMiniProgram send
     * their requests through this shared instance.
     */
    private static IWXAPI wxApi;
    /**
     * Built in initMessageHandler from onCreate, so every posted code runs on the main thread;
     * bridge methods and web view callbacks post to it, and onDestroy sets it to null.
     */
    private static Handler handler;
    /**
     * Static so the static notifyWxBack can push script into the page without an activity
     * reference; assigned in initViews and destroyed in onDestroy.
     */
    public static WebView mainWebView;
    /**
     * Written by printText on the UI thread immediately before printer.print is called with the
     * text.
     */
    public static String printContent;
    public WebView payWebView;
    private WxApiHelper wxHelper;
    private Context context;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    private ConnectivityReceiver connectivityReceiver = null;
    /**
     * Updated by ConnectivityReceiver and read by shouldInterceptRequest on every main-page
     * resource request; it starts true so the first loads raise no warning before any broadcast
     * arrives.
     */
    private boolean networkAvailable = true;
    private static BtPrinter printer;
    private Dialog loadingDialog;
    private ClipboardManager clipboardManager;
    /**
     * Callback from the older openFileChooser path; answered once in onActivityResult under
     * request code 5173 and then cleared.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Time of the last check that got past the three-second throttle in checkNetworkState, whether
     * or not a toast was shown.
     */
    private long lastNetworkToastTime = 0;
    /**
     * Time of the last forced network toast; a toast is forced at least every ten minutes, even
     * while the app is in the background.
     */
    private long lastNetworkAlertTime = 0;
    /**
     * Callback from onShowFileChooser; when both pending callbacks are set, onActivityResult
     * answers this one and leaves uploadCallback untouched.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Regular expressions tested against the lowercased URL of each finished page; null skips the
     * test.
     */
    private String[] reloadUrlPatterns;
    private SoundPool soundPool = null;
    /**
     * Sample id returned by soundPool.load in initViews and played by message 2007.
     */
    private int soundId = 0;
    /**
     * Stream id from the last play, kept so message 2018 can stop that stream.
     */
    private int soundStreamId = 0;
    /**
     * Time of the back press that showed the exit hint; a second press within 2000 ms of it
     * finishes the activity.
     */
    private long lastBackPressTime = 0;
    /**
     * Set by the first load error of the main view; nothing in this class resets it, so every
     * later error takes the restart branch.
     */
    private boolean pageLoadFailed = false;
    /**
     * Read from the launch intent together with adUrlType. Type 1 loads this URL in the main view
     * instead of the index. Type 2 opens it with an external ACTION_VIEW and still loads the
     * index.
     */
    private String adUrl = "";
    private int adUrlType = 0;
    // The page in the main web view, whose host decides whether the bridge answers it.
    private volatile String pageUrl;
    /**
     * Lets the payment view inject its redirect page only once per payment on Android 4.4.3 and
     * 4.4.4; weixinPay sets it back to true before each new payment.
     */
    boolean payRedirectPending = true;
    /**
     * Id handed in by TwodimensionalCodeScan and echoed back with the scan result; a second scan
     * started before the first returns replaces it.
     */
    private String scanCallbackId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adUrl = getIntent().getStringExtra("adUrl");
        adUrlType = getIntent().getIntExtra("adUrlType", 0);
        // Requests location permission and initialises the verification SDK before any view
        // exists; a denial opens showPermissionDialog.
        initSdks();
        deleteExpiredLogs();
        context = this;
        // initViews assigns both web views, the loading dialog, the printer and the sound pool, so
        // it must run before the configure methods and before the handler cases that use them.
        initViews();
        wxHelper = new WxApiHelper(this);
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), WxApiHelper.APP_ID, false);
        // The handler must exist before configureMainWebView starts the first load, because the
        // main view's callbacks post to it.
        initMessageHandler();
        configureMainWebView();
        configurePayWebView();
        registerNetworkReceiver();
        // Creates the cookie sync manager that onPageFinished later reaches through getInstance to
        // sync cookies.
        CookieSyncManager.createInstance(this);
        acquireWakeLock();
        acquireWifiLock();
        if (adUrlType == 2) {
            Uri uri = Uri.parse(adUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        // Deferred 500 ms so the GPS dialog appears after the activity has finished starting
        // rather than inside onCreate.
        new Handler().postDelayed(this::checkGpsEnabled, 500);
    }
    /**
     * Keeps only LogEvent rows whose date equals AppUtil.currentDate() and deletes every other
     * day's rows; database errors are swallowed so startup continues.
     */
    private void deleteExpiredLogs() {
        try {
            LitePal.deleteAll(LogEvent.class, "date != ?", AppUtil.currentDate());
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the GPS dialog when the GPS provider is off; other location providers are not
     * considered.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            showGpsDialog();
        }
    }

    private void initSdks() {
        AndPermission.with(this).runtime().permission(Permission.Group.LOCATION).onDenied(denied -> showPermissionDialog()).start();
        JVerificationInterface.init(this);
        JVerificationInterface.setDebugMode(true);
    }

    /**
     * The listener receives this activity through its field before the dialog is shown, because
     * its click handler calls openAppSettings on it.
     */
    private void showPermissionDialog() {
        OpenSettingsListener listener = new OpenSettingsListener();
        listener.activity = this;
        new AlertDialog.Builder(this)
                .setTitle(DialogStrings.ALERT_TITLE)
                .setMessage("需要定位权限，请在设置中打开")
                .setPositiveButton("去设置", listener)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Opens the system details page for this package: the package URI built from getPackageName
     * selects the app, and FLAG_ACTIVITY_NEW_TASK starts the settings screen as a separate task.
     */
    final void openAppSettings() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Acquires a partial wake lock once, which keeps the CPU running with the screen off; the null
     * check turns repeated calls into no-ops.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (null != wakeLock) {
                // Not reference counted, so the single release in releaseWakeLock frees it no
                // matter how often acquire ran.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 5173 belongs to both file chooser paths; with neither callback pending, the
        // result is dropped.
        if (requestCode == 5173) {
            if (uploadCallback == null && fileChooserCallback == null) {
                return;
            }
            // A cancelled picker or a missing intent yields null, which is still delivered so the
            // page's file input is released.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (fileChooserCallback != null) {
                handleFileChooserResult(requestCode, resultCode, intent);
            } else {
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
            }
        }
        // Request code 200 belongs to the QR scanner started by startScanner; only a successful
        // scan is forwarded, so a cancelled scan never calls back into the page.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                String qrcode = intent.getStringExtra("SCAN_RESULT");
                handleScanResult(qrcode);
            }
        }
    }

    /**
     * Turns the picker result into the Uri array the newer callback expects, delivers null on
     * cancel and clears the callback afterwards.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 5173 || fileChooserCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            // Multiple selections arrive as ClipData and are copied item by item.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i)
                            .getUri();
                }
            }
            // A single data URI replaces any ClipData array built above, so when both are present
            // only that one URI is returned.
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
    }

    /**
     * Maps message codes to work that must run on the main thread: toasts, the restart, network
     * warnings, the reload after a load error, dialog dismissal, sound playback and notifications.
     */
    private void initMessageHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 200336:
                        Toast.makeText(MainX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;
                    case 404:
                        restartApp();
                        break;
                    case 2015:
                        checkNetworkState();
                        break;
                    // Posted after the first load error. If the network is back and a failure is
                    // recorded, history is cleared and the http index reloads; otherwise the
                    // outage toast logic runs.
                    case 101:
                        if (NetworkUtil.isNetworkAvailable(MainX5Activity.this)) {
                            if (pageLoadFailed) {
                                mainWebView.clearHistory();
                                mainWebView.loadUrl(getString(R.string.url_index_http));
                            }
                        } else {
                            checkNetworkState();
                        }
                        break;
                    case 20:
                        loadingDialog.dismiss();
                        break;
                    case 2007:
                        // arg2 is the priority and arg1 the loop count set by playSound. For
                        // example, arg1 2 plays the sample three times, and -1 loops until message
                        // 2018 stops it.
                        soundStreamId = soundPool.play(soundId, 1, 1, msg.arg2, msg.arg1, 1);
                        break;
                    case 2018:
                        soundPool.stop(soundStreamId);
                        break;
                    case 2004:
                        // Array built by sendNotify in the order title, message, id, sound; the
                        // casts depend on that order.
                        Object[] notice = (Object[]) msg.obj;
                        Notifiservice.show(MainX5Activity.this, (String) notice[0], (String) notice[1], (Long) notice[2], (Boolean) notice[3]);
                        break;
                    case 2017:
                        Notifiservice.cancelAll(MainX5Activity.this);
                        break;
                    case 200341:
                        Toast.makeText(MainX5Activity.this, ToastMessages.STATUS_HINT, Toast.LENGTH_LONG)
                                .show();
                        break;
                }
                // Returning false lets Handler.handleMessage run as well, and that does nothing
                // because this Handler is not subclassed.
                return false;
            }
        });
    }



    /**
     * Hands control back to StartActivity with the ismainreset flag and closes this activity,
     * which triggers onDestroy and its cleanup.
     */
    private void restartApp() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        finish();
    }

    /**
     * Throttles the network warning to one check per three seconds, and shows it when the app is
     * in the foreground or ten minutes have passed since the last forced toast. Example: a forced
     * toast at t=0, then calls at t=2 s (skipped), t=4 s in background (no toast) and t=700 s in
     * background (forced again, because 700000 ms exceeds 600000).
     */
    private void checkNetworkState() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastNetworkToastTime > 2999) {
            boolean showToast = !isAppInBackground();
            // Both timestamps start at zero, so the very first check always forces a toast.
            if (currentTime - lastNetworkAlertTime > 1000 * 60 * 10) {
                lastNetworkAlertTime = currentTime;
                showToast = true;
            }
            lastNetworkToastTime = currentTime;
            if (showToast) {
                Toast.makeText(this, DialogStrings.NETWORK_UNAVAILABLE, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initViews() {
        // Starts Notifiservice for the activity's lifetime; onDestroy stops it.
        startService(new Intent(this, Notifiservice.class));

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        printer = new BtPrinter(this);
        printer.init();
        // A pool of one stream means a new play replaces any alert still sounding, subject to
        // priority.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.alert, 1);

        loadingDialog = new Dialog(this, R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.mydialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Stays up until the main page reaches progress 40 or 50, finishes or fails, or until
        // message 20 arrives.
        loadingDialog.show();

        mainWebView = findViewById(R.id.web_view);
        payWebView = findViewById(R.id.wv_pay);
        try {
            // Reapplies the color last saved by setStatusBarColor; a missing or malformed value
            // makes parseColor throw, and the default bar is kept.
            StatusBarUtil.setColor(this, Color.parseColor(PrefsUtil.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtil.logLong("X5", mainWebView.getX5WebViewExtension() + "");
    }

    /**
     * Sets up the web view that loads the payment URLs passed to weixinPay. It routes app-scheme
     * links to the system and adds a redirect target to payment pages.
     */
    private void configurePayWebView() {
        WebSettings payWebSettings = payWebView.getSettings();
        payWebSettings.setLoadWithOverviewMode(true);
        payWebSettings.setJavaScriptEnabled(true);
        payWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        payWebSettings.setDomStorageEnabled(true);
        payWebSettings.setAllowContentAccess(true);
        payWebSettings.setSupportZoom(true);
        // Appends the app marker to the user agent, so requests from this view can be told apart
        // from those of a plain browser.
        payWebSettings.setUserAgentString(payWebSettings.getUserAgentString() + " /APPBT_ANDROID");
        payWebSettings.setBuiltInZoomControls(true);
        payWebSettings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (null != mainWebView) {
                payWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                payWebView.removeJavascriptInterface("accessibility");
                payWebView.removeJavascriptInterface("accessibilityTraversal");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            payWebSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        payWebView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                        Log.d("Url", url);
                        if (url.startsWith("weixin://")) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception e) {
                                Toast.makeText(MainX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT)
                                        .show();
                            }
                            return true;
                        }
                        // Payment pages get redirect_url appended so the provider returns to the
                        // pay_url resource. For example, a URL ending in ?a=1 gains &redirect_url=
                        // followed by the pay_url string.
                        if (url.contains("wx.tenpay.com")) {
                            final String redirect_url = getString(R.string.pay_url);

                            // On Android 4.4.3 and 4.4.4 the page loads instead through a small
                            // script page whose base URL is pay_url, so the script-driven
                            // navigation starts from that origin rather than sending an explicit
                            // Referer header.
                            if ("4.4.3".equals(Build.VERSION.RELEASE)
                                    || "4.4.4".equals(Build.VERSION.RELEASE)) {
                                if (payRedirectPending) {
                                    view.loadDataWithBaseURL(
                                            redirect_url,
                                            "<script>window.location.href=\""
                                                    + url
                                                    + "&redirect_url="
                                                    + redirect_url
                                                    + "\";</script>",
                                            "text/html",
                                            "utf-8",
                                            null);
                                    // Clearing the flag makes the next pass through this method,
                                    // when the script navigates, return false and let the payment
                                    // page load instead of injecting again.
                                    payRedirectPending = false;
                                }
                                return false;
                            } else {
                                // On other versions the Referer header is set explicitly to
                                // pay_url, and the load is taken over by returning true.
                                Map<String, String> extraHeaders = new HashMap<String, String>(1);
                                extraHeaders.put("Referer", redirect_url);

                                view.loadUrl(url + "&redirect_url=" + redirect_url, extraHeaders);
                                return true;
                            }
                        }
                        return false;
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, WebResourceRequest request) {
                        // Request-based callbacks are routed through the string overload, so both
                        // paths share one set of rules.
                        return shouldOverrideUrlLoading(view, request.getUrl().toString());
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onReceivedError(
                            WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            return;
                        }
                    }

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(
                            WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        request.isForMainFrame();
                    }

                    @Override
                    public void onReceivedSslError(
                            WebView view, SslErrorHandler handler, SslError error) {
                        // Any certificate error cancels the load in the payment view instead of
                        // proceeding.
                        handler.cancel();
                    }
                });
    }

    /**
     * Configures the main view, installs the lingdian bridge, starts the first load and wires the
     * chrome and navigation callbacks that feed the handler.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void configureMainWebView() {
        mainWebView.setFadingEdgeLength(0);
        WebSettings mainWebSettings = mainWebView.getSettings();
        mainWebSettings.setJavaScriptEnabled(true);
        mainWebSettings.setSavePassword(false);
        mainWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mainWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mainWebSettings.setDatabaseEnabled(true);
        mainWebSettings.setTextSize(WebSettings.TextSize.NORMAL);
        mainWebSettings.setUseWideViewPort(true);
        mainWebSettings.setLoadWithOverviewMode(true);
        mainWebSettings.setGeolocationDatabasePath(
                getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        mainWebSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE sends every load to the network, so pages are never served from the HTTP
        // cache even with the app cache enabled.
        mainWebSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        mainWebSettings.setAllowFileAccess(true);
        mainWebSettings.setDomStorageEnabled(true);
        mainWebSettings.setGeolocationEnabled(true);
        mainWebSettings.setDefaultTextEncodingName("UTF-8");
        mainWebSettings.setSaveFormData(false);
        // Adds app and viewport markers to the user agent; these differ from the payment view's
        // suffix.
        mainWebSettings.setUserAgentString(mainWebSettings.getUserAgentString() + " /APPBT_ANDROID /SupportViewPort");
        mainWebSettings.setSupportZoom(false);
        mainWebSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainWebSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (null != mainWebView) {
                mainWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                mainWebView.removeJavascriptInterface("accessibility");
                mainWebView.removeJavascriptInterface("accessibilityTraversal");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mainWebView.setVerticalFadingEdgeEnabled(true);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setHorizontalScrollBarEnabled(false);
        // The bridge is installed before the first loadUrl, so the page sees window.lingdian from
        // its first script; each method checks pageUrl itself.
        mainWebView.addJavascriptInterface(new JsBridge(this), "lingdian");
        // Set before the load starts, so bridge calls made before onPageStarted fires are judged
        // against the URL being loaded.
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
                // Progress is compared for equality, so if a load jumps past both 40 and 50,
                // onPageFinished or onReceivedError dismisses the dialog instead.
                if (newProgress == 40) {
                    loadingDialog.dismiss();
                }
                if (newProgress == 50) {
                    loadingDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }

            // Older file input path: stores the single-Uri callback and opens a chooser for any
            // openable type under request code 5173.
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsgs, String acceptType, String capture) {
                uploadCallback = uploadMsgs;
                Intent selectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                selectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                selectionIntent.setType("*/*");
                Intent objIntent = Intent.createChooser(selectionIntent, "File Browser");
                startActivityForResult(objIntent, 5173);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Newer path: stores the array callback and returns true, which obliges
                // onActivityResult to answer it, even with null.
                fileChooserCallback = filePathCallback;
                Intent selectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                selectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                selectionIntent.setType("*/*");
                Intent objIntent = Intent.createChooser(selectionIntent, "File Browser");
                startActivityForResult(objIntent, 5173);
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Replaces the page's alert with a native dialog; confirming or cancelling it
                // completes the JsResult so the script resumes.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle(DialogStrings.ALERT_TITLE)
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        });
                b.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        });
                b.setIcon(R.mipmap.ic_launcher);
                AlertDialog dialog = b.create();
                dialog.show();
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle(DialogStrings.ALERT_TITLE)
                        .setMessage(message)
                        .setPositiveButton(
                                "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                        dialog.dismiss();
                                    }
                                })
                        .setNeutralButton(
                                "取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                        dialog.dismiss();
                                    }
                                });
                b.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        });
                b.setIcon(R.mipmap.ic_launcher);
                AlertDialog dialog = b.create();
                dialog.show();
                return true;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissionsCallback callback) {
                // Answers at once: allowed only for own pages, and not remembered.
                callback.invoke(origin, AppUtil.isOwnPage(origin), false);
                // X5's own answer grants and keeps the permission: only the web app's pages get it
                if (AppUtil.isOwnPage(origin)) {
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                }
            }
        });

        mainWebView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        if (!networkAvailable) {
                            handler.sendEmptyMessage(2015);
                        }
                        return null;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Tracks the page being loaded, so bridge methods check the new origin
                        // from the moment navigation starts.
                        pageUrl = url;
                        handler.sendEmptyMessage(99);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        AppUtil.logLong("shouldOverrideUrlLoading", url);

                        // tel: links open the dialer with the number filled in rather than placing
                        // the call; a missing dialer is ignored and the link is still consumed.
                        if (url.startsWith("tel:")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } catch (ActivityNotFoundException anf) {
                            }
                            return true;
                        }
                        // sms: links with a body are split at ':', '?' and '=', so sms:123?body=hi
                        // gives number 123 and body hi. If parsing or launching throws, control
                        // falls through to the generic scheme handling below.
                        if (url.startsWith("sms:")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (url.contains("body")) {
                                    String telephone =
                                            url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                                    String body = url.substring(url.indexOf("=") + 1);
                                    intent.setData(Uri.parse("smsto:" + telephone));
                                    intent.putExtra("sms_body", body);
                                } else {
                                    intent.setData(Uri.parse("smsto:" + url.substring(url.indexOf(":") + 1)));
                                }
                                startActivity(intent);
                                return true;
                            } catch (Exception e) {
                            }
                        }
                        // Web links stay in the main view through the default handling.
                        if (url.startsWith("http") || url.startsWith("https")) {
                            return super.shouldOverrideUrlLoading(view, url);
                        } else {
                            // Other schemes are offered to external apps; if none accepts, the web
                            // view's default handling gets the URL.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                return true;
                            } catch (Exception e) {

                            }
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        loadingDialog.dismiss();
                        CookieSyncManager.getInstance().sync();
                        super.onPageFinished(view, url);
                        if (reloadUrlPatterns != null) {
                            for (String pattern : reloadUrlPatterns) {
                                if (url.toLowerCase().matches(pattern)) {
                                    mainWebView.clearHistory();
                                    return;
                                }
                            }
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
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
                        loadingDialog.dismiss();
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first navigates the main view's history; once at its start, two presses within 2000
        // ms are needed to leave. Example: a press at t=0 shows the hint, one at t=1.5 s finishes,
        // but one at t=2.5 s only shows the hint again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();
                return true;
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
                            .show();
                    lastBackPressTime = System.currentTimeMillis();
                    return true;
                } else {
                    // After finish, the key event still goes on to the superclass below.
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps networkAvailable in step with connectivity broadcasts and warns at once when the
     * network drops; the null check covers the time when handler is null.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!NetworkUtil.isNetworkAvailable(MainX5Activity.this)) {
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

    /**
     * Registers at most once; the field doubles as the registration flag that
     * unregisterNetworkReceiver clears.
     */
    private void registerNetworkReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    // True when a process of this package is not in the foreground, or when the check fails.
    public boolean isAppInBackground() {
        try {
            String packageName = getPackageName();
            ActivityManager activityManager =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();
            boolean inBackground = false;
            // Any matching process below foreground importance marks the app as background, even
            // if another matching process is in front.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    inBackground = true;
                }
            }
            return inBackground;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Releases only when held, then clears the field so acquireWakeLock can create a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Creates the Wi-Fi lock whenever it is missing, but acquires it only if Wi-Fi is available at
     * this moment; this is not re-evaluated when Wi-Fi comes up later.
     */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager manager =
                    (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock =
                    manager.createWifiLock(this.getClass().getCanonicalName() + "wifiLock");
            if (null != wifiLock) {
                wifiLock.setReferenceCounted(false);
            }
        }
        if (isWifiAvailable()) {
            if ((null != wifiLock) && (!wifiLock.isHeld())) {
                wifiLock.acquire();
            }
        }
    }

    /**
     * Reports availability of the Wi-Fi network type, and returns false when the platform gives no
     * info for it.
     */
    private boolean isWifiAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != wifiNetworkInfo) {
            return wifiNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Sends "1" to the page only when the verification SDK initialised and reports that
     * verification is possible on this device; otherwise sends "0".
     */
    private void reportVerifyEnable() {
        boolean isSetupOk = JVerificationInterface.isInitSuccess();
        boolean isNetworkEnabled = JVerificationInterface.checkVerifyEnable(this);
        String isVerifyEnable = "0";
        if (isSetupOk && isNetworkEnabled) {
            isVerifyEnable = "1";
        }
        notifyVerifyEnable(isVerifyEnable);
    }

    /**
     * Starts one-tap number login with a 15000 ms timeout and an auth page that closes itself; the
     * result callback forwards code, token and operator to the page.
     */
    private void startLocalNumberLogin() {
        LoginSettings loginSettings = new LoginSettings();
        loginSettings.setAutoFinish(true);
        loginSettings.setTimeout(15 * 1000);
        // Auth page events are received but ignored.
        loginSettings.setAuthPageEventListener(new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String msg) {
            }
        });
        JVerificationInterface.loginAuth(this, loginSettings, (code, message, operator) -> {

            sendLoginAuthResult(code, message, operator);

        });
    }

    /**
     * Wraps the login outcome as JSON with the keys code, loginToken and operator for
     * appBackLocalNumberLoginResult.
     */
    private void sendLoginAuthResult(int code, String loginToken, String operator) {

        JSONObject data = new JSONObject();

        data.put("code", code);
        data.put("loginToken", loginToken);
        data.put("operator", operator);

        sendLoginResultToWeb(data);
    }

    /**
     * Same release-and-clear rule as releaseWakeLock.
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Tears down in this order: the web view, the notification service, the connectivity receiver,
     * the handler reference, the printer and both locks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainWebView.removeAllViews();
        mainWebView.destroy();
        stopService(new Intent(this, Notifiservice.class));
        unregisterNetworkReceiver();
        // Clearing the static handler lets the receiver's null check skip posting after teardown.
        handler = null;
        printer.release();
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * Object exposed to the main page as lingdian. Every public method first checks pageUrl with
     * AppUtil.isOwnPage and, for other pages, does nothing or returns an empty string or false.
     */
    public class JsBridge {
        Context context;
        JsBridge(Context c) {
            context = c;
        }

        /**
         * Rearms the one-time redirect flag and loads the payment URL in the payment view on the
         * UI thread.
         */
        @JavascriptInterface
        public void weixinPay(final String url) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            payRedirectPending = true;
            AppUtil.logLong("weixinPay", url);
            MainX5Activity.this.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            payWebView.loadUrl(url);
                        }
                    });
        }

        @JavascriptInterface
        public void weiXinLogin() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            AppUtil.logLong("weiXinLogin", "weiXinLogin");
            wxHelper.login();
        }

        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            if (!AppUtil.isOwnPage(pageUrl)) return false;
            AppUtil.logLong("isWeiXinAppInstalled", "isWeiXinAppInstalled");
            return wxHelper.isWxAppInstalled();
        }

        /**
         * Returns the connected printer's device name, or an empty string when no printer is
         * connected or the manager has no instance.
         */
        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            if (!AppUtil.isOwnPage(pageUrl)) return "";
            String printer = "";
            if (BtPrinterManager.isConnected()) {
                BtPrinterManager b = BtPrinterManager.getInstance();
                if (b != null) {
                    printer = b.getDeviceName();
                }
            }
            return printer;
        }

        @JavascriptInterface
        public void showToast(String s) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void playSound() {
            // The no-argument form passes count -1, which loops until stopped.
            playSound(null, -1);
        }

        /**
         * A count of 0 or less loops without end; a positive count plays that many times, so count
         * 3 sets arg1 to 2. arg2 of 5 is the SoundPool priority. The data argument is not used.
         */
        @JavascriptInterface
        public void playSound(final String data, int count) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Message m = Message.obtain();
            m.what = 2007;
            if(count <= 0) {
                m.arg1 = -1;
            }else{
                m.arg1 = count - 1;
            }
            m.arg2 = 5;
            handler.sendMessage(m);
        }

        @JavascriptInterface
        public void stopSound() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            handler.sendEmptyMessage(2018);
        }

        /**
         * tag is not forwarded; the array order must match the casts in the handler's case 2004.
         */
        @JavascriptInterface
        public void sendNotify(String title, String message, String tag, long id, boolean sound) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Message mes = Message.obtain();
            mes.what = 2004;
            mes.obj = new Object[]{title, message, id, sound};
            handler.sendMessage(mes);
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

        /**
         * A null text is ignored; otherwise content is stored in printContent and the text is
         * printed on the UI thread.
         */
        @JavascriptInterface
        public void printText(final String text, final String content) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Log.e("dayincontent", String.valueOf(text));
            if (text != null) {
                MainX5Activity.this.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                MainX5Activity.printContent = content ;
                                printer.print(text,0);
                            }
                        }
                );

            }
        }

        @JavascriptInterface
        public void startBa() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            MainX5Activity.this.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            printer.start();
                        }
                    }
            );
        }

        @JavascriptInterface
        public String oemCode() {
            if (!AppUtil.isOwnPage(pageUrl)) return "";
            // Reads the oem string resource through the application instance.
            return MyApplication.getInstance().getString(R.string.oem);
        }

        /**
         * Copies text with the legacy text ClipboardManager and confirms with a toast only when
         * the clipboard then holds text.
         */
        @JavascriptInterface
        public void cutText(String text) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            clipboardManager.setText(text);
            if (clipboardManager.hasText()) {
                Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Requests camera permission and starts the scanner only once it is granted; a denial
         * produces no callback to the page.
         */
        @JavascriptInterface
        public void TwodimensionalCodeScan(String callbackId) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            AndPermission.with(MainX5Activity.this).runtime().permission(Permission.Group.CAMERA)
                    .onGranted(permissions -> startScanner(callbackId, permissions))
                    .start();
        }

        private void startScanner(String callbackId, List<String> permissions) {
            // Saves the page's callback id for handleScanResult before starting the capture
            // activity under request code 200.
            scanCallbackId = callbackId;
            Intent intent = new Intent(MainX5Activity.this, CaptureActivity.class);
            MainX5Activity.this.startActivityForResult(intent, 200);
        }

        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            // A null URL is ignored; anything else is opened with ACTION_VIEW by whichever app
            // handles it.
            if (url != null) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MainX5Activity.this.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void imageDownload(final String url) {
            // Downloads the image through ImageDownloader only after storage permission is
            // granted.
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Log.d("MainX5Activity", url);
            AndPermission.with(MainX5Activity.this)
                    .runtime()
                    .permission(Permission.Group.STORAGE)
                    .onGranted(permissions -> downloadImage(url, permissions))
                    .start();
        }

        private void downloadImage(String url, List<String> permissions) {
            new ImageDownloader(context, url).download();
        }

        @JavascriptInterface
        public void setStatusBarColor(final String color) {
            // Applies the color on the UI thread and saves it for initViews only after parseColor
            // and setColor succeed, so a malformed value is neither shown nor stored.
            if (!AppUtil.isOwnPage(pageUrl)) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        StatusBarUtil.setColor(MainX5Activity.this, Color.parseColor(color), 0);
                        PrefsUtil.putString("status_bar_color", color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void shareToWX(final String svcurl, final String title, final String describe, final String imageUrl, final int scene) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            Log.d("shareToWX", svcurl + "\t" + title + "\t" + describe + "\t" + imageUrl + "\t"
                    + scene);
            // Posted to the UI thread because the Glide load in shareWebpage is started from
            // there; scene is passed through unchanged as the request's target.
            MainX5Activity.this.runOnUiThread(() ->
                    shareWebpage(imageUrl, svcurl, title, describe, scene)
            );
        }

        private void shareWebpage(
                final String imageUrl,
                final String svcurl,
                final String title,
                final String describe,
                final int scene) {
            // Loads the thumbnail as a bitmap and builds the share request only when it is ready;
            // a failed image load sends nothing.
            Glide.with(MainX5Activity.this)
                    .load(imageUrl)
                    .asBitmap()
                    .into(
                            new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(
                                        Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    int options = 80;
                                    // Recompresses at quality 80, 70 and so on down to 0 while the
                                    // whole kilobytes exceed 32. Example: 120 KB at 100, 45 KB at
                                    // 80, 30 KB at 70 stops with the quality-70 bytes. Integer
                                    // division lets up to 33791 bytes pass, and after quality 0
                                    // the loop ends whatever the size.
                                    while (baos.toByteArray().length / 1024 > 32 && options >= 0) {
                                        baos.reset();
                                        resource.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                        options -= 10;
                                    }
                                    WXWebpageObject webpage = new WXWebpageObject();
                                    webpage.webpageUrl = svcurl;
                                    WXMediaMessage msg = new WXMediaMessage(webpage);
                                    msg.title = title;
                                    msg.description = describe;
                                    msg.thumbData = baos.toByteArray();
                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    req.transaction = "wxShare";
                                    req.message = msg;
                                    req.scene = scene;
                                    wxApi.sendReq(req);
                                }
                            });
        }

        @JavascriptInterface
        public void goToMiniProgram(String userName, String path, int miniprogramType) {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            // Sends a mini program launch request with the page's user name, path and type.
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = path;
            req.miniprogramType = miniprogramType;
            wxApi.sendReq(req);
        }

        @JavascriptInterface
        public void setAdParam(final String imgUrl, final int time, final int urlType, final String url) {
            // Saves the ad URL, display time and URL type for later launches; an empty image URL
            // clears the stored image URL instead of downloading.
            if (!AppUtil.isOwnPage(pageUrl)) return;
            AppUtil.logLong("setAdParam", imgUrl + "\n" + time + "\n" + urlType + "\n" + url);
            PrefsUtil.putString("adUrl", url);
            PrefsUtil.putInt("adTime", time);
            PrefsUtil.putInt("adUrlType", urlType);
            if (TextUtils.isEmpty(imgUrl)) {
                PrefsUtil.putString("adImgUrl", "");
                return;
            }
            MainX5Activity.this.runOnUiThread(() -> downloadAdImage(imgUrl));
        }

        /**
         * Downloads into ad.jpg in the app files directory and records the URL only on success; on
         * error adImgUrl is cleared, so a non-empty value means the download completed.
         */
        private void downloadAdImage(String url) {
            OkHttpUtils.get()
                    .url(url)
                    .build()
                    .execute(
                            new FileCallBack(
                                    MainX5Activity.this.getFilesDir().toString(), "ad.jpg") {
                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    PrefsUtil.putString("adImgUrl", "");
                                }

                                @Override
                                public void onResponse(File response, int id) {
                                    PrefsUtil.putString("adImgUrl", url);
                                }
                            });
        }

        @JavascriptInterface
        public void setGps() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            // Opens location settings; request code 0 has no branch in onActivityResult, so the
            // return is ignored.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        }

        @JavascriptInterface
        public String getFromStorage(String key) {
            // Uses the same preference store as status_bar_color and the ad keys, so the page can
            // read and overwrite those values too.
            if (!AppUtil.isOwnPage(pageUrl)) return "";

            return PrefsUtil.getString(key);
        }

        @JavascriptInterface
        public void putInStorage(String key, String value) {
            if (!AppUtil.isOwnPage(pageUrl)) return;

            PrefsUtil.putString(key, value);

        }

        private void checkVerifyEnableOnUi(MainX5Activity activity) {
            activity.reportVerifyEnable();
        }

        @JavascriptInterface
        public void checkVerifyEnable() {
            if (!AppUtil.isOwnPage(pageUrl)) return;
            // Runs the SDK checks on the UI thread; the answer arrives through
            // appBackCheckVerifyEnable.
            runOnUiThread(() -> checkVerifyEnableOnUi(MainX5Activity.this));
        }

        private void localLoginOnUi() {
            startLocalNumberLogin();
        }

        @JavascriptInterface
        public void localMobilePhoneNumberLogin() {
            if (!AppUtil.isOwnPage(pageUrl)) return;

            // Starts the login flow on the UI thread; its result comes back through
            // appBackLocalNumberLoginResult.
            runOnUiThread(() -> localLoginOnUi());
        }
    }

    /**
     * Takes a WeChat result string and passes it, wrapped in single quotes, to appback.wxback in
     * the current page.
     */
    public static void notifyWxBack(String result) {
        AppUtil.logLong("wxback", "wxback");
        AppUtil.logLong("wxback", result);
        String javascript = String.format("javascript:appback.wxback('%s')", result);
        mainWebView.loadUrl(javascript);
    }


    public void notifyVerifyEnable(String enable) {

        String javascript = String.format("javascript:appback.appBackCheckVerifyEnable('%s')", enable);

        mainWebView.loadUrl(javascript);

    }

    private void sendLoginResultToWeb(JSONObject data) {

        // The JSON text goes in as a single-quoted string argument.
        String javascript = String.format("javascript:appback.appBackLocalNumberLoginResult('%s')", data.toJSONString());

        mainWebView.loadUrl(javascript);

    }

    /**
     * URL-encodes the scan text so quotes and spaces cannot end the single-quoted argument: a b'c
     * becomes a+b%27c. On an encoding failure the raw text is used. The saved callback id goes in
     * as the second argument.
     */
    private void handleScanResult(String data) {
        try {
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String javascript = String.format("javascript:appback.setCodeScanValue('%s','%s')", data, scanCallbackId);
        AppUtil.logLong("setScanner", javascript);
        mainWebView.loadUrl(javascript);
        Log.d("MainX5Activity", data + "/" + scanCallbackId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppUtil.logLong("X5", mainWebView.getX5WebViewExtension() + "");
    }

    /**
     * Offers to open location settings; cancelling does nothing, and the dialog does not return
     * until the activity is created again.
     */
    private void showGpsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("定位未打开");

        builder.setMessage("您需要在系统中打开GPS定位");

        builder.setPositiveButton("设置", (dialog, which) -> openLocationSettings(dialog, which));

        builder.setNegativeButton("取消", (dialog, which) -> onGpsDialogCancel(dialog, which));

        builder.create().show();

    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(settings, 0);
    }

    /**
     * Cancel needs no action; the builder dismisses the dialog.
     */
    private static void onGpsDialogCancel(DialogInterface dialog, int which) {
    }
}
