/*
 * Drives a WebCreativeHost inside a Robolectric activity and calls its WebView client, its page
 * bridge and its scene, media and responsiveness methods directly. Every test first mounts through
 * setPackageConfig, then waits on the main looper until host.webView appears, because the mount
 * finishes on later looper turns. Results are read back as view state and as runtime lines, where
 * failures carry a reason code that reported() searches for.
 */
package com.tapsdk.tapad.internal.runtime.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.testing.TestHttps;
import com.tapsdk.tapad.testing.TestRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebCreativeHostTest {

    private final DirichletRuntime runtime = DirichletRuntime.getInstance();
    private WebCreativeHost host;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        // The host is built with instance 2 and surface 3, and manifests must carry the same pair,
        // which is why manifest(9, ...) later fails the identity check.
        host = new WebCreativeHost(controller.get(), runtime, 2, 3);
        controller.get().setContentView(host);
        // Cleared after the host is attached, so the checks below see only lines the test itself
        // causes.
        runtime.received.clear();
    }

    /** A web-creative-host/v1 manifest for surface 3, overlay placement, entrypoint /index.html. */
    public static String manifest(int instanceId, String archiveUri) throws Exception {
        return new JSONObject().put("contract", "web-creative-host/v1").put("instance_id", instanceId)
                .put("surface_id", 3).put("placement", "overlay")
                .put("package", new JSONObject().put("creative_key", "ck").put("entrypoint", "/index.html")
                        .put("archive_uri", archiveUri).put("package_hash", "h1"))
                .put("context", new JSONObject().put("placement", "overlay").put("shake_allowed", true))
                .put("allowed_actions", new org.json.JSONArray().put("open"))
                .put("network_policy", new JSONObject().put("image_urls", new org.json.JSONArray().put("https://img.example/a/b.png")))
                .toString();
    }

    private WebView mount() throws Exception {
        // Instance 2 matches the host; the tests expect this bundle to hold index.html and a
        // 62-byte app.js.
        host.setPackageConfig(manifest(2, "bundle://sample"));
        TestHttps.waitFor(() -> host.webView != null);
        return host.webView;
    }

    private boolean reported(String reason) {
        // Matches raw JSON text, so a reason counts as reported when any received line carries it,
        // whatever that line's type.
        return runtime.received.stream().anyMatch(line -> line.contains("\"reason\":\"" + reason + "\""));
    }

    private JSONObject message(String type) throws Exception {
        return message(host.creativeBridge, type);
    }

    /** A page message of the bridge's session, as the injected script would post it. */
    public static JSONObject message(CreativeBridge bridge, String type) throws Exception {
        // Copies nonce, session id, creative key and package hash from the live bridge, so the
        // message passes every identity check until a test overwrites one field.
        return new JSONObject().put("type", type).put("bridge_version", "web-creative-bridge/v1")
                .put("nonce", bridge.nonce).put("session_id", bridge.sessionId)
                .put("creative_key", bridge.context.getString("creative_key"))
                .put("package_hash", bridge.context.getString("package_hash"));
    }

    private void post(JSONObject message) {
        host.creativeBridge.postMessage(message.toString());
        // Idling runs any work postMessage handed to the main looper, so its effects are visible
        // when post returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mountServesOnlyTheArchiveAndReportsBadConfigs() throws Exception {
        WebView webView = mount();
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The page is loaded as data under a host in the .invalid domain, with the
        // Content-Security-Policy meta tag first in the document and the manifest's image URL
        // appended to img-src.
        assertTrue(load.baseUrl.endsWith(".dirichlet-creative.invalid/index.html"));
        assertTrue(load.data.startsWith("<html><head><meta http-equiv=\"Content-Security-Policy\""));
        assertTrue(load.data.contains("img-src 'self' data: blob: https://img.example/a/b.png;"));
        assertTrue(load.data.contains("\"shake_enabled\":true"));

        CreativeWebViewClient client = (CreativeWebViewClient) shadowOf(webView).getWebViewClient();
        String base = load.baseUrl.replace("index.html", "");
        // The "./" segment is normalized away, so the archive's app.js is served whole with a
        // JavaScript MIME type.
        WebResourceResponse whole = client.shouldInterceptRequest(webView, TestRequest.get(base + "./app.js", false, Map.of()));
        assertEquals(200, whole.getStatusCode());
        assertEquals("application/javascript", whole.getMimeType());
        // The suffix range "-2" on the 62-byte file asks for the last two bytes, 62 - 2 = 60
        // through 61, hence "bytes 60-61/62" with status 206; a range starting at 62 is past the
        // end, so 416.
        WebResourceResponse part = client.shouldInterceptRequest(webView, TestRequest.get(base + "app.js", false, Map.of("Range", "bytes=-2")));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 60-61/62", part.getResponseHeaders().get("Content-Range"));
        assertEquals(416, client.shouldInterceptRequest(webView, TestRequest.get(base + "app.js", false, Map.of("Range", "bytes=62-"))).getStatusCode());
        // A path missing from the archive, or any other origin, gets 403; only the image URL
        // listed in network_policy returns null, so the WebView fetches it itself.
        assertEquals(403, client.shouldInterceptRequest(webView, TestRequest.get(base + "other.js", false, Map.of())).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(webView, TestRequest.get("https://elsewhere.example/app.js", false, Map.of())).getStatusCode());
        assertNull(client.shouldInterceptRequest(webView, TestRequest.get("https://img.example/a/b.png", false, Map.of())));

        // Instance 9 differs from the host's 2, so the mount is refused and no WebView remains.
        host.setPackageConfig(manifest(9, "bundle://sample"));
        TestHttps.waitFor(() -> reported("WEB_CREATIVE_SURFACE_IDENTITY_MISMATCH"));
        assertNull(host.webView);
        // A file that is not a zip is refused while the archive is read and is reported as
        // WEB_CREATIVE_ARCHIVE_INVALID.
        File junk = File.createTempFile("creative", ".zip");
        Files.write(junk.toPath(), "not a zip".getBytes());
        host.setPackageConfig(manifest(2, Uri.fromFile(junk).toString()));
        TestHttps.waitFor(() -> reported("WEB_CREATIVE_ARCHIVE_INVALID"));
        assertTrue(runtime.received.stream().allMatch(line -> line.contains("creative.host_error")));

        mount();
        host.setPackageConfig("");
        assertNull(host.webView);
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // A renderer that is gone is fatal: the mount is reported and torn down.
        WebView second = mount();
        // didCrash is false here, so even a renderer that exited without crashing tears the mount
        // down.
        shadowOf(second).getWebViewClient().onRenderProcessGone(second, new android.webkit.RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return false; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(reported("WEB_CREATIVE_RENDERER_GONE"));
        assertNull(host.webView);
    }

    @Test
    public void bridgePassesValidMessagesAndRefusesOthers() throws Exception {
        WebView webView = mount();
        // Fields outside the event schema, such as "extra", are dropped before forwarding; the
        // forwarded line starts with "web", the instance and the surface.
        post(message("creative.event").put("event", "tap").put("extra", "dropped"));
        String passed = runtime.received.get(runtime.received.size() - 1);
        assertTrue(passed.startsWith("web 2 3 {\"type\":\"creative.event\""));
        assertTrue(passed.contains("\"event\":\"tap\"") && !passed.contains("extra"));

        post(message("creative.action_request").put("action", "open").put("event_id", "e1"));
        // An allowed action is answered into the page by evaluated JavaScript that echoes event_id
        // and action, with accepted true.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"event_id\":\"e1\",\"action\":\"open\",\"accepted\":true"));

        // Each post below breaks exactly one rule: version, nonce, session, creative key, an
        // action outside allowed_actions, an unknown media event or quartile 30. Each rule yields
        // its own reason code.
        post(message("creative.event").put("bridge_version", "v0").put("event", "tap"));
        post(message("creative.event").put("nonce", "other").put("event", "tap"));
        post(message("creative.event").put("session_id", "other").put("event", "tap"));
        post(message("creative.event").put("creative_key", "other").put("event", "tap"));
        post(message("creative.action_request").put("action", "install"));
        post(message("creative.media").put("event", "seek"));
        post(message("creative.media").put("event", "quartile").put("quartile", 30));
        for (String reason : new String[]{"BRIDGE_VERSION_UNSUPPORTED", "BRIDGE_NONCE_INVALID", "BRIDGE_SESSION_INVALID",
                "BRIDGE_CREATIVE_KEY_MISMATCH", "BRIDGE_ACTION_NOT_ALLOWED", "BRIDGE_MEDIA_EVENT_UNSUPPORTED",
                "BRIDGE_QUARTILE_INVALID"}) {
            assertTrue(reason, reported(reason));
        }
        // Over 60 a second; a new second may start in between, so it keeps going until refused.
        for (int i = 0; i < 300 && !reported("BRIDGE_CONTROL_RATE_LIMITED"); i++) {
            // Each open request passes every other check, so only the control rate limit can
            // refuse it.
            post(message("creative.action_request").put("action", "open"));
        }
        assertTrue(reported("BRIDGE_CONTROL_RATE_LIMITED"));

        CreativeBridge bridge = host.creativeBridge;
        // After detach the same bridge still takes messages but refuses them with
        // BRIDGE_SESSION_DETACHED.
        bridge.detach();
        post(message("creative.event").put("event", "tap"));
        assertTrue(reported("BRIDGE_SESSION_DETACHED"));
    }

    @Test
    public void sceneMediaPauseAndUnresponsiveInput() throws Exception {
        WebView webView = mount();
        // creative.skip marks the bridge ready but leaves the WebView invisible; only
        // creative.ready shows it.
        post(message("creative.skip"));
        assertTrue(host.creativeBridge.isReady());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        post(message("creative.ready"));
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Under Robolectric a WebView gets no frame from layout() and takes no touch: give it the
        // host's laid-out size, and let the page take each press that reaches it.
        webView.setRight(host.getWidth());
        webView.setBottom(host.getHeight());
        webView.setOnTouchListener((view, event) -> true);
        // One hit region, 50 wide and 50 tall from the top-left corner; presses inside reach the
        // page, and presses outside are not consumed by the host.
        host.setPopupScene("{\"hit_regions\":[[0,0,50,50]]}");
        long now = SystemClock.uptimeMillis();
        float density = host.getResources().getDisplayMetrics().density;
        // x is scaled by the display density, so 10 lands inside and 60 lands outside the 50-wide
        // region at any density, while y = 10 stays inside either way.
        assertTrue(host.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10 * density, 10, 0)));
        assertFalse(host.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60 * density, 10, 0)));
        // A non-numeric coordinate makes the whole scene invalid: it is reported, and the previous
        // single region stays in force.
        host.setPopupScene("{\"hit_regions\":[[0,0,\"wide\",50]]}");
        assertTrue(reported("WEB_CREATIVE_SCENE_INVALID"));
        assertEquals(1, host.hitRegions.length());

        // A host message is delivered into the page as a 'dirichlet:shake' event by evaluated
        // JavaScript.
        host.postHostMessage("{\"session_id\":\"s\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'dirichlet:shake'"));
        host.setWebMediaMuted(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("return m})(true)"));
        host.pauseCreative();
        host.resumeCreative();
        assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasOnResumeCalled());

        // Robolectric leaves the activity's window hidden and unfocused; show and focus it.
        ReflectionHelpers.callInstanceMethod(host.getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The monitor is tied to the current mount generation, so it acts on this mount; once the
        // clock is advanced four seconds, the host reports the renderer as unresponsive.
        RenderProcessMonitor monitor = new RenderProcessMonitor(host, host.generation.get());
        monitor.onRenderProcessUnresponsive(webView, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(reported("WEB_CREATIVE_RENDERER_UNRESPONSIVE"));

        // A probe evaluates script in the page and waits; the callback's answer "1" arrives in
        // time, so nothing is reported after four seconds.
        host.probeInputResponsiveness("WEB_CREATIVE_INPUT_UNRESPONSIVE");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(reported("WEB_CREATIVE_INPUT_UNRESPONSIVE"));
        // This probe's callback is never called, so advancing four seconds makes the host report
        // the reason it was given.
        host.probeInputResponsiveness("WEB_CREATIVE_INPUT_UNRESPONSIVE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(reported("WEB_CREATIVE_INPUT_UNRESPONSIVE"));
    }
}
