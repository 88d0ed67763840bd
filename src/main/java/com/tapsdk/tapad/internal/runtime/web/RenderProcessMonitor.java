/*
 * Relays WebView renderer responsiveness changes to a WebCreativeHost, ignoring callbacks for any
 * view other than the host's current one or for an outdated generation token. An unresponsive
 * renderer starts an input-responsiveness probe, and a responsive one cancels it.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

public final class RenderProcessMonitor extends WebViewRenderProcessClient {
  public final WebCreativeHost host;
  public final int token;

  public RenderProcessMonitor(WebCreativeHost host, int token) {
    this.host = host;
    this.token = token;
  }

  @Override public final void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) {
    if (view == host.webView && host.isCurrentGeneration(token)) host.cancelInputProbe();
  }

  @Override public final void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) {
    if (view == host.webView && host.isCurrentGeneration(token)) {
      host.probeInputResponsiveness("WEB_CREATIVE_RENDERER_UNRESPONSIVE");
    }
  }
}
