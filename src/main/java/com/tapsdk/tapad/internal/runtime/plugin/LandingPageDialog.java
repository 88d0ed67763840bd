/*
 * Shows an ad landing page full screen in a dialog, with a title bar, a progress bar, a WebView
 * and an error page that has a retry button. newInstance packs every setting into the fragment
 * arguments; onCreate reads them back into fields, onCreateView builds the views and the
 * ApkDownloader, and onViewCreated starts the first load. handleUrl lets http(s) pages load inside
 * the WebView and hands other schemes to the system as deep links, reporting each step to
 * DirichletRuntime and ActivityTracker. When the page closes, onDestroyView sends a close event
 * once and frees the WebView, and onDismiss posts one stay-duration report.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdTypeLogger;
import com.tapsdk.tapad.internal.network.utils.HeaderUtils;
import com.tapsdk.tapad.internal.platform.ActivityTracker;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.plugin.download.ApkDownloader;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Keeps all state in public fields, so the WebView clients and the download listener, which are
 * given this instance, can read and change the current URL, the failure flag and the views
 * directly.
 */
public class LandingPageDialog extends DialogFragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back;
     * renaming one on only one side silently gives the default value.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_REQUEST_ID = "request_id";
    private static final String ARG_TRACK_ID = "track_id";
    private static final String ARG_TRACK_LANDING = "track_landing";
    private static final String ARG_LANDING_HEADERS = "landing_headers";
    private static final String ARG_SESSION_ID = "session_id";
    private static final String ARG_INSTANCE_ID = "instance_id";
    private static final String ARG_SURFACE_ID = "surface_id";
    private static final String ARG_AD_TYPE = "ad_type";
    private static final String ARG_PACKAGE_NAME = "package_name";
    private static final String ARG_APP_NAME = "app_name";
    private static final String ARG_APK_MD5 = "apk_md5";
    private static final String ARG_APK_SIZE = "apk_size";
    private static final String ARG_APK_VERIFY_TYPE = "apk_verify_type";

    public WebView webView;
    public ProgressBar progressBar;
    public ImageView backButton;
    public ImageView closeButton;
    public LinearLayout errorLayout;

    /**
     * Latest http(s) URL let through by handleUrl; reload and showLoadError both compare against
     * it, so it must stay in step with the page the WebView shows.
     */
    public String currentUrl = "";
    /**
     * Set by showLoadError and cleared by reload and by each http(s) navigation in handleUrl.
     */
    public boolean loadFailed;
    public String url = "";
    public String requestId = "";
    public String trackId = "";
    public boolean trackLanding;
    /**
     * Request headers for the first landing URL only; reload sends them again only while
     * currentUrl still equals url.
     */
    public final ArrayList<Parcelable> landingHeaders = new ArrayList<>();
    /**
     * The ids default to -1 when absent; runtime dispatches need sessionId > 0, and they add
     * instanceId and surfaceId only when both are also > 0.
     */
    public int sessionId = -1;
    public int instanceId = -1;
    public int surfaceId = -1;

    /**
     * Set only in onViewCreated when a URL is loaded, so it stays 0 if the WebView failed or the
     * URL was empty, and every duration computed from it is then 0.
     */
    public long startTime;
    public long lastLoadTime;
    /**
     * Stops onDestroyView from sending its close event twice if the view is torn down again.
     */
    public boolean closeReported;

    public String packageName = "";
    public String appName = "";
    public String apkMd5 = "";
    /**
     * -1 and an empty MD5 are the defaults passed to ApkDownloader when the caller gave no APK
     * details.
     */
    public long apkSize = -1L;
    public int apkVerifyType = -1;
    public boolean landingShown;
    /**
     * Makes reportStayDuration a one-shot even if onDismiss fires more than once.
     */
    public boolean stayReported;
    /**
     * Created at the end of onCreateView and set to null in onDestroyView; the download listener
     * reads it at call time, so downloads that start after teardown are dropped.
     */
    public ApkDownloader downloader;

    /**
     * Builds the fragment and stores every parameter in its arguments Bundle instead of in fields,
     * so the values survive the system rebuilding the fragment and are restored in onCreate.
     */
    public static LandingPageDialog newInstance(String url, String title, String requestId, String trackId,
                                                  boolean trackLanding, ArrayList<? extends Parcelable> landingHeaders,
                                                  int sessionId, int instanceId, int surfaceId,
                                                  int adType,
                                                  String packageName, String appName, String apkMd5,
                                                  long apkSize, int apkVerifyType) {
        LandingPageDialog dialog = new LandingPageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_REQUEST_ID, requestId);
        args.putString(ARG_TRACK_ID, trackId);
        args.putBoolean(ARG_TRACK_LANDING, trackLanding);
        args.putInt(ARG_SESSION_ID, sessionId);
        args.putInt(ARG_INSTANCE_ID, instanceId);
        args.putInt(ARG_SURFACE_ID, surfaceId);
        // A null or empty header list leaves the key out, and onCreate then keeps the field's
        // empty list; a non-empty one is copied into a new ArrayList before it is stored.
        if (landingHeaders != null && !landingHeaders.isEmpty()) {
            args.putParcelableArrayList(ARG_LANDING_HEADERS, new ArrayList<>(landingHeaders));
        }
        // An adType of 0 stores no name. Values 1 to 6 each map to one name, and any other
        // non-zero value throws before the dialog is returned.
        if (adType != 0) {
            String adTypeName;
            switch (adType) {
                case 1:
                    adTypeName = "Banner";
                    break;
                case 2:
                    adTypeName = "RewardedAd";
                    break;
                case 3:
                    adTypeName = "SplashAd";
                    break;
                case 4:
                    adTypeName = "NativeFeedAd";
                    break;
                case 5:
                    adTypeName = "InterstitialAd";
                    break;
                case 6:
                    adTypeName = "ExpressFeedAd";
                    break;
                default:
                    throw new NullPointerException();
            }
            args.putString(ARG_AD_TYPE, adTypeName);
        }
        // Null strings are stored as "", so onCreate never reads null for these keys.
        args.putString(ARG_PACKAGE_NAME, packageName != null ? packageName : "");
        args.putString(ARG_APP_NAME, appName != null ? appName : "");
        args.putString(ARG_APK_MD5, apkMd5 != null ? apkMd5 : "");
        args.putLong(ARG_APK_SIZE, apkSize);
        args.putInt(ARG_APK_VERIFY_TYPE, apkVerifyType);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Restores the fields from the arguments; without arguments every field keeps its default, and
     * onViewCreated then loads nothing because url is empty.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless, full-screen, no-action-bar theme; onStart then widens the window to the whole
        // display.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_NoActionBar);
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString(ARG_URL, "");
            requestId = args.getString(ARG_REQUEST_ID, "");
            trackId = args.getString(ARG_TRACK_ID, "");
            packageName = args.getString(ARG_PACKAGE_NAME, "");
            appName = args.getString(ARG_APP_NAME, "");
            apkMd5 = args.getString(ARG_APK_MD5, "");
            apkSize = args.getLong(ARG_APK_SIZE, -1L);
            apkVerifyType = args.getInt(ARG_APK_VERIFY_TYPE, -1);
            trackLanding = args.getBoolean(ARG_TRACK_LANDING, false);
            sessionId = args.getInt(ARG_SESSION_ID, -1);
            instanceId = args.getInt(ARG_INSTANCE_ID, -1);
            surfaceId = args.getInt(ARG_SURFACE_ID, -1);
            // Replaces rather than appends, so the field never holds duplicates from an earlier
            // onCreate.
            ArrayList<Parcelable> headers = args.getParcelableArrayList(ARG_LANDING_HEADERS);
            if (headers != null) {
                landingHeaders.clear();
                landingHeaders.addAll(headers);
            }
            String savedAdType = args.getString(ARG_AD_TYPE, "");
            AdTypeLogger.log(savedAdType);
        }
    }

    /**
     * Builds the whole UI in code: a black root FrameLayout holding a white vertical column of
     * title bar, progress bar and a container with the WebView stacked over the hidden error page.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout contentLayout = new LinearLayout(getActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout titleBar = new RelativeLayout(getActivity());
        titleBar.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams titleBarParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48));
        titleBar.setLayoutParams(titleBarParams);

        backButton = new ImageView(getActivity());
        backButton.setImageResource(R.drawable.tapad_dirichlet_ic_back);
        backButton.setContentDescription("返回落地页");
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setPadding(dpToPx(10), 0, dpToPx(20), 0);
        // Back steps through WebView history first and closes the dialog only when there is no
        // history or the WebView could not be created.
        backButton.setOnClickListener(v -> {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                dismissAllowingStateLoss();
            }
        });
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                dpToPx(60), ViewGroup.LayoutParams.MATCH_PARENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setLayoutParams(backParams);
        titleBar.addView(backButton);

        closeButton = new ImageView(getActivity());
        closeButton.setImageResource(R.drawable.tapad_dirichlet_ic_close);
        closeButton.setContentDescription("关闭落地页");
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setPadding(dpToPx(20), 0, dpToPx(10), 0);
        closeButton.setOnClickListener(v -> dismissAllowingStateLoss());
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                dpToPx(60), ViewGroup.LayoutParams.MATCH_PARENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeParams);
        titleBar.addView(closeButton);

        View borderLine = new View(getActivity());
        borderLine.setBackgroundColor(Color.parseColor("#EBEFF0"));
        // The border is 1.5 dp cast straight to int without the +0.5 rounding in dpToPx; at
        // density 2.0 it is 3 px.
        RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (getActivity().getResources().getDisplayMetrics().density * 1.5f));
        borderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        borderLine.setLayoutParams(borderParams);
        titleBar.addView(borderLine);

        contentLayout.addView(titleBar);

        // 进度条（位于标题栏下方，webView 上方）
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(3));
        progressBar.setLayoutParams(pbParams);
        contentLayout.addView(progressBar);

        root.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // WebView 初始化可能抛出 RuntimeException，确保抛出时标题栏仍然可正常交互
        try {
            webView = new WebView(getActivity());
        } catch (RuntimeException e) {
            // WebView 创建失败：隐藏进度条，设置 insets 监听后直接返回标题栏 UI
            progressBar.setVisibility(View.GONE);
            setupInsetsListener(contentLayout);
            // On this path webView stays null, so onViewCreated loads nothing and no downloader is
            // created; only the back and close buttons work.
            return root;
        }
        // Height 0 with weight 1 gives the web container all the height left under the 48 dp title
        // bar and the 3 dp progress bar.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        webView.setLayoutParams(webParams);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        // Both clients get this dialog so they can call handleUrl, showLoadError and update
        // progressBar.
        webView.setWebViewClient(new LandingPageWebViewClient(this));
        webView.setWebChromeClient(new LandingPageWebChromeClient(this));

        // 下载监听：交给下载器处理
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Reads the field into a local once so a concurrent onDestroyView setting it to null
            // cannot cause a null dereference between the check and the call.
            ApkDownloader current = downloader;
            if (current != null) {
                current.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });

        // WebView 容器（用于包裹 WebView 和错误页面）
        FrameLayout webContainer = new FrameLayout(getActivity());
        // The same weighted params go on the container; the WebView itself gets FrameLayout params
        // when it is added below, so only the container uses the weight.
        webContainer.setLayoutParams(webParams);

        webContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 错误页面（加载失败时显示，带重试按钮）
        LinearLayout errorView = new LinearLayout(getActivity());
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(android.view.Gravity.CENTER);
        errorView.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        errorView.setBackgroundColor(Color.WHITE);

        TextView errorText = new TextView(getActivity());
        errorText.setText("页面加载失败，请稍后重试");
        errorText.setTextColor(Color.DKGRAY);
        errorText.setTextSize(16);
        errorText.setGravity(android.view.Gravity.CENTER);
        errorView.addView(errorText);

        Button retryButton = new Button(getActivity());
        retryButton.setText("重试");
        // Retry calls reload, which reloads currentUrl, not necessarily the first landing URL.
        retryButton.setOnClickListener(this::reload);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errorView.addView(retryButton, retryParams);

        errorLayout = errorView;
        // Hidden until showLoadError shows it; it sits above the WebView in the same FrameLayout,
        // so the WebView is made invisible when it shows.
        errorLayout.setVisibility(View.GONE);
        webContainer.addView(errorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contentLayout.addView(webContainer);

        setupInsetsListener(contentLayout);

        // Built after the views exist because it takes root; it gets the APK details and ids
        // restored in onCreate.
        downloader = new ApkDownloader(getActivity(), root, packageName, appName, apkMd5, apkSize,
                apkVerifyType, instanceId, surfaceId, sessionId);

        return root;
    }

    /**
     * Posts the stay report to the main looper so it runs after the dismissal finishes instead of
     * inside the callback.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // 弹窗关闭后在主线程上报停留时长
        new Handler(Looper.getMainLooper()).post(this::reportStayDuration);
    }

    /**
     * Makes the dialog window fill the screen and draw under the status bar and display cutout,
     * with a black status bar and light icons; content stays clear of the bars because the insets
     * listener adds margins.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onStart() {
        super.onStart();
        Activity activity = getActivity();
        Dialog dialog = getDialog();
        // Returns without changing the window if the host activity is gone or no dialog exists.
        if (activity == null || activity.isDestroyed() || dialog == null) {
            return;
        }
        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // On API 30+ the window extends into the cutout on every edge, on API 28–29 only into
            // short-edge cutouts; below API 28 the field is not set.
            int cutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode = cutoutMode;
            }

            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.getDecorView().setBackgroundColor(Color.WHITE);

            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.BLACK);

            // API 30+: the decor stops fitting system windows, so insets reach contentLayout and
            // the listener turns them into margins instead of padding from the decor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.statusBars());
                    // 清除 APPEARANCE_LIGHT_STATUS_BARS，状态栏图标为浅色
                    controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            } else {
                // API 30 以下使用旧版 SystemUiVisibility API
                View decorView = window.getDecorView();
                int flags = decorView.getSystemUiVisibility();
                // Asks for layout behind the status and navigation bars while keeping the status
                // bar visible; clearing the light-status-bar flag gives light icons on the black
                // bar.
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 状态栏图标为浅色，且不隐藏状态栏
                    flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                decorView.setSystemUiVisibility(flags);
            }

            // Forces a new insets pass so the margins are applied with the window flags just set.
            window.getDecorView().requestApplyInsets();
        }
    }

    /**
     * Starts the first load once the views exist; it does nothing if the WebView could not be
     * created or no URL was given.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (webView == null) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            // 初始化加载时间和停留开始时间
            startTime = System.currentTimeMillis();
            lastLoadTime = startTime;

            // 设置初始加载的 URL
            currentUrl = url;

            // 使用工具类处理请求头
            HashMap<String, String> headers = HeaderUtils.toHeaderMap(landingHeaders);
            // HeaderUtils turns the parcelables into a map; an empty map uses the plain loadUrl
            // overload.
            if (headers.isEmpty()) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(url, headers);
            }
        }
    }

    /**
     * Clears the error state, shows the WebView and a zeroed progress bar, then loads currentUrl
     * again; it does nothing without a WebView or a current URL.
     */
    public final void reload(View v) {
        if (webView == null || TextUtils.isEmpty(currentUrl)) {
            return;
        }
        loadFailed = false;
        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // 仅初始 URL 携带落地页请求头
        HashMap<String, String> headers = HeaderUtils.toHeaderMap(TextUtils.equals(currentUrl, url) ? landingHeaders : Collections.EMPTY_LIST);

        // Example: after moving from url to a second page that failed, currentUrl differs from
        // url, so the empty list is used and the plain loadUrl runs.
        if (headers.isEmpty()) {
            webView.loadUrl(currentUrl);
        } else {
            webView.loadUrl(currentUrl, headers);
        }
    }

    /**
     * Sends the close event once, frees the downloader, then detaches and destroys the WebView
     * before calling super, and clears every view field so nothing holds views past this point.
     */
    @Override
    public final void onDestroyView() {
        // 视图销毁时上报一次（事件 8），附带停留时长
        if (!closeReported) {
            closeReported = true;
            // Duration is 0 when no page was ever loaded, and clamped to 0 if the clock moved
            // backwards; a start at 10,000 read at 14,500 gives 4,500 ms.
            long duration = (startTime <= 0) ? 0 : Math.max(0L, System.currentTimeMillis() - startTime);
            ActivityTracker.INSTANCE.trackEvent(8, requestId, trackId, url, trackLanding, duration);
        }

        if (downloader != null) {
            downloader.release();
            // Marks the downloader released as well as calling release, then drops the field so
            // the download listener ignores later callbacks.
            downloader.released = true;
            downloader = null;
        }

        // The field is cleared first so handlers reading webView see null, and the view is removed
        // from its parent before destroy.
        WebView oldWeb = webView;
        webView = null;
        if (oldWeb != null) {
            if (oldWeb.getParent() instanceof ViewGroup) {
                ((ViewGroup) oldWeb.getParent()).removeView(oldWeb);
            }
            oldWeb.destroy();
        }

        backButton = null;
        closeButton = null;
        errorLayout = null;
        progressBar = null;
        super.onDestroyView();
    }

    /**
     * Rounds to the nearest pixel: 48 dp at density 2.75 gives 48 × 2.75 + 0.5 = 132.5, cast to
     * 132 px. It needs an attached activity.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getActivity().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Turns every insets pass on contentLayout into margins, and also registers an
     * InsetsOnAttachListener on the same layout.
     */
    public static void setupInsetsListener(LinearLayout contentLayout) {
        contentLayout.setOnApplyWindowInsetsListener((v, insets) -> {
            applyInsetsToView(v, insets);
            return insets;
        });

        contentLayout.addOnAttachStateChangeListener(new InsetsOnAttachListener());
    }

    /**
     * Works out one safe inset per edge and applies it as margins when the view has FrameLayout
     * params; the insets are returned unchanged so other views still receive them.
     */
    public static WindowInsets applyInsetsToView(View v, WindowInsets insets) {
        int[] insetValues;
        // Null insets give zero on every edge, which resets any earlier margins to 0.
        if (insets == null) {
            insetValues = new int[]{0, 0, 0, 0};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 系统栏与刘海区域的并集，状态栏按忽略可见性取值
            Insets safeInsets = Insets.max(
                    insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()),
                    insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()));
            insetValues = new int[]{safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom};
        } else {
            int left = Math.max(0, insets.getSystemWindowInsetLeft());
            // Below API 30 the top uses the larger of the current and stable status bar insets, so
            // a hidden bar (0) with a stable 63 px still leaves 63 px.
            int top = Math.max(0, Math.max(insets.getSystemWindowInsetTop(), insets.getStableInsetTop()));
            int right = Math.max(0, insets.getSystemWindowInsetRight());
            int bottom = Math.max(0, insets.getSystemWindowInsetBottom());
            // On API 28–29 each edge is also widened to the cutout's safe inset; a 63 px bar with
            // an 80 px notch gives a top margin of 80.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
            }
            insetValues = new int[]{left, top, right, bottom};
        }
        int leftInset = insetValues[0];
        int topInset = insetValues[1];
        int rightInset = insetValues[2];
        int bottomInset = insetValues[3];

        // Only margins under a FrameLayout parent are changed; contentLayout qualifies because it
        // was added to root with FrameLayout params.
        if (v != null && v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();

            int safeLeft = Math.max(0, leftInset);
            int safeTop = Math.max(0, topInset);
            int safeRight = Math.max(0, rightInset);
            int safeBottom = Math.max(0, bottomInset);

            // setLayoutParams runs only when a margin really changed, so repeated insets passes
            // with the same values do not request new layouts.
            if (params.leftMargin != safeLeft
                    || params.topMargin != safeTop
                    || params.rightMargin != safeRight
                    || params.bottomMargin != safeBottom) {
                params.setMargins(safeLeft, safeTop, safeRight, safeBottom);
                v.setLayoutParams(params);
            }
        }
        return insets;
    }

    // ==================== WebView 导航处理 ====================

    /**
     * 处理 URL 跳转：http/https 由 WebView 加载，其他 scheme 作为 DeepLink 唤起。
     *
     * @param url 目标 URL
     * @return true 表示拦截导航（不允许跳转），false 表示允许跳转
     */
    public final boolean handleUrl(String url) {
        // Null or empty URLs return false and WebView handles the navigation itself.
        if (url == null || url.length() == 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // http/https：允许跳转，记录最新 URL，重置失败标记
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            if (!TextUtils.isEmpty(url)) {
                int linkType;
                // In this branch the scheme is http or https, so the prefix test gives 3 for
                // lowercase URLs and 2 for other prefixes such as an uppercase scheme.
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    linkType = 3;
                } else if (url.startsWith("weixin")) {
                    linkType = 4;
                } else {
                    linkType = 2;
                }
                // Dispatch arrays always start with a sub-code and sessionId; instanceId and
                // surfaceId are appended only when both are positive, giving 5 ints instead of 3.
                if (sessionId > 0) {
                    if (instanceId > 0 && surfaceId > 0) {
                        DirichletRuntime.getInstance().dispatch(16, new int[]{6, sessionId, linkType, instanceId, surfaceId}, url);
                    } else {
                        DirichletRuntime.getInstance().dispatch(16, new int[]{6, sessionId, linkType}, url);
                    }
                }
            }
            // Records the navigation target so later failures and retries refer to it, and hides
            // any error page left from the previous URL.
            currentUrl = url;
            loadFailed = false;
            if (errorLayout != null) {
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            return false;
        }

        // about/data/blob/javascript 及无 scheme：由 WebView 自行处理，返回 false
        if (scheme != null
                && !"about".equalsIgnoreCase(scheme)
                && !"data".equalsIgnoreCase(scheme)
                && !"blob".equalsIgnoreCase(scheme)
                && !"javascript".equalsIgnoreCase(scheme)) {
            // 其他 scheme：作为 DeepLink 唤起
            if (url.startsWith("weixin") && sessionId > 0) {
                if (instanceId > 0 && surfaceId > 0) {
                    DirichletRuntime.getInstance().dispatch(16, new int[]{3, sessionId, 2, instanceId, surfaceId}, null);
                } else {
                    DirichletRuntime.getInstance().dispatch(16, new int[]{3, sessionId, 2}, null);
                }
            }
            if (!TextUtils.isEmpty(url)) {
                int linkType;
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    linkType = 3;
                } else if (url.startsWith("weixin")) {
                    linkType = 4;
                } else {
                    linkType = 2;
                }
                if (sessionId > 0) {
                    if (instanceId > 0 && surfaceId > 0) {
                        DirichletRuntime.getInstance().dispatch(16, new int[]{6, sessionId, linkType, instanceId, surfaceId}, url);
                    } else {
                        DirichletRuntime.getInstance().dispatch(16, new int[]{6, sessionId, linkType}, url);
                    }
                }
            }
            // Returns true even when the activity is gone, so WebView never tries to load a
            // non-web scheme itself.
            Activity activity = getActivity();
            if (activity == null || activity.isDestroyed()) {
                return true;
            }
            ActivityTracker tracker = ActivityTracker.INSTANCE;
            JSONObject extrasJson = new JSONObject();
            try {
                // 优先用 tracker 缓存的页面；失效时回退到 ActivityUtils 当前页
                Activity cached = tracker.activityRef.get();
                // A stale cached activity is replaced with the top activity and the cache is
                // refreshed; if neither is alive the name is reported as unknown.
                if (!ActivityUtils.isAlive(cached)) {
                    cached = ActivityUtils.getTopActivity();
                    if (ActivityUtils.isAlive(cached)) {
                        tracker.activityRef = new WeakReference<>(cached);
                    } else {
                        cached = null;
                    }
                }
                extrasJson.put("request_id", requestId == null ? "" : requestId);
                extrasJson.put("track_id", trackId == null ? "" : trackId);
                extrasJson.put("deeplink_url", url);
                extrasJson.put("activity_name", cached == null ? "unknown" : cached.getClass().getName());
                extrasJson.put("track_landing", trackLanding);
            } catch (Throwable ignored) {
            }

            // The event 4 reply may carry a token; 0 or a missing reply means no follow-up event
            // is sent.
            JSONObject startResult = ActivityTracker.sendEvent(4, extrasJson);
            long csStartId = startResult == null ? 0L : startResult.optLong("token", 0L);

            // 调起 DeepLink，失败时回退到 ACTION_VIEW
            boolean success = false;
            try {
                // Parses intent: and other URIs, clears any explicit component and selector and
                // requires the browsable category, so only activities that accept browsable links
                // can be started.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                activity.startActivity(intent);
                success = true;
            } catch (Exception e) {
                try {
                    // If parsing or starting fails, a plain ACTION_VIEW for the same URI is tried;
                    // if that throws too, success stays false.
                    Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(fallback);
                    success = true;
                } catch (Exception e2) {
                    success = false;
                }
            }

            // With a valid token, success sends event 5 with the token and the current time, and
            // failure sends event 6 with the token only.
            if (success) {
                if (csStartId > 0) {
                    JSONObject csEnd = new JSONObject();
                    try {
                        csEnd.put("token", csStartId);
                        csEnd.put("event_time_ms", System.currentTimeMillis());
                    } catch (Throwable ignored) {
                    }
                    ActivityTracker.sendEvent(5, csEnd);
                }
            } else {
                if (csStartId > 0) {
                    JSONObject csFail = new JSONObject();
                    try {
                        csFail.put("token", csStartId);
                    } catch (Throwable ignored) {
                    }
                    ActivityTracker.sendEvent(6, csFail);
                }
            }
            return true; // 拦截 WebView 默认导航
        }

        // Reached for URLs without a scheme and for about, data, blob and javascript, all left to
        // WebView.
        return false;
    }

    // ==================== 加载事件处理 ====================

    /**
     * 当前 URL 加载失败时隐藏 WebView 并显示错误页面。
     */
    public static void showLoadError(LandingPageDialog dialog, String failedUrl) {
        // Ignores failures for any URL other than currentUrl, so an error for a page already
        // navigated away from does not cover the current one; nothing happens once the views are
        // torn down.
        if (dialog.webView != null && dialog.errorLayout != null && TextUtils.equals(dialog.currentUrl, failedUrl)) {
            dialog.loadFailed = true;
            dialog.progressBar.setVisibility(View.GONE);
            dialog.webView.setVisibility(View.INVISIBLE);
            dialog.errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 上报停留时长（仅一次）。
     */
    public final void reportStayDuration() {
        // Does nothing without a positive session id or after the first report; the duration runs
        // from the first load until this runs.
        if (sessionId <= 0) return;
        if (stayReported) return;
        stayReported = true;
        long dur = 0;
        if (startTime > 0) {
            dur = Math.max(0, System.currentTimeMillis() - startTime);
        }
        // Longer durations are clamped to fit the int array: 3,000,000,000 ms becomes
        // Integer.MAX_VALUE.
        int dur32 = dur > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) dur;
        if (instanceId > 0 && surfaceId > 0) {
            DirichletRuntime.getInstance().dispatch(16, new int[]{4, sessionId, dur32, instanceId, surfaceId}, null);
        } else {
            DirichletRuntime.getInstance().dispatch(16, new int[]{4, sessionId, dur32}, null);
        }
    }

}
