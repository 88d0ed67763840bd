/*
 * Exposes TapADN ads to the web layer of a Capacitor app: JavaScript calls init with a tapadn
 * config object, then asks for banner, interstitial or rewarded ads by slot. Each show method
 * first passes ensureReady, turns the slot string into a numeric space id, loads the ad on the UI
 * thread, and settles the PluginCall later from SDK listener callbacks rather than on return. init
 * fills in adNative and the initialized flag that the show methods depend on. showBanner and
 * hideBanner share bannerView and bannerContainer, which track the banner currently attached to
 * the activity.
 */
package com.weldetec.zodiacmatch3;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;

/**
 * Capacitor Plugin wrapping TapADN SDK
 * Methods: init / showBanner / hideBanner / showInterstitial / showRewarded
 */
@CapacitorPlugin(name = "NativeAds")
public class NativeAdsPlugin extends Plugin {

    private static final String TAG = "NativeAds";

    /**
     * Set in the init runnable right after adNative is assigned; ensureReady checks it together
     * with adNative.
     */
    private boolean initialized = false;
    /**
     * Ad loader created from TapAdManager in init; every show method loads its ad through it.
     */
    private TapAdNative adNative;
    /**
     * Banner currently shown inside bannerContainer, or null when none is attached; hideBanner
     * clears it.
     */
    private View bannerView;
    /**
     * Bottom-aligned FrameLayout added to the activity content view for the first banner, then
     * reused by later banners until hideBanner detaches and nulls it.
     */
    private FrameLayout bannerContainer;

