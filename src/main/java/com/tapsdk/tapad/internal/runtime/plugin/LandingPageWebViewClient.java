/*
 * Routes WebView callbacks into the landing page dialog by reading and writing its shared fields:
 * webView, currentUrl, loadFailed, landingShown and lastLoadTime. Main-frame load, HTTP and
 * certificate errors go to showLoadError, and URL overrides go to handleUrl. onPageStarted clears
 * the failure state when a new URL starts, and onPageFinished then reports the landing event at
 * most once per dialog. When the render process dies, it reports an error event, destroys the
 * WebView and dismisses the dialog.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.internal.platform.ActivityTracker;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

public final class LandingPageWebViewClient extends WebViewClient {

    public final LandingPageDialog dialog;

    public LandingPageWebViewClient(LandingPageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Callbacks from a WebView other than the dialog's current one are ignored, but the method
        // still returns true.
        if (view == dialog.webView) {
            // 将渲染进程丢失作为错误事件上报给运行时
            final String errorDescription = detail.didCrash()
                    ? "landing_renderer_crashed"
                    : "landing_renderer_reclaimed";
            // The event is dispatched only when both ids are positive, so an unbound dialog skips
            // the report and is still torn down.
            if (dialog.instanceId > 0 && dialog.surfaceId > 0) {
                final String errorArgsJson = "{\"error_code\":-1,\"error_description\":\"" + errorDescription + "\"}";
                DirichletRuntime.getInstance().dispatchEvent(dialog.instanceId, dialog.surfaceId, 21, errorArgsJson);
            }
            
            // 移除并销毁已失效的 WebView
            final WebView zombie = dialog.webView;
            // Clearing the field first makes later callbacks from the dead view fail their view ==
            // dialog.webView checks.
            dialog.webView = null;
            if (zombie != null) {
                // The view is detached from its parent before destroy so the hierarchy holds no
                // destroyed view.
                if (zombie.getParent() instanceof ViewGroup) {
                    ((ViewGroup) zombie.getParent()).removeView(zombie);
                }
                zombie.destroy();
            }
            
            // 关闭落地页弹窗
            dialog.dismissAllowingStateLoss();
        }
        
        // 返回 true 表示我们接管了本次宕机，App 进程不会被 kill
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback has no frame information, so every error it receives shows the error
        // page.
        LandingPageDialog.showLoadError(dialog, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Certificate failures are treated as a load error.
        handler.cancel();
        // The request is cancelled even when error is null; only the error page is skipped.
        if (error != null) {
            LandingPageDialog.showLoadError(dialog, error.getUrl());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return dialog.handleUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // 仅对当前且加载成功的 URL 上报一次落地页事件
        if (view == dialog.webView && !dialog.loadFailed
                && TextUtils.equals(dialog.currentUrl, url)
                && !dialog.landingShown && !TextUtils.isEmpty(url) && !"about:blank".equals(url)) {
            dialog.landingShown = true;
            // The duration is 0 when lastLoadTime was never set; otherwise it is the elapsed time
            // clamped at 0, e.g. loaded at 1000 and finished at 1750 gives 750.
            ActivityTracker.INSTANCE.trackEvent(7, dialog.requestId,
                    dialog.trackId, url, dialog.trackLanding, dialog.lastLoadTime <= 0
                            ? 0 : Math.max(0, System.currentTimeMillis() - dialog.lastLoadTime));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A restart of the same URL that already failed is skipped, so the error layout stays up;
        // e.g. with A failed, starting A keeps the error while starting B resets it.
        if (view == dialog.webView
                && (!TextUtils.equals(dialog.currentUrl, url) || !dialog.loadFailed)) {
            dialog.currentUrl = url;
            dialog.loadFailed = false;
            if (dialog.errorLayout != null) {
                dialog.errorLayout.setVisibility(View.GONE);
                dialog.webView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Sub-resource failures are ignored so a broken image does not replace the page.
        if (request != null && request.isForMainFrame()) {
            LandingPageDialog.showLoadError(dialog, request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // 4xx/5xx 也显示统一的加载失败页
        if (request != null && request.isForMainFrame()) {
            LandingPageDialog.showLoadError(dialog, request.getUrl().toString());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null || !request.isForMainFrame()) {
            // Returning false lets the WebView load subframe navigations itself.
            return false;
        }
        final Uri uri = request.getUrl();
        // A missing URI passes null to handleUrl.
        return dialog.handleUrl(uri != null ? uri.toString() : null);
    }
}
