// Stand-in for the ad SDK's reward video (an ad service, not rebuilt): a plain full-screen dialog
// whose close completes the video and verifies the reward of its request.
package com.tapsdk.tapad;

import android.app.Activity;

public final class TapRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);
        void onAdValidShow(TapRewardVideoAd ad);
        void onAdClick(TapRewardVideoAd ad);
        void onVideoComplete(TapRewardVideoAd ad);
        void onVideoError(TapRewardVideoAd ad);
        void onSkippedVideo(TapRewardVideoAd ad);
        void onAdClose(TapRewardVideoAd ad);
        void onRewardVerify(TapRewardVideoAd ad, boolean verified, int amount, String rewardName, int rewardAmount, String customData);
    }

    public final AdRequest request;
    public RewardAdInteractionListener listener;

    TapRewardVideoAd(AdRequest request) {
        this.request = request;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        TapInterstitialAd.openDialog(activity, () -> {
            listener.onVideoComplete(this);
            listener.onRewardVerify(this, true, request.rewardAmount, request.rewardName, request.rewardAmount, null);
            listener.onAdClose(this);
        });
        listener.onAdShow(this);
        listener.onAdValidShow(this);
    }
}
