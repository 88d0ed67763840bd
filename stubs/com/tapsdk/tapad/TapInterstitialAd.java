// Stand-in for the ad SDK's interstitial (an ad service, not rebuilt): a plain full-screen dialog
// with a close button.
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

public final class TapInterstitialAd {

    public interface InterstitialAdInteractionListener {
        void onAdShow();
        void onAdValidShow();
        void onAdClick();
        void onAdError();
        void onAdClose();
    }

    public InterstitialAdInteractionListener listener;

    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        openDialog(activity, () -> listener.onAdClose());
        listener.onAdShow();
        listener.onAdValidShow();
    }

    /** Opens the full-screen ad; onClose runs once the user has closed it. */
    static Dialog openDialog(Activity activity, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF263238);
        Button close = new Button(activity);
        close.setText("关闭");
        close.setTextColor(Color.BLACK);
        close.setBackgroundColor(0xFFFFC107);
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> onClose.run());
        dialog.show();
        return dialog;
    }
}