    @PluginMethod
    public void init(PluginCall call) {
        // A repeated init, or one after the SDK was already started, resolves ok at once without
        // reading the config.
        if (initialized || TapAdSdk.isInitialized()) {
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
            return;
        }
        // The credentials arrive nested under a tapadn key of the call data; without that key the
        // call is rejected.
        JSObject cfg = call.getObject("tapadn");
        if (cfg == null) { call.reject("缺少 tapadn 参数"); return; }

        // Missing keys fall back to defaults (mediaId 0, empty strings, debug off); mediaId 0 or
        // an empty mediaKey is rejected below, while an empty mediaName is accepted.
        long mediaId = cfg.optLong("mediaId", 0L);
        String mediaName = cfg.optString("mediaName", "");
        String mediaKey = cfg.optString("mediaKey", "");
        boolean debug = cfg.optBoolean("debug", false);
        if (mediaId == 0L || mediaKey == null || mediaKey.isEmpty()) {
            call.reject("mediaId / mediaKey 为空"); return;
        }

        // 配置构建异常在此捕获并 reject 给 JS 层
        try {
            // Builder failures are caught by the surrounding try; the SDK init itself runs later
            // inside the posted runnable, outside this try, so it needs its own catch.
            Activity act = getActivity();
            TapAdConfig config = new TapAdConfig.Builder()
                    .withMediaId(mediaId)
                    .withMediaName(mediaName)
                    .withMediaKey(mediaKey)
                    .withCustomController(new PrivacyController())
                    .enableDebug(debug)
                    .shakeEnabled(false)    // 禁用摇一摇
                    .build();

            // 在主线程初始化 SDK
            act.runOnUiThread(() -> {
                try {
                    TapAdSdk.init(act.getApplicationContext(), config);
                    adNative = TapAdManager.get().createAdNative(act);
                    // Reached only if both calls above succeed; an exception in either skips this
                    // and rejects the call instead.
                    initialized = true;
                    Log.i(TAG, "TapADN SDK 初始化成功, mediaId=" + mediaId);
                    JSObject ret = new JSObject();
                    ret.put("ok", true);
                    call.resolve(ret);
                } catch (Throwable t) {
                    Log.e(TAG, "TapADN SDK 初始化异常", t);
                    call.reject("SDK 初始化失败: " + t.getMessage());
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "TapADN 配置构建异常", t);
            call.reject("配置构建失败: " + t.getMessage());
        }
    }

    @PluginMethod
    public void showBanner(final PluginCall call) {
        // ensureReady has already rejected the call when it returns false, so nothing more is done
        // here.
        if (!ensureReady(call)) return;
        // A missing slot defaults to an empty string, which parseSpaceId turns into space id 0.
        final String placementId = call.getString("slot", "");
        final Activity act = getActivity();

        act.runOnUiThread(() -> {
            AdRequest request = new AdRequest.Builder()
                    .withSpaceId(parseSpaceId(placementId))
                    .build();
            // The call stays pending until one of the listener callbacks resolves or rejects it.
            adNative.loadBannerAd(request, new TapAdNative.BannerAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.w(TAG, "Banner 加载失败: " + code + " " + message);
                    call.reject("Banner 加载失败: " + message);
                }
                @Override
                public void onBannerAdLoad(TapBannerAd ad) {
                    // Posts to the UI thread again before touching views, whichever thread
                    // delivered the load callback.
                    act.runOnUiThread(() -> {
                        try {
                            // Banner interaction events are received but ignored; the call's
                            // outcome is decided by loading and attaching alone.
                            ad.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
                                @Override public void onAdShow() { }
                                @Override public void onAdValidShow() { }
                                @Override public void onAdClick() { }
                                @Override public void onAdClose() { }
                            });
                            View v = ad.getBannerView();
                            // A loaded ad without a view is rejected and leaves any banner already
                            // on screen in place.
                            if (v == null) { call.reject("Banner view 为空"); return; }
                            showBannerView(act, v);
                            JSObject ret = new JSObject();
                            ret.put("ok", true);
                            call.resolve(ret);
                        } catch (Throwable t) {
                            Log.e(TAG, "Banner 展示异常", t);
                            call.reject("Banner 展示失败: " + t.getMessage());
                        }
                    });
                }
            });
        });
    }

    @PluginMethod
    public void hideBanner(final PluginCall call) {
        final Activity act = getActivity();
        // Views are detached on the UI thread: the banner from its parent, the container from the
        // content view; both fields are then cleared so the next showBanner builds a new
        // container.
        act.runOnUiThread(() -> {
            if (bannerView != null && bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
            }
            bannerView = null;
            bannerContainer = null;
        });
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void showInterstitial(final PluginCall call) {
        if (!ensureReady(call)) return;
        final String placementId = call.getString("slot", "");
        final Activity act = getActivity();

        act.runOnUiThread(() -> {
            AdRequest request = new AdRequest.Builder()
                    .withSpaceId(parseSpaceId(placementId))
                    .build();
            adNative.loadInterstitialAd(request, new TapAdNative.InterstitialAdListener() {
                @Override public void onError(int code, String message) {
                    Log.w(TAG, "插屏加载失败: " + code + " " + message);
                    call.reject("插屏加载失败: " + message);
                }
                @Override public void onInterstitialAdLoad(TapInterstitialAd ad) {
                    act.runOnUiThread(() -> {
                        try {
                            // The outcome comes from this listener: onAdError rejects and
                            // onAdClose resolves with ok, while show and click events are ignored.
                            ad.setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
                                @Override public void onAdShow() { }
                                @Override public void onAdValidShow() { }
                                @Override public void onAdClick() { }
                                @Override public void onAdError() { call.reject("插屏播放出错"); }
                                @Override public void onAdClose() {
                                    // 插屏关闭即视为完成
                                    JSObject ret = new JSObject();
                                    ret.put("ok", true);
                                    call.resolve(ret);
                                }
                            });
                            // Shows the loaded interstitial over the activity; a throw here or
                            // while setting the listener rejects the call.
                            ad.show(act);
                        } catch (Throwable t) {
                            Log.e(TAG, "插屏展示异常", t);
                            call.reject("插屏展示失败: " + t.getMessage());
                        }
                    });
                }
            });
        });
    }

    @PluginMethod
    public void showRewarded(final PluginCall call) {
        if (!ensureReady(call)) return;
        final String placementId = call.getString("slot", "");
        final Activity act = getActivity();
        // One-element arrays let the nested callbacks change these flags, since lambdas and
        // anonymous classes capture only effectively final locals. settled keeps the call from
        // being settled more than once across the error, close and exception paths.
        final boolean[] rewarded = {false};
        final boolean[] settled = {false};

        act.runOnUiThread(() -> {
            AdRequest request = new AdRequest.Builder()
                    .withSpaceId(parseSpaceId(placementId))
                    .withRewardName("步数")
                    .withRewardAmount(1)
                    .build();
            adNative.loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
                @Override public void onError(int code, String message) {
                    Log.w(TAG, "激励视频加载失败: " + code + " " + message);
                    if (!settled[0]) { settled[0] = true; call.reject("激励视频加载失败: " + message); }
                }
                // Loading alone does not show the video; display waits for onRewardVideoCached.
                @Override public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                    Log.d(TAG, "激励视频已加载");
                }
                @Override public void onRewardVideoCached(TapRewardVideoAd ad) {
                    Log.d(TAG, "激励视频已缓存，展示");
                    act.runOnUiThread(() -> {
                        try {
                            ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                                @Override public void onAdShow(TapRewardVideoAd v) { }
                                @Override public void onAdValidShow(TapRewardVideoAd v) { }
                                @Override public void onAdClick(TapRewardVideoAd v) { }
                                @Override public void onVideoComplete(TapRewardVideoAd v) { }
                                @Override public void onVideoError(TapRewardVideoAd v) { }
                                @Override public void onSkippedVideo(TapRewardVideoAd v) { }
                                // Close settles the call with whatever rewarded holds by then:
                                // true if onRewardVerify reported verified before the close,
                                // otherwise false, so a close without verification resolves
                                // {rewarded:false}.
                                @Override public void onAdClose(TapRewardVideoAd v) {
                                    if (!settled[0]) {
                                        settled[0] = true;
                                        JSObject ret = new JSObject();
                                        ret.put("rewarded", rewarded[0]);
                                        call.resolve(ret);
                                    }
                                }
                                @Override public void onRewardVerify(TapRewardVideoAd v, boolean verified, int amount, String rewardName, int rewardAmount, String customData) {
                                    // Only records the result; it reaches JavaScript when the ad
                                    // closes.
                                    rewarded[0] = verified;
                                    Log.i(TAG, "onRewardVerify=" + verified + ", amount=" + amount);
                                }
                            });
                            ad.showRewardVideoAd(act);
                        } catch (Throwable t) {
                            Log.e(TAG, "激励视频展示异常", t);
                            if (!settled[0]) { settled[0] = true; call.reject("激励视频展示失败: " + t.getMessage()); }
                        }
                    });
                }
            });
        });
    }

    // ---------------- helpers ----------------

    private boolean ensureReady(PluginCall call) {
        // Rejects on the caller's behalf, so callers just return when this gives false.
        if (!initialized || adNative == null) {
            call.reject("广告 SDK 未初始化");
            return false;
        }
        return true;
    }

    private long parseSpaceId(String s) {
        // Trims before parsing, so " 1001 " gives 1001; null, empty or non-numeric input such as
        // "abc" is logged and mapped to 0.
        try { return Long.parseLong(s == null ? "" : s.trim()); }
        catch (NumberFormatException e) { Log.e(TAG, "Space ID 非法: " + s); return 0; }
    }

    private void showBannerView(Activity act, View bannerView) {
        // The container is created once and added to the bottom of the activity's content view,
        // full width with wrap_content height.
        if (bannerContainer == null) {
            bannerContainer = new FrameLayout(act);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            ((ViewGroup) act.findViewById(android.R.id.content)).addView(bannerContainer, clp);
        }
        // Clearing first keeps at most one banner in the container, so a second showBanner
        // replaces the first rather than stacking under it.
        bannerContainer.removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        bannerContainer.addView(bannerView, lp);
        // Remembered so hideBanner can detach this exact view later.
        this.bannerView = bannerView;
    }

    /**
     * 拒绝收集设备敏感信息。
     */
    private static class PrivacyController extends TapAdCustomController {
        /**
         * Every method answers false; the controller is passed into the TapAdConfig built in init,
         * so these answers go to the SDK with its configuration.
         */
        @Override public boolean isCanUsePhoneState() { return false; }
        @Override public boolean isCanUseWriteExternal() { return false; }
        @Override public boolean isCanUseAndroidId() { return false; }
        @Override public boolean isCanUseLocation() { return false; }
        @Override public boolean isCanUseOaid() { return false; }
        @Override public boolean isCanUseSensor() { return false; }
        @Override public boolean isCanUsePhoneMacAddress() { return false; }
        @Override public boolean isCanUseBssid() { return false; }
        @Override public boolean isCanUseSsid() { return false; }
        @Override public boolean isCanUseWifiState() { return false; }
        @Override public boolean alist() { return false; }
    }
}
