/*
 * Follows the page lifecycle of one MRAIDWebView: it times each load, injects the MRAID shim when
 * a page finishes, and reports start, finish and error events through the telemetry listener's
 * dispatcher. On renderer loss it does the teardown itself, in place of destroyView. It marks the
 * view destroyed, unhooks the creative bridge, resets the controller and removes the dispatcher
 * registration, then removes the view from its parent and destroys it.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.internal.runtime.plugin.EventDispatcher;
import com.tapsdk.tapad.internal.runtime.plugin.PlayableController;
import com.tapsdk.tapad.internal.runtime.plugin.PluginContext;
import com.tapsdk.tapad.internal.runtime.web.CreativeBridge;

public final class PlayableWebViewClient extends WebViewClient {
    public final MRAIDWebView webView;

    public PlayableWebViewClient(MRAIDWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // onPageFinished reads this to compute the load duration.
        this.webView.loadStartTime = SystemClock.elapsedRealtime();

        if (this.webView.telemetryListener != null) {
            EventDispatcher.dispatch(((PluginContext) this.webView.telemetryListener).dispatcher, 19,
                    new Object[]{"page_url", url});
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Injection is requested before the telemetry event, the creative bridge's postInjection
        // and the page-finished listener run.
        this.webView.injectMraid();

        long loadStartRealtime = this.webView.loadStartTime;
        // The duration is clamped at zero, and is 0 when no start was recorded; for example, a
        // start at 1000 ms and a finish at 1350 ms give 350.
        long loadDuration = loadStartRealtime >= 0L
                ? Math.max(0L, SystemClock.elapsedRealtime() - loadStartRealtime)
                : 0L;

        if (this.webView.telemetryListener != null) {
            EventDispatcher.dispatch(((PluginContext) this.webView.telemetryListener).dispatcher, 20,
                    new Object[]{"page_url", url, "load_duration", Long.valueOf(loadDuration)});
        }

        if (this.webView.creativeBridge != null) {
            this.webView.creativeBridge.postInjection();
        }

        if (this.webView.pageFinishedListener != null) {
            this.webView.pageFinishedListener.onPageFinished();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (this.webView.telemetryListener != null) {
            EventDispatcher.dispatch(((PluginContext) this.webView.telemetryListener).dispatcher, 21,
                    new Object[]{"error_code", Integer.valueOf(errorCode), "error_description", description,
                            "failing_url", failingUrl});
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells the system the loss was handled, so the app process is not killed;
        // an already destroyed view returns at once.
        if (this.webView.destroyed) {
            return true;
        }
        this.webView.destroyed = true;

        CreativeBridge localCreativeBridge = this.webView.creativeBridge;
        if (localCreativeBridge != null) {
            // The bridge is unhooked by clearing its fields directly rather than through detach().
            localCreativeBridge.attached = false;
            localCreativeBridge.webView = null;
        }
        this.webView.creativeBridge = null;

        if (this.webView.telemetryListener != null) {
            String reason = detail.didCrash() ? "renderer_crashed" : "renderer_reclaimed";
            PluginContext pluginContext = (PluginContext) this.webView.telemetryListener;
            EventDispatcher.dispatch(pluginContext.dispatcher, 21,
                    new Object[]{"error_code", Integer.valueOf(-1), "error_description", reason, "failing_url", ""});
            // closeEventId is read before the controller is reset, so the close event can still be
            // fired after the ids become -1.
            PlayableController controller = EventDispatcher.controllerFor(pluginContext.webView);
            int closeEventId = controller.closeEventId;
            controller.webView = null;
            controller.currentUrl = null;
            controller.closeEventId = -1;
            controller.pauseEventId = -1;
            controller.playEventId = -1;
            controller.readyEventId = -1;
            int keyToRemove = -1;
            EventDispatcher eventDispatcher = pluginContext.dispatcher;
            MRAIDWebView targetView = pluginContext.webView;
            // A linear search finds the key under which this view is registered; only a
            // non-negative key is unregistered.
            for (int index = 0; index < eventDispatcher.webViews.size(); index++) {
                int key = eventDispatcher.webViews.keyAt(index);
                if (eventDispatcher.webViews.valueAt(index) == targetView) {
                    keyToRemove = key;
                    break;
                }
            }
            if (keyToRemove >= 0) {
                pluginContext.dispatcher.unregister(keyToRemove);
            }
            PlayableController.fireEvent(closeEventId);
        }

        // setTelemetryListener must run while bridge is still set so that the bridge's copy is
        // cleared too; nulling bridge first would leave that copy in place.
        this.webView.setTelemetryListener(null);
        this.webView.setGameLifeCircleInterface(null);
        this.webView.bridge = null;
        this.webView.pageFinishedListener = null;
        // The view is removed from its parent before destroy().
        if (this.webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
        }
        this.webView.destroy();
        return true;
    }
}
