/*
 * Turns a mount's problems into host_error or host_warning bridge events that carry the creative
 * key, nonce and session id from the mount's metadata. A report is dropped when this reporter's
 * WebView or generation no longer matches the host's. A fatal report that wins the generation bump
 * tears the WebView down.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Reports a mount's problems to the runtime while that mount is still the host's current one. A
 * fatal problem also ends the mount, as a failed mount does.
 */
public final class CreativeEventReporter {

    public final WebCreativeHost host;
    public final WebView webView;
    public final int token;
    public final boolean overlay;
    public final JSONObject metadata;

    public CreativeEventReporter(WebCreativeHost host, WebView webView, int token, boolean overlay, JSONObject metadata) {
        this.host = host;
        this.webView = webView;
        this.token = token;
        this.overlay = overlay;
        this.metadata = metadata;
    }

    public void report(String code, boolean fatal, String stage, int status) {
        if (webView != host.webView || !host.isCurrentGeneration(token)) {
            return;
        }
        host.sendBridgeEvent(fatal ? "creative.host_error" : "creative.host_warning",
                metadata.optString("creative_key"), metadata.optString("nonce"), metadata.optString("session_id"),
                code, stage, status);
        // Only the caller that still owns this generation retires it, so later callbacks of the
        // torn-down WebView see a stale generation.
        if (fatal && host.generation.compareAndSet(token, token + 1)) {
            // With token 4, the first fatal report moves the generation from 4 to 5 and tears
            // down. A repeat fails the compare-and-set, so teardown runs once.
            host.tearDownWebView();
        }
    }
}
