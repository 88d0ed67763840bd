/*
 * Implements the methods that page script calls through the Android interface registered by
 * MRAIDWebView. These calls arrive on the WebView's JavaScript bridge thread, not the UI thread,
 * so anything that touches the Activity, such as finish or startActivity, is posted with
 * runOnUiThread. close, open, expand, playVideo and unload are reported as event 23 through
 * reportApiCall, and exposure and volume changes as events 24 and 25. The game hooks forward to
 * the GameLifeCycleListener when one is set.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.tapsdk.tapad.internal.runtime.plugin.EventDispatcher;
import com.tapsdk.tapad.internal.runtime.plugin.PluginContext;

import org.json.JSONException;
import org.json.JSONObject;

/** 系统接口类，包含所有的JS暴露方法 */
public final class MraidBridge {
    /**
     * Null when MRAIDWebView found no Activity in its context chain.
     */
    public final Activity activity;
    public GameLifeCycleListener listener;
    public TelemetryListener telemetryListener;
    /**
     * The last exposure value sent by the shim; it is dispatched together with the value before
     * it.
     */
    public double exposedPercentage;
    /**
     * The shim passes volume * 100, so a volume of 0.5 arrives here and is stored as 50.
     */
    public double audioVolume = 1.0; // 默认满音量

    public MraidBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void close() {
        // The call is reported before the finish is posted to the UI thread.
        reportApiCall("close", null);
        activity.runOnUiThread(() -> {
            activity.finish();
        });
    }

    @JavascriptInterface
    public void onExposureChange(float exposedPercentage) {
        // The old value is kept so event 24 carries both values, for example 50.0 with previous
        // 0.0.
        double previous = this.exposedPercentage;
        this.exposedPercentage = exposedPercentage;
        if (telemetryListener != null) {
            EventDispatcher.dispatch(((PluginContext) telemetryListener).dispatcher, 24,
                    new Object[]{"exposed_percentage", Double.valueOf(this.exposedPercentage),
                            "previous_percentage", Double.valueOf(previous)});
        }
    }

    @JavascriptInterface
    public void expand(String url) {
        // A null or empty url only reports the call; otherwise it is handled as open, which
        // reports a second event under 'open'.
        reportApiCall("expand", url);
        if (url != null && !url.isEmpty()) {
            open(url);
        }
    }

    @JavascriptInterface
    public String getEnvironmentDetails() {
        // The shim reads this synchronously with JSON.parse at startup; returning '{}' on a JSON
        // failure keeps that parse from throwing.
        JSONObject details = new JSONObject();
        try {
            details.put("version", "3.0");
            details.put("sdk", "PlayableDemo");
            details.put("sdkVersion", "1.0");
            return details.toString();
        } catch (JSONException ignored) {
            return "{}";
        }
    }

    @JavascriptInterface
    public String getExpandProperties() {
        // Width and height are the full display size in pixels, taken from the Activity's
        // resources.
        JSONObject props = new JSONObject();
        try {
            props.put("width", activity.getResources().getDisplayMetrics().widthPixels);
            props.put("height", activity.getResources().getDisplayMetrics().heightPixels);
            props.put("useCustomClose", false);
            props.put("isModal", true);
            return props.toString();
        } catch (JSONException ignored) {
            return "{}";
        }
    }

    /**
     * Only showToast is called; no listener callback is made.
     */
    @JavascriptInterface
    public void onGameClose() {
        showToast("🚪 监听到游戏关闭调用");
    }

    @JavascriptInterface
    public void onGameEnd() {
        showToast("🎮 监听到游戏结束调用");
        if (listener != null) {
            listener.onGameEnd();
        }
    }

    @JavascriptInterface
    public void onGameReady() {
        showToast("🎯 监听到游戏准备就绪调用");
        if (listener != null) {
            listener.onGameReady();
        }
    }

    @JavascriptInterface
    public void onGameRetry() {
        showToast("🔄 监听到游戏重试调用");
    }

    @JavascriptInterface
    public void onInstall() {
        // An install call maps to onGamePlay, the same callback that superHtmlDownload uses.
        showToast("📱 监听到安装游戏调用");
        if (listener != null) {
            listener.onGamePlay();
        }
    }

    @JavascriptInterface
    public void onRenderFail() {
        // A render failure is forwarded as onGamePause.
        showToast("❌ 监听到渲染失败调用");
        if (listener != null) {
            listener.onGamePause();
        }
    }

    @JavascriptInterface
    public void open(String url) {
        reportApiCall("open", url);
        activity.runOnUiThread(() -> {
            // A failure to start the activity, such as no app handling the URI or a null url, is
            // caught here and shown as a short toast.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void playVideo(String url) {
        reportApiCall("playVideo", url);
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法播放视频", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void showToast(String message) {
        activity.runOnUiThread(() -> {
        });
    }

    @JavascriptInterface
    public void setExpandProperties(String propertiesJson) {
        // 不支持属性设置
    }

    @JavascriptInterface
    public void storePicture(String url) {
        activity.runOnUiThread(() -> {
        });
    }

    // super_html 方法实现
    @JavascriptInterface
    public void superHtmlDownload() {
        showToast("游戏下载");
        if (listener != null) {
            listener.onGamePlay();
        }
    }

    @JavascriptInterface
    public void superHtmlGameEnd() {
        showToast("游戏结束");
        if (listener != null) {
            listener.onGameEnd();
        }
    }

    @JavascriptInterface
    public void superHtmlGameReady() {
        showToast("游戏准备就绪");
        if (listener != null) {
            listener.onGameReady();
        }
    }

    @JavascriptInterface
    public void unload() {
        reportApiCall("unload", null);
        activity.runOnUiThread(() -> activity.finish());
    }

    @JavascriptInterface
    public String getLocation() {
        // The shim turns '-1' into a null location.
        return "-1";
    }

    @JavascriptInterface
    public void onAudioVolumeChange(float volumePercentage) {
        double previous = this.audioVolume;
        this.audioVolume = volumePercentage;

        if (telemetryListener != null) {
            EventDispatcher.dispatch(((PluginContext) telemetryListener).dispatcher, 25,
                    new Object[]{"volume_percentage", Double.valueOf(this.audioVolume),
                            "previous_volume", Double.valueOf(previous)});
        }
    }

    @JavascriptInterface
    public double getCurrentAudioVolume() {
        return 1.0;
    }

    /**
     * paramKey is chosen by method name; for other methods, such as close or unload, both paramKey
     * and url are null, so that pair is sent as null and null.
     */
    public final void reportApiCall(String method, String url) {
        if (telemetryListener != null) {
            PluginContext pluginContext = (PluginContext) telemetryListener;
            String paramKey = null;
            if ("open".equals(method)) {
                paramKey = "open_url";
            } else if ("expand".equals(method)) {
                paramKey = "expand_url";
            } else if ("playVideo".equals(method)) {
                paramKey = "video_url";
            }
            EventDispatcher.dispatch(pluginContext.dispatcher, 23,
                    new Object[]{"api_method", method, paramKey, url});
        }
    }
}
