// Stand-in for the ad SDK's loader (an ad service, not rebuilt). Loads answer later on the main
// thread, as a network would; a space id that is not positive gets an error.
package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class TapAdNative {

    public static final int ERROR_INVALID_SPACE_ID = 40001;

    public interface BannerAdListener {
        void onError(int code, String message);
        void onBannerAdLoad(TapBannerAd ad);
    }

    public interface InterstitialAdListener {
        void onError(int code, String message);
        void onInterstitialAdLoad(TapInterstitialAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TapRewardVideoAd ad);
        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    public final Activity activity;

    TapAdNative(Activity activity) {
        this.activity = activity;
    }

    private static final String INVALID_SPACE_ID = "广告位 ID 无效";

    public void loadBannerAd(AdRequest request, BannerAdListener listener) {
        main.post(() -> {
            if (request.spaceId <= 0) listener.onError(ERROR_INVALID_SPACE_ID, INVALID_SPACE_ID);
            else listener.onBannerAdLoad(new TapBannerAd(activity));
        });
    }

    public void loadInterstitialAd(AdRequest request, InterstitialAdListener listener) {
        main.post(() -> {
            if (request.spaceId <= 0) listener.onError(ERROR_INVALID_SPACE_ID, INVALID_SPACE_ID);
            else listener.onInterstitialAdLoad(new TapInterstitialAd());
        });
    }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        main.post(() -> {
            if (request.spaceId <= 0) {
                listener.onError(ERROR_INVALID_SPACE_ID, INVALID_SPACE_ID);
                return;
            }
            TapRewardVideoAd ad = new TapRewardVideoAd(request);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }
}
