/*
 * Mirrors WebView load progress onto the dialog's progress bar, reading the dialog's shared
 * loadFailed flag to choose visibility.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public final class LandingPageWebChromeClient extends WebChromeClient {

    public final LandingPageDialog dialog;

    public LandingPageWebChromeClient(LandingPageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = dialog.progressBar;
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // The bar hides at 100 or after a failure, so 60 without a failure stays visible.
            boolean visible = !dialog.loadFailed && newProgress < 100;
            dialog.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
