// Stand-in for the ad SDK's banner (an ad service, not rebuilt): its view is a solid bar with a
// word on it.
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class TapBannerAd {

    public interface BannerInteractionListener {
        void onAdShow();
        void onAdValidShow();
        void onAdClick();
        void onAdClose();
    }

    public BannerInteractionListener listener;
    private final TextView view;

    TapBannerAd(Context context) {
        view = new TextView(context);
        view.setText("广告");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF1565C0);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        return view;
    }
}
