package com.tapsdk.tapad.internal.runtime;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The HTML probe's WebViewClient: a page that finishes rendering is a success, a main-frame error
 * is not; either one releases the waiting probe.
 */
public final class RenderClient extends WebViewClient {

    private final CountDownLatch latch;
    private final AtomicBoolean renderSuccess;
    private final WebView[] webViewRef;
    private boolean failed;

    public RenderClient(CountDownLatch latch, AtomicBoolean renderSuccess, WebView[] webViewRef) {
        this.latch = latch;
        this.renderSuccess = renderSuccess;
        this.webViewRef = webViewRef;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A failed page also finishes; it stays a failure.
        if (view == webViewRef[0] && !failed) {
            renderSuccess.set(true);
        }
        latch.countDown();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            failed = true;
            latch.countDown();
        }
    }
}
