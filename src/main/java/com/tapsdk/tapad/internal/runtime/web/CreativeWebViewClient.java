/*
 * Decides, for a WebView showing a creative, what may load and from where. Navigations only
 * proceed to HTTPS URLs on the base URL's host. shouldInterceptRequest serves same-host paths from
 * the AssetBundle map, including single byte ranges, lets data, blob and allow-listed URLs go to
 * their real source, and answers the rest with 403. Error callbacks report main-frame failures
 * through the reporter, mostly for overlay sessions, and turn subresource failures into at most
 * one host warning per error type. onPageFinished marks the main frame loaded, which onPageStarted
 * then uses to flag a replaced document.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * WebViewClient that confines web creatives to their HTTPS host, allow-listed URLs and bundled
 * assets, and reports load and renderer failures.
 */
public final class CreativeWebViewClient extends WebViewClient {

  public final AssetBundle assets;
  public final CreativeBridge session;
  public final String allowedHost;
  /**
   * Besides exact matches, each entry also allows any HTTPS URL with the same host and port whose
   * path lies under the entry's directory; see isAllowedUrl.
   */
  public final Set<String> allowedUrls;
  /**
   * Matched only by exact string equality in isAllowedUrl, never by prefix.
   */
  public final Set<String> exemptUrls;
  /**
   * Set when an allowed-host page finishes; nothing in this class clears it, so every later
   * onPageStarted counts as a document replacement.
   */
  public boolean mainFrameLoaded;
  public final CreativeEventReporter reporter;
  /**
   * Holds error types such as ssl, webview or http rather than URLs, so reportExternalResource
   * sends at most one warning per type.
   */
  public final HashSet<String> reportedUrls = new HashSet<>();

  public CreativeWebViewClient(AssetBundle assets, CreativeBridge session, String baseUrl,
                        Set<String> allowedUrls, Set<String> exemptUrls, CreativeEventReporter reporter) {
    this.assets = assets;
    this.reporter = reporter;
    this.session = session;
    // If the base URL has no host, isAllowedUri is never true.
    this.allowedHost = Uri.parse(baseUrl).getHost();
    this.allowedUrls = allowedUrls;
    this.exemptUrls = exemptUrls;
  }

