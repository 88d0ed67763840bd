/*
 * Builds a fixed GET WebResourceRequest so tests can call a WebViewClient's shouldInterceptRequest
 * without a real WebView.
 */
package com.tapsdk.tapad.testing;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/**
 * A WebView's GET request, as the WebView hands it to its client.
 */
public final class TestRequest {

    private TestRequest() {
    }

    public static WebResourceRequest get(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            // The map is returned as given, so a Range header passed in is exactly what the client
            // reads.
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
