/*
 * Filters page messages down to the ready and skip types and applies them through the host's main
 * handler, and forwards bridge error codes to the host's reporter. Each listener is bound to the
 * generation number and WebView of one mount. Every posted action checks both again before it
 * touches the host, so work queued for a mount that has since been replaced does nothing.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Acts on the accepted page messages of one mount, only while the host's generation and WebView
 * are still that mount's. Messages arrive on a WebView thread; the work runs on the main thread.
 */
public final class BridgeListener {

    public final WebCreativeHost host;
    public final int revision;
    public final WebView target;

    public BridgeListener(WebCreativeHost host, int revision, WebView target) {
        this.host = host;
        this.revision = revision;
        this.target = target;
    }

    /**
     * Both tests are needed. A bumped generation rejects a torn-down mount, and the identity test
     * rejects a WebView that the host has since swapped.
     */
    private boolean isCurrent() {
        return host.isCurrentGeneration(revision) && host.webView == target;
    }

    public void onBridgeMessage(JSONObject message) {
        String type = message.optString("type");
        boolean ready = "creative.ready".equals(type);
        if (!ready && !"creative.skip".equals(type)) {
            return;
        }
        // The check runs inside the posted task, not before posting. The mount can be replaced
        // between posting on the WebView thread and running on the main thread.
        host.mainHandler.post(() -> {
            CreativeBridge bridge = host.creativeBridge;
            if (!isCurrent() || bridge == null) {
                return;
            }
            // Every placement counts as ready here; a skipped page stays hidden.
            bridge.readySent = true;
            if (ready) {
                target.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onBridgeError(String code) {
        host.mainHandler.post(() -> {
            CreativeEventReporter reporter = host.reporter;
            if (isCurrent() && reporter != null) {
                // Sent as a non-fatal report with stage "bridge" and status 0, so a bridge error
                // never ends the mount.
                reporter.report(code, false, "bridge", 0);
            }
        });
    }
}