  @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    try {
      // Returning true cancels the navigation, so only HTTPS URLs on allowedHost load; a URL that
      // fails to parse is blocked as well.
      return !isAllowedUri(Uri.parse(url));
    } catch (Throwable ignored) {
      return true;
    }
  }

  @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // A null request is cancelled rather than allowed.
    return request == null || !isAllowedUri(request.getUrl());
  }

  @Override public final void onPageStarted(WebView view, String url, Bitmap icon) {
    // A page starting after the main frame has already loaded means the creative document was
    // navigated or reloaded; this is reported only for overlay sessions.
    if (mainFrameLoaded && session != null && session.isOverlay() && reporter != null) {
      reporter.report("WEB_CREATIVE_DOCUMENT_REPLACED", false,"navigation", 0);
    }
  }

  @Override public final void onPageFinished(WebView view, String url) {
    try {
      // Only pages on the allowed host set mainFrameLoaded and trigger postInjection; a finished
      // page elsewhere does neither.
      if (session != null && isAllowedUri(Uri.parse(url))) {
        mainFrameLoaded = true;
        session.postInjection();
      }
    } catch (Throwable ignored) {
      // Unparseable navigation or a failed injection is ignored.
    }
  }

  @Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // Cancelling first means a certificate error is never accepted, whichever branch reports it.
    handler.cancel();
    // Only an error for the page currently shown, on the allowed host, counts as a TLS failure of
    // the creative itself. Anything else goes to reportExternalResource, which keeps only
    // allow-listed HTTPS URLs.
    if (reporter != null && session != null && session.isOverlay() && error != null
            && error.getUrl() != null && isAllowedUri(Uri.parse(error.getUrl()))
            && error.getUrl().equals(view.getUrl())) {
      reporter.report("WEB_CREATIVE_TLS_ERROR", false,"ssl", error.getPrimaryError());
    } else if (error != null && error.getUrl() != null) {
      reportExternalResource(Uri.parse(error.getUrl()), "ssl", error.getPrimaryError());
    }
  }

  @Override public final void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
    // For overlays, main-frame errors are reported regardless of host; otherwise only on the
    // allowed host. With a null reporter, a main-frame error fails both branches and is dropped.
    if (reporter != null && request.isForMainFrame()) {
      Uri url = request.getUrl();
      if ((session != null && session.isOverlay()) || isAllowedUri(url)) {
        reporter.report("WEB_CREATIVE_MAIN_FRAME_ERROR", false,"webview", error.getErrorCode());
      }
    } else if (!request.isForMainFrame()) {
      reportExternalResource(request.getUrl(), "webview", error.getErrorCode());
    }
  }

  @Override public final void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
    // The SDK check limits this legacy overload to devices below API 23. It carries no frame flag,
    // so the same overlay-or-allowed-host test decides.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && failingUrl != null && reporter != null) {
      Uri url = Uri.parse(failingUrl);
      if ((session != null && session.isOverlay()) || isAllowedUri(url)) {
        reporter.report("WEB_CREATIVE_MAIN_FRAME_ERROR", false,"webview", errorCode);
      }
    }
  }

  @Override public final void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
    // Mirrors onReceivedError: main-frame HTTP statuses go to the reporter, and subresource
    // statuses become external-resource warnings carrying the status code.
    if (reporter != null && request.isForMainFrame()) {
      Uri url = request.getUrl();
      if ((session != null && session.isOverlay()) || isAllowedUri(url)) {
        reporter.report("WEB_CREATIVE_MAIN_FRAME_HTTP_ERROR", false,"http",
                response.getStatusCode());
      }
    } else if (!request.isForMainFrame()) {
      reportExternalResource(request.getUrl(), "http", response.getStatusCode());
    }
  }

  @Override public final void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType,
                                          SafeBrowsingResponse response) {
    if (session != null && session.isOverlay()) {
      // For overlays no interstitial is shown: backToSafety(false) leaves the unsafe page without
      // sending a threat report, and the threat type is reported here instead.
      response.backToSafety(false);
      if (reporter != null) {
        reporter.report("WEB_CREATIVE_UNSAFE_RESOURCE", false,"safe_browsing", threatType);
      }
    } else {
      super.onSafeBrowsingHit(view, request, threatType, response);
    }
  }

  @TargetApi(Build.VERSION_CODES.O) @Override public final boolean onRenderProcessGone(WebView view,
                                                                                 RenderProcessGoneDetail detail) {
    // Returning false leaves the renderer loss unhandled, which Android treats as an app crash;
    // returning true declares it handled.
    if (reporter == null) return false;
    reporter.report("WEB_CREATIVE_RENDERER_GONE", true, detail.didCrash() ? "crashed" : "reclaimed", 0);
    return true;
  }

  @Override public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    try {
      // This legacy overload has no method or headers, so no Range applies, and any parse failure
      // yields a 403.
      return buildResponse(Uri.parse(url), Collections.<String, String>emptyMap());
    } catch (Throwable ignored) {
      return forbiddenResponse();
    }
  }

  @Override public final WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
    // Only GET is served. Any other method, or a request without a URL, gets 403 even if its URL
    // is allow-listed.
    if (request == null || request.getUrl() == null || !"GET".equalsIgnoreCase(request.getMethod())) {
      return forbiddenResponse();
    }
    Uri url = request.getUrl();
    // For overlays, a main-frame document on the allowed host that is missing from the bundle gets
    // an empty 404 and a report. The report is posted to the view because interception runs off
    // the UI thread.
    if (request.isForMainFrame() && reporter != null && session != null && session.isOverlay()
            && isAllowedUri(url) && !assets.entries.containsKey(AssetBundle.normalizePath(url.getPath()))) {
      view.post(() -> reporter.report("WEB_CREATIVE_MAIN_FRAME_HTTP_ERROR", false,"http", 404));
      return new WebResourceResponse("text/html", "UTF-8", 404, "Not Found",
              Collections.singletonMap("Cache-Control", "no-store"),
              new ByteArrayInputStream(new byte[0]));
    }
    return buildResponse(url, request.getRequestHeaders());
  }

  /**
   * Exits silently for non-overlay sessions, non-HTTPS or non-allow-listed URLs. The add runs
   * last, so a rejected URL does not use up its type's single warning.
   */
  public final void reportExternalResource(Uri url, String type, int code) {
    if (reporter == null || session == null || !session.isOverlay() || url == null
            || !"https".equalsIgnoreCase(url.getScheme()) || !isAllowedUrl(url.toString())
            || !reportedUrls.add(type)) return;
    WebView reporterView = reporter.webView;
    WebCreativeHost host = reporter.host;
    // Skipped when the reporter's WebView is no longer the host's view or its token is from an
    // older generation; the type stays marked either way.
    if (reporterView == host.webView && host.isCurrentGeneration(reporter.token)) {
      reporter.host.sendBridgeEvent("creative.host_warning", reporter.metadata.optString("creative_key"),
              reporter.metadata.optString("nonce"), reporter.metadata.optString("session_id"),
              "WEB_CREATIVE_EXTERNAL_RESOURCE_ERROR", type, code);
    }
  }

  public final boolean isAllowedUri(Uri uri) {
    // The host is compared case-insensitively, and ports and paths are not checked, so a
    // non-default port on the same host also passes.
    return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && allowedHost != null
            && allowedHost.equalsIgnoreCase(uri.getHost());
  }

  /**
   * Returning null lets WebView load normally. Data and blob URLs and allow-listed URLs go to
   * their real source, same-host HTTPS paths come only from the bundle, and everything else gets
   * 403.
   */
  public final WebResourceResponse buildResponse(Uri url, Map<String, String> requestHeaders) {
    if (url == null) return forbiddenResponse();
    String scheme = url.getScheme();
    if ("data".equalsIgnoreCase(scheme)
            || "blob".equalsIgnoreCase(scheme)) {
      return null;
    }
    // The allow-list check comes before the host check, so an allow-listed URL on allowedHost
    // loads from the network, not the bundle.
    if (isAllowedUrl(url.toString())) return null;
    if (!isAllowedUri(url)) return forbiddenResponse();
    String path = AssetBundle.normalizePath(url.getPath());
    byte[] body = assets.entries.get(path);
    // A same-host path missing from the bundle is forbidden and never fetched from the network.
    if (body == null) return forbiddenResponse();
    String lower = path.toLowerCase(Locale.US);
    // The type is chosen by the normalized path's extension; unlisted extensions become
    // application/octet-stream.
    String mime = lower.endsWith(".html") || lower.endsWith(".htm") ? "text/html"
            : lower.endsWith(".css") ? "text/css"
            : lower.endsWith(".js") ? "application/javascript"
            : lower.endsWith(".json") ? "application/json"
            : lower.endsWith(".svg") ? "image/svg+xml"
            : lower.endsWith(".png") ? "image/png"
            : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
            : lower.endsWith(".webp") ? "image/webp"
            : lower.endsWith(".gif") ? "image/gif"
            : lower.endsWith(".mp4") ? "video/mp4"
            : lower.endsWith(".webm") ? "video/webm"
            : lower.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
    // Only textual types get UTF-8; binary types pass a null encoding.
    String enc = (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json"))
            ? "UTF-8" : null;
    String range = null;
    if (requestHeaders != null) {
      for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
        // Header names are matched case-insensitively, and the first Range header found wins.
        if ("Range".equalsIgnoreCase(e.getKey())) { range = e.getValue(); break; }
      }
    }
    // Without a bytes= range the whole asset is sent as 200; a range in another unit is ignored,
    // not rejected.
    if (range == null || !range.startsWith("bytes=")) {
      int n = body.length;
      Map<String, String> headers = new HashMap<>();
      headers.put("Accept-Ranges", "bytes");
      headers.put("Cache-Control", "no-store");
      headers.put("Content-Length", Integer.toString(n));
      return new WebResourceResponse(mime, enc, 200, "OK", headers,
              new ByteArrayInputStream(body));
    }
    int total = body.length;
    int[] bounds = parseRange(range.substring(6), total);
    if (bounds == null) {
      Map<String, String> headers = new HashMap<>();
      headers.put("Content-Range", "bytes */" + body.length);
      return new WebResourceResponse("text/plain", "UTF-8", 416, "Range Not Satisfiable", headers,
              new ByteArrayInputStream(new byte[0]));
    }
    int start = bounds[0];
    int end = bounds[1];
    // Bounds are inclusive: for a 1000-byte asset and bytes=200-, start 200 and end 999 give
    // length 800 and Content-Range bytes 200-999/1000.
    int length = end - start + 1;
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept-Ranges", "bytes");
    headers.put("Cache-Control", "no-store");
    headers.put("Content-Length", Integer.toString(length));
    headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
    return new WebResourceResponse(mime, enc, 206, "Partial Content", headers,
            new ByteArrayInputStream(body, start, length));
  }

  /**
   * Parses the text after bytes= into inclusive {start, end}. It returns null for an empty asset,
   * a multi-range list, a missing dash, bad numbers, or a start outside the asset.
   */
  private static int[] parseRange(String header, int total) {
    if (total <= 0 || header == null || header.contains(",")) return null;
    int separator = header.indexOf('-');
    if (separator < 0) return null;
    try {
      String startText = header.substring(0, separator).trim();
      String endText = header.substring(separator + 1).trim();
      int start;
      int end;
      if (startText.isEmpty()) {
        // Suffix form: with total 1000, -300 gives start 700 and end 999; a suffix larger than the
        // asset starts at 0.
        int suffix = Integer.parseInt(endText);
        if (suffix <= 0) return null;
        start = Math.max(0, total - suffix);
        end = total - 1;
      } else {
        start = Integer.parseInt(startText);
        // An empty end means the last byte; an end past the asset is clamped on return, so
        // 900-5000 on 1000 bytes yields 900-999.
        end = endText.isEmpty() ? total - 1 : Integer.parseInt(endText);
      }
      if (start < 0 || start >= total || end < start) return null;
      return new int[]{start, Math.min(end, total - 1)};
    } catch (NumberFormatException malformed) {
      return null;
    }
  }

  public final boolean isAllowedUrl(String requestedUrl) {
    // Exact matches in either set pass at once; otherwise each allowed entry is tried as a
    // directory prefix.
    if (exemptUrls.contains(requestedUrl) || allowedUrls.contains(requestedUrl)) return true;
    for (String value : allowedUrls) {
      try {
        Uri subscribed = Uri.parse(value);
        Uri request = Uri.parse(requestedUrl);
        if (!"https".equalsIgnoreCase(request.getScheme())
                || subscribed.getHost() == null || request.getHost() == null
                || !subscribed.getHost().equalsIgnoreCase(request.getHost())) continue;
        // Omitted ports count as 443, so an explicit :443 and no port match each other.
        int subscribedPort = subscribed.getPort() >= 0 ? subscribed.getPort() : 443;
        int requestPort = request.getPort() >= 0 ? request.getPort() : 443;
        if (subscribedPort != requestPort) continue;
        String path = subscribed.getPath();
        int slash = path == null ? -1 : path.lastIndexOf('/');
        // The prefix runs up to and including the entry's last slash. An entry path /ads/v1/app.js
        // allows any request path starting /ads/v1/, and an entry with no slash allows every path
        // starting with /.
        String prefix = slash >= 0 ? path.substring(0, slash + 1) : "/";
        if (request.getPath() != null && request.getPath().startsWith(prefix)) return true;
      } catch (Throwable ignored) {
        // Invalid URLs are never considered allowed.
      }
    }
    return false;
  }

  /**
   * An empty 403 marked no-store, so the refusal is not cached.
   */
  public static WebResourceResponse forbiddenResponse() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0]));
  }
}
