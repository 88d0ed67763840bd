/*
 * Hosts a web creative inside a view. A manifest string given to setPackageConfig is parsed on a
 * single background loader thread, and its archive is read from a bundled asset or a local file.
 * The resulting page is then mounted in a fresh WebView on the main thread, with an injected
 * content policy and a JavaScript bridge. A generation counter is bumped on each accepted config
 * change and on a failed mount, and every queued load, posted script and input probe compares it
 * to drop work that belongs to an older page. Touches are filtered against hit regions taken from
 * popup scenes. Failures while preparing or mounting reach the runtime as host error messages
 * through sendBridgeEvent.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout whose only child is the current WebView, if any; mount tears the old one down
 * before adding a new one.
 */
public final class WebCreativeHost extends FrameLayout {
    /**
     * Stamped on every host error message and embedded in the injected script, which skips
     * reinstalling itself when window already carries a bridge with this exact version.
     */
    private static final String BRIDGE_VERSION = "web-creative-bridge/v1";

    public final DirichletRuntime runtime;

    public final int instanceId;

    public final int surfaceId;

    /**
     * Main-looper handler: the loader thread posts mounting through it, and input-probe timeouts
     * are scheduled on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Core size zero with at most one thread and an unbounded queue, so loads run strictly one
     * after another, and the idle thread exits after five seconds; setPackageConfig clears the
     * queue so only the newest pending load is kept.
     */
    public final ThreadPoolExecutor loaderExecutor = new ThreadPoolExecutor(
            0,
            1,
            5L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>()
    );

    /**
     * Identifies the page that is current; code that captured an older value sees
     * isCurrentGeneration return false and stops.
     */
    public final AtomicInteger generation = new AtomicInteger();

    public WebView webView;

    /**
     * Last accepted manifest; starting as the empty string means a first empty config is ignored
     * as unchanged, and an empty config later only clears the current page.
     */
    public String packageConfig = "";

    public CreativeBridge creativeBridge;

    public CreativeEventReporter reporter;

    /**
     * Timeout runnable of the input probe in flight, or null; its presence blocks a second probe
     * from starting.
     */
    public Runnable pendingInputProbe;

    /**
     * Rectangles in dp as [left, top, width, height] from the latest valid popup scene; null means
     * presses are not filtered, and a config change resets it to null.
     */
    public JSONArray hitRegions;

    public boolean paused;

    /**
     * Volatile because mount reads it to seed the page's media_muted context value.
     */
    public volatile boolean webMediaMuted;

    /**
     * Once true, isCurrentGeneration returns false for every value, so pending loads, posts and
     * probes stop, and new configs and host messages are ignored.
     */
    public volatile boolean released;

    public WebCreativeHost(Context context, DirichletRuntime runtime, int instanceId, int surfaceId) {
        super(context);
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        // Black by default; mount switches to transparent only for overlay placement.
        setClipChildren(true);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Touches go to the page only when a WebView exists and either the bridge is not ready yet or
     * the WebView is visible. With hit regions set, a down press is converted to dp and tested
     * against each rectangle. For example, at density 2 a press at (200, 300) px becomes (100,
     * 150) dp, which falls inside [80, 100, 50, 60] because 80 ≤ 100 < 130 and 100 ≤ 150 < 160.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final WebView currentWebView = this.webView;
        final CreativeBridge currentBridge = this.creativeBridge;
        if (currentWebView != null && (currentBridge == null || !currentBridge.isReady() || currentWebView.getVisibility() == View.VISIBLE)) {
            // Hit regions are in dp; a press outside every region is not taken.
            if (hitRegions != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                final float density = getResources().getDisplayMetrics().density;
                final float x = event.getX() / density;
                final float y = event.getY() / density;
                boolean hit = false;
                // Entries that are not four-element arrays are skipped, and a zero width or height
                // can never be hit because the right and bottom edges are exclusive.
                for (int index = 0; index < hitRegions.length(); index++) {
                    final JSONArray rectangle = hitRegions.optJSONArray(index);
                    if (rectangle != null && rectangle.length() == 4) {
                        final double left = rectangle.optDouble(0);
                        final double top = rectangle.optDouble(1);
                        if (x >= left
                                && y >= top
                                && x < left + rectangle.optDouble(2)
                                && y < top + rectangle.optDouble(3)) {
                            hit = true;
                            break;
                        }
                    }
                }
                // Declining the down event tells the parent this view wants no part of the
                // gesture, so the press can reach whatever lies behind the host.
                if (!hit) return false;
            }
            final boolean handled = super.dispatchTouchEvent(event);
            // Only a consumed up event starts a probe, and probeInputResponsiveness itself refuses
            // to start while another is pending.
            if (handled && event.getActionMasked() == MotionEvent.ACTION_UP) {
                probeInputResponsiveness("WEB_CREATIVE_INPUT_UNRESPONSIVE");
            }
            // When the WebView ignored the event, the host still claims it once the bridge is
            // ready and no hit regions are set, so a full-surface creative keeps the gesture; in
            // the other cases it falls through.
            if (!handled) {
                final CreativeBridge latestBridge = this.creativeBridge;
                if (latestBridge == null || !latestBridge.isReady() || hitRegions != null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing after release, on null, or when the config equals the current one. Otherwise it
     * clears hit regions, bumps the generation, drops queued loads and tears the page down. A load
     * already running is not interrupted; it sees the stale revision at its next check and stops.
     */
    public void setPackageConfig(final String nextConfig) {
        if (released || nextConfig == null || nextConfig.equals(packageConfig)) return;
        hitRegions = null;
        this.packageConfig = nextConfig;
        // Bumping before teardown makes every callback tied to the old page stale by the time the
        // WebView is destroyed.
        final int revision = generation.incrementAndGet();
        loaderExecutor.getQueue().clear();
        tearDownWebView();
        if (!nextConfig.isEmpty()) {
            loaderExecutor.execute(() -> loadPackage(revision, nextConfig));
        }
    }

    /**
     * Runs on the loader thread. It validates the manifest's contract and ids, reads and unpacks
     * the archive, and builds the context object the page will see, then posts mounting to the
     * main thread. A new nonce and session id are made for each load and travel in both the
     * context and any error event, so messages from different loads cannot be confused.
     */
    public void loadPackage(final int revision, final String nextConfig) {
        if (!isCurrentGeneration(revision)) return;
        final String nonce = "n-" + UUID.randomUUID();
        final String sessionId = "s-" + UUID.randomUUID();
        // Stays empty until the package is parsed, so early failures are reported with an empty
        // creative key.
        String creativeKey = "";
        try {
            final JSONObject manifest = new JSONObject(nextConfig);
            // Missing ids default to -1, so a manifest without them fails unless this host's own
            // id is -1.
            if (!"web-creative-host/v1".equals(manifest.optString("contract"))
                    || manifest.optInt("instance_id", -1) != instanceId
                    || manifest.optInt("surface_id", -1) != surfaceId) {
                // The message is shaped like a known code, so the catch below forwards it
                // unchanged.
                throw new Exception("WEB_CREATIVE_SURFACE_IDENTITY_MISMATCH");
            }
            final JSONObject packageJson = manifest.getJSONObject("package");
            creativeKey = packageJson.getString("creative_key");
            final String entrypoint = packageJson.getString("entrypoint");
            // A missing maximum falls back to the default, and readArchive caps any larger value.
            final byte[] bytes = readArchive(
                    packageJson.optInt("maximum_archive_bytes", 33554432),
                    packageJson.getString("archive_uri")
            );
            // Reading the archive can take time, so the revision is checked again before the
            // bundle is built and mounting is posted.
            if (!isCurrentGeneration(revision)) return;
            final AssetBundle bundle = AssetBundle.create(entrypoint, bytes);
            // Round-tripping through a string gives a separate object, so the edits below do not
            // change the manifest's own context.
            final JSONObject context = new JSONObject(manifest.getJSONObject("context").toString());
            context.put("popup_scene_transport", 1);
            // shake_allowed is replaced by shake_enabled, which is true only for a JSON boolean
            // true; the string "true" yields false.
            context.put("shake_enabled", Boolean.TRUE.equals(context.remove("shake_allowed")));
            context.put("bridge_version", BRIDGE_VERSION);
            context.put("nonce", nonce);
            context.put("session_id", sessionId);
            context.put("creative_key", creativeKey);
            context.put("package_hash", packageJson.getString("package_hash"));
            final JSONArray allowedActionsArray = manifest.optJSONArray("allowed_actions");
            context.put("allowed_actions", allowedActionsArray);
            final JSONArray allowedEventsArray = manifest.optJSONArray("allowed_events");
            // Event names are deduplicated and empty names dropped; because a HashSet is used, the
            // array written into the context need not keep the manifest's order.
            final Set<String> allowedEvents = new HashSet<>();
            if (allowedEventsArray != null) {
                for (int index = 0; index < allowedEventsArray.length(); index++) {
                    final String eventName = allowedEventsArray.optString(index);
                    if (!eventName.isEmpty()) allowedEvents.add(eventName);
                }
            }
            context.put("allowed_events", new JSONArray(allowedEvents));
            context.put("telemetry_schema", manifest.optJSONObject("telemetry_schema"));
            context.put("network_policy", manifest.optJSONObject("network_policy"));
            // WebView work must happen on the main thread; the revision goes along so a config
            // change made in the meantime cancels the mount.
            mainHandler.post(() -> mountWhenReady(revision, bundle, context, allowedEvents, manifest, nonce, sessionId));
        } catch (Throwable throwable) {
            if (!isCurrentGeneration(revision)) return;
            final String message = throwable.getMessage();
            // The whole message must match: a prefix of DCWP or WEB_CREATIVE, then 1 to 80
            // uppercase letters, digits or underscores. WEB_CREATIVE_LOCAL_ARCHIVE_INVALID passes
            // through as is, while a JSONException message becomes
            // WEB_CREATIVE_HOST_PREPARE_FAILED.
            final String code = message != null && message.matches("(DCWP|WEB_CREATIVE)_[A-Z0-9_]{1,80}")
                    ? message : "WEB_CREATIVE_HOST_PREPARE_FAILED";
            sendBridgeEvent("creative.host_error", creativeKey, nonce, sessionId, code, throwable.getClass().getSimpleName(), 0);
        }
    }

    /**
     * Payloads over 1024 chars are dropped. quote turns the payload into a JavaScript string
     * literal that the page script JSON.parses, and the generation captured now makes a payload
     * sent before a config change die in dispatchShakeEvent.
     */
    public void postHostMessage(final String encodedPayload) {
        final WebView target = webView;
        if (target == null || released || encodedPayload == null || encodedPayload.length() > 1_024) return;
        final String literal = JSONObject.quote(encodedPayload);
        final int expectedGeneration = generation.get();
        target.post(() -> dispatchShakeEvent(expectedGeneration, target, literal));
    }

    /**
     * Cancelling the probe prevents an unresponsive report caused by the pause itself.
     */
    public void pauseCreative() {
        paused = true;
        cancelInputProbe();
        final WebView currentWebView = webView;
        if (currentWebView != null) currentWebView.onPause();
    }

    public void resumeCreative() {
        paused = false;
        final WebView currentWebView = webView;
        if (currentWebView != null) currentWebView.onResume();
    }

    /**
     * Checks the scene's size, validates and stores its hit regions, then dispatches the scene to
     * the page as a DOM event. The cheap char-length test runs first. The UTF-8 test then catches
     * strings short in chars but long in bytes: 100,000 three-byte chars make 300,000 bytes, over
     * the limit.
     */
    public void setPopupScene(final String encodedScene) {
        final WebView target = webView;
        final CreativeEventReporter currentReporter = reporter;
        if (target == null || encodedScene == null || encodedScene.isEmpty() || currentReporter == null) return;
        if (encodedScene.length() > 262_144
                || encodedScene.getBytes(StandardCharsets.UTF_8).length > 262_144) {
            currentReporter.report("WEB_CREATIVE_SCENE_TOO_LARGE", false, "scene", 0);
            return;
        }
        final int expectedGeneration = generation.get();
        try {
            final JSONObject scene = new JSONObject(encodedScene);
            // hit_regions is required; a scene without it is reported as invalid and is not
            // dispatched.
            final JSONArray nextHitRegions = scene.getJSONArray("hit_regions");
            for (int index = 0; index < nextHitRegions.length(); index++) {
                final JSONArray rectangle = nextHitRegions.getJSONArray(index);
                if (rectangle.length() != 4) throw new JSONException("Expected rectangle");
                for (int coordinate = 0; coordinate < 4; coordinate++) {
                    final Object value = rectangle.get(coordinate);
                    if (!(value instanceof Number)
                            || Double.isInfinite(((Number) value).doubleValue())
                            || Double.isNaN(((Number) value).doubleValue())) {
                        throw new JSONException("Expected finite coordinate");
                    }
                }
            }
            // Regions are replaced only after every rectangle has four finite numbers, so a bad
            // scene leaves the previous regions in place.
            hitRegions = nextHitRegions;
        } catch (JSONException e) {
            currentReporter.report("WEB_CREATIVE_SCENE_INVALID", false, "scene", 0);
            return;
        }
        final String payload = JSONObject.quote(encodedScene);
        target.post(() -> {
            if (!isCurrentGeneration(expectedGeneration) || webView != target) return;
            try {
                // dispatchEvent returns a boolean, so the result string is "true" or "false" when
                // the script ran; any other result, such as "null" after a script error, is
                // reported as a dispatch failure.
                target.evaluateJavascript("window.dispatchEvent(new CustomEvent('dirichlet:popupscene',{detail:JSON.parse(" + payload + ")}))", result -> {
                    if (isCurrentGeneration(expectedGeneration)
                            && target == webView
                            && !"true".equals(result)
                            && !"false".equals(result)) {
                        currentReporter.report("WEB_CREATIVE_SCENE_DISPATCH_FAILED", false, "js_evaluation", 0);
                    }
                });
            } catch (RuntimeException throwable) {
                currentReporter.report("WEB_CREATIVE_SCENE_DISPATCH_FAILED", false, throwable.getClass().getSimpleName(), 0);
            }
        });
    }

    /**
     * The flag is kept for later mounts, which copy it into media_muted. On the current page, the
     * script sets the global read by the bridge for videos bound later and mutes every video
     * present now.
     */
    public void setWebMediaMuted(final boolean muted) {
        webMediaMuted = muted;
        final WebView target = webView;
        if (target == null) return;
        final String value = muted ? "true" : "false";
        target.post(() -> {
            if (target != webView) return;
            target.evaluateJavascript("(function(m){window.__dirichletWebMediaMuted=m;[].slice.call(document.querySelectorAll('video')).forEach(function(v){v.muted=m});return m})(" + value + ")", null);
        });
    }

    /**
     * Shake payloads with a boolean active field become dirichlet:shakestate events and are always
     * dispatched. Other payloads become dirichlet:shake events and are dispatched only when the
     * host looks active and the document is not hidden. When the host is shown and not paused but
     * lacks window focus, a stage view tagged on the root view may stand in: it counts if it is
     * attached and focused. Nothing is dispatched if the page bridge is missing or its session id
     * differs from the payload's.
     */
    public void dispatchShakeEvent(
            final int expectedGeneration,
            final WebView target,
            final String encodedPayload
    ) {
        if (!isCurrentGeneration(expectedGeneration) || webView != target) return;
        boolean activeHint = !paused && isShown() && hasWindowFocus();
        if (!activeHint && !paused && isShown()) {
            final Object candidate = getRootView().getTag(R.id.tapad_dirichlet_reward_pause_probe_tag);
            if (candidate instanceof View) {
                final View stage = (View) candidate;
                activeHint = stage.isAttachedToWindow() && stage.hasWindowFocus();
            }
        }
        // activeHint is written into the script as a literal true or false.
        final String visibilityGuard = "if(typeof d.active!=='boolean'&&(!" + activeHint + "||document.hidden))return;";
        target.evaluateJavascript(
                "(function(d){var b=window.DirichletCreative;if(!b||b.context.session_id!==d.session_id)return;" + visibilityGuard + "window.dispatchEvent(new CustomEvent(typeof d.active==='boolean'?'dirichlet:shakestate':'dirichlet:shake',{detail:d}));})(JSON.parse(" + encodedPayload + "))",
                null
        );
    }

    /**
     * Fields are cleared before the bridge is detached and the WebView destroyed, so pending
     * callbacks comparing their target with webView bail out. The view is removed from the layout
     * before it is stopped and destroyed.
     */
    public void tearDownWebView() {
        cancelInputProbe();
        reporter = null;
        final WebView currentWebView = webView;
        webView = null;
        final CreativeBridge currentBridge = creativeBridge;
        creativeBridge = null;
        if (currentBridge != null) currentBridge.detach();
        if (currentWebView != null) {
            removeView(currentWebView);
            currentWebView.stopLoading();
            currentWebView.removeAllViews();
            currentWebView.destroy();
        }
    }

    public byte[] readArchive(int maximum, String archiveUri) throws Exception {
        final Uri uri = Uri.parse(archiveUri);
        final int limit = maximum > 0 ? Math.min(maximum, 33554432) : 33554432;
        if ("bundle".equals(uri.getScheme()) && uri.getHost() != null && archiveUri.matches("bundle://[a-zA-Z0-9_-]{1,64}")) {
            return readLimited(getContext().getAssets().open("dirichlet/" + uri.getHost() + ".dcwp"), limit);
        }
        if (!"file".equalsIgnoreCase(uri.getScheme())
                || (uri.getAuthority() != null && !uri.getAuthority().isEmpty())
                || uri.getPath() == null) {
            throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_URI_REQUIRED");
        }
        final File archive = new File(uri.getPath());
        // The size is checked from file metadata first, and readLimited checks again while reading
        // in case the file grows.
        if (!archive.isFile() || archive.length() <= 0L || archive.length() > limit) {
            throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_INVALID");
        }
        return readLimited(new FileInputStream(archive), limit);
    }

    /**
     * Runs on the main thread. If mount throws, compareAndSet bumps the generation only when this
     * revision is still current, which stales callbacks made by the partial mount. When a newer
     * config has already bumped it, nothing is torn down or reported, so the newer page is left
     * alone.
     */
    public void mountWhenReady(
            final int revision,
            final AssetBundle bundle,
            final JSONObject context,
            final Set<String> allowedEvents,
            final JSONObject manifest,
            final String nonce,
            final String sessionId
    ) {
        if (!isCurrentGeneration(revision)) return;
        try {
            mount(bundle, context, manifest, revision);
        } catch (RuntimeException throwable) {
            if (!generation.compareAndSet(revision, revision + 1)) return;
            // If teardown itself fails, the child views are still dropped,
            // and the error is always reported.
            try {
                tearDownWebView();
            } catch (RuntimeException cleanupFailure) {
                removeAllViews();
            } finally {
                sendBridgeEvent("creative.host_error", context.optString("creative_key"), nonce, sessionId,
                        mountErrorCode(throwable), throwable.getClass().getSimpleName(), 0);
            }
        }
    }

    /**
     * Looks through at most 8 levels of the cause chain for a message that mentions both "data
     * directory" and "process".
     */
    public static String mountErrorCode(final RuntimeException error) {
        // A WebView data-directory conflict anywhere in the cause chain gets
        // its own code.
        Throwable cursor = error;
        for (int depth = 0; cursor != null && depth < 8; depth++, cursor = cursor.getCause()) {
            final String message = cursor.getMessage();
            if (message != null
                    && message.contains("data directory")
                    && message.contains("process")) {
                return "WEB_CREATIVE_DATA_DIRECTORY_IN_USE";
            }
        }
        return "WEB_CREATIVE_MOUNT_FAILED";
    }

    /**
     * Steps run in order: tear down, create the WebView hidden, add it, then create the bridge and
     * the reporter. Next come the render monitor for overlays, bridge attachment, settings and the
     * client, and finally the built HTML is loaded. A throw anywhere here reaches mountWhenReady,
     * which tears down whatever was made.
     */
    public void mount(final AssetBundle bundle, final JSONObject context, final JSONObject manifest, final int revision) {
        tearDownWebView();
        try {
            // Read at mount time so the page starts with the current mute state.
            context.put("media_muted", webMediaMuted);
        } catch (Throwable ignored) {
        }
        final Context activityContext = getContext();
        final WebView target = new WebView(activityContext);
        webView = target;
        // Only the exact placement "overlay" makes both the host and the WebView transparent; any
        // other value keeps the black background.
        final boolean overlay = "overlay".equals(manifest.optString("placement"));
        setBackgroundColor(overlay ? Color.TRANSPARENT : Color.BLACK);
        if (overlay) target.setBackgroundColor(Color.TRANSPARENT);
        // Hidden while the bridge, client and settings below are installed.
        target.setVisibility(INVISIBLE);
        addView(target, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final JSONArray allowedActionsArray = manifest.optJSONArray("allowed_actions");
        // Deduplicated for the bridge on the Java side; the page script also checks actions
        // against ctx.allowed_actions before posting.
        final Set<String> allowedActions = new HashSet<>();
        if (allowedActionsArray != null) {
            for (int index = 0; index < allowedActionsArray.length(); index++) {
                final String action = allowedActionsArray.optString(index);
                if (!action.isEmpty()) allowedActions.add(action);
            }
        }
        final CreativeBridge bridge = new CreativeBridge(
                runtime,
                instanceId,
                surfaceId,
                context,
                allowedActions,
                new BridgeListener(this, revision, target)
        );
        creativeBridge = bridge;
        final CreativeEventReporter eventReporter = new CreativeEventReporter(
                this,
                target,
                revision,
                overlay,
                context
        );
        reporter = eventReporter;
        // setWebViewRenderProcessClient needs API 29 (Q); on a WebView that does not support it,
        // the overlay simply goes without the monitor.
        if (overlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                target.setWebViewRenderProcessClient(new RenderProcessMonitor(this, revision));
            } catch (UnsupportedOperationException ignored) {
            }
        }

        final JSONObject networkPolicy = manifest.optJSONObject("network_policy");
        // A missing network_policy acts as empty, so no media or image URLs are allowed.
        final JSONObject policy = networkPolicy == null ? new JSONObject() : networkPolicy;

        bridge.attach(target);

        target.getSettings().setJavaScriptEnabled(true);
        target.getSettings().setDomStorageEnabled(true);
        target.getSettings().setAllowFileAccess(false);
        target.getSettings().setAllowContentAccess(false);
        target.getSettings().setAllowFileAccessFromFileURLs(false);
        target.getSettings().setAllowUniversalAccessFromFileURLs(false);
        target.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        target.getSettings().setSupportMultipleWindows(false);
        target.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Removes any interface registered under the name "Android" before the page loads.
        target.removeJavascriptInterface("Android");

        // The .invalid top-level domain is reserved and never resolves, and the random token makes
        // the origin unique for each mount.
        final String runtimeToken = UUID.randomUUID().toString().replace("-", "");
        final String baseUrl = "https://" + runtimeToken + ".dirichlet-creative.invalid/";
        final JSONArray declaredMediaUrls = policy.optJSONArray("media_urls");
        Set<String> allowedMedia = new HashSet<>();
        // Only https URLs are kept and others are dropped without notice; a set is made
        // unmodifiable only when its array was present.
        if (declaredMediaUrls != null) {
            for (int index = 0; index < declaredMediaUrls.length(); index++) {
                final String url = declaredMediaUrls.optString(index, "");
                if (url.startsWith("https://")) allowedMedia.add(url);
            }
            allowedMedia = Collections.unmodifiableSet(allowedMedia);
        }
        final JSONArray declaredImageUrls = policy.optJSONArray("image_urls");
        Set<String> allowedImages = new HashSet<>();
        if (declaredImageUrls != null) {
            for (int index = 0; index < declaredImageUrls.length(); index++) {
                final String url = declaredImageUrls.optString(index, "");
                if (url.startsWith("https://")) allowedImages.add(url);
            }
            allowedImages = Collections.unmodifiableSet(allowedImages);
        }
        target.setWebViewClient(new CreativeWebViewClient(bundle, bridge, baseUrl, allowedMedia, allowedImages, eventReporter));

        // A missing entry point yields empty HTML, so the page holds only the injected policy and
        // script.
        final byte[] htmlBytes = bundle.entries.get(bundle.entrypoint);
        String html = new String(htmlBytes != null ? htmlBytes : new byte[0], StandardCharsets.UTF_8);
        final String mediaSources = AssetBundle.sourceList(allowedMedia);
        final String imageSources = AssetBundle.sourceList(allowedImages);
        // connect-src stays 'none' unless some allowed media URL looks like HLS. After
        // lowercasing, a URL ending in /master.M3U8 matches, and then 'self' plus the media
        // sources may connect.
        String connectSources = "connect-src 'none'";
        for (final String url : allowedMedia) {
            final String normalized = url.toLowerCase(Locale.US);
            if (normalized.contains(".m3u8") || normalized.contains("format=m3u8")) {
                connectSources = "connect-src 'self'" + mediaSources;
                break;
            }
        }
        // A fixed policy template; the three replace calls splice the computed connect, media and
        // image source lists into their directives.
        final String policyHtml = ("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'self' data: blob:; connect-src 'none'; img-src 'self' data: blob:; media-src 'self' data: blob:; font-src 'self' data:; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'\">")
                .replace("connect-src 'none'", connectSources)
                .replace("media-src 'self' data: blob:", "media-src 'self' data: blob:" + mediaSources)
                .replace("img-src 'self' data: blob:", "img-src 'self' data: blob:" + imageSources);
        // The script installs window.DirichletCreative with ready, skip, track, requestAction,
        // media and onHostResult, and hooks video elements for media events and mute state. Pages
        // that are not overlays call ready automatically once the DOM loads; overlay pages must
        // call ready or skip themselves and get page-error reporting. The context JSON has "<" and
        // the U+2028/U+2029 line separators escaped, and any "</script" is escaped so the literal
        // cannot end the tag.
        final String bridgeScript = bridge == null ? "" : ("<script>"
                + ("(function(ctx){'use strict';var TYPE='" + BRIDGE_VERSION + "';if(window.DirichletCreative&&window.DirichletCreative.version===TYPE)return;var host=window.DirichletCreativeHost,listeners=[],ready=false,actions=Array.isArray(ctx.allowed_actions)?ctx.allowed_actions:[];function id(){return 'evt-'+Date.now()+'-'+Math.random().toString(16).slice(2)};function payload(v){if(v===undefined)return undefined;try{if(JSON.stringify(v).length>4096)return {bridge_error:'payload_too_large'};return v}catch(e){return {bridge_error:'payload_not_serializable'}}}function post(type,extra,isFailure){if(failed&&!isFailure)return;var m=Object.assign({type:type,bridge_version:TYPE,nonce:ctx.nonce,session_id:ctx.session_id,creative_key:ctx.creative_key,package_hash:ctx.package_hash||undefined,event_id:id()},extra||{});host.postMessage(JSON.stringify(m));return m.event_id;}var api={version:TYPE,context:Object.freeze(ctx),ready:function(detail){if(!ready){ready=true;post('creative.ready',{package_hash:ctx.package_hash||null,payload:detail})}return Promise.resolve(ctx)},skip:function(reason){if(ctx.placement!=='overlay'||ready)return;ready=true;return post('creative.skip',{payload:{reason:String(reason||'page_declined').slice(0,64)}})},track:function(e,p,n){if(typeof e!=='string'||!e.length||e.length>64)throw Error('invalid creative event');return post('creative.event',{event:e,payload:payload(p),node_id:n||undefined})},requestAction:function(a,p,n){if(actions.indexOf(a)<0)throw Error('creative action is not allowed: '+a);return post('creative.action_request',{action:a,payload:payload(p),node_id:n||undefined})},media:function(e,d){d=d||{};return post('creative.media',{event:e,node_id:d.node_id||d.nodeId||undefined,current_time:Number(d.current_time||d.currentTime||0),duration:Number(d.duration||0),quartile:d.quartile==null?undefined:String(d.quartile)})},onHostResult:function(cb){if(typeof cb==='function')listeners.push(cb);return function(){var i=listeners.indexOf(cb);if(i>=0)listeners.splice(i,1)}}};window.DirichletCreative=api;window.addEventListener('message',function(e){var m=e.data;if(e.source!==window||!m||m.type!=='creative.host_result'||m.nonce!==ctx.nonce)return;listeners.slice().forEach(function(cb){try{cb(m)}catch(_){}})});function bind(v,i){if(typeof window.__dirichletWebMediaMuted!=='boolean')window.__dirichletWebMediaMuted=!!ctx.media_muted;v.muted=window.__dirichletWebMediaMuted;if(v.dataset.creativeBridgeBound)return;v.dataset.creativeBridgeBound='1';var real=ctx.ad&&ctx.ad.video&&ctx.ad.video.source==='ad.video'?ctx.ad.video.url:'',id=v.dataset.creativeVideo||v.id||'video-'+i,seen={};function emit(e,q){api.media(e,{node_id:id,current_time:Number(v.currentTime||0),duration:Number(v.duration||0),quartile:q||null})}['loadedmetadata','play','playing','pause','ended','error'].forEach(function(e){v.addEventListener(e,function(){emit(e)})});v.addEventListener('timeupdate',function(){var d=Number(v.duration||0),p=d?Number(v.currentTime||0)/d:0;[[.25,'25'],[.5,'50'],[.75,'75']].forEach(function(x){if(p>=x[0]&&!seen[x[1]]){seen[x[1]]=1;emit('quartile',x[1])}})});if(real&&(i===0||v.dataset.creativeSource==='ad.video')){v.pause();v.removeAttribute('src');while(v.firstChild&&v.firstChild.tagName==='SOURCE')v.removeChild(v.firstChild);if(/\\.m3u8(?:$|[?#])/i.test(real)||/[?&]format=m3u8(?:&|$)/i.test(real))v.setAttribute('data-dirichlet-hls-src',real);else{var t=setTimeout(function(){v.dataset.dirichletMediaError='REAL_MEDIA_FIRST_FRAME_TIMEOUT';console.error('[DirichletCreative] '+v.dataset.dirichletMediaError);v.dispatchEvent(new Event('error'))},15000);function clear(){if(t){clearTimeout(t);t=0}}v.addEventListener('playing',clear,{once:true});v.addEventListener('error',clear,{once:true});v.addEventListener('loadedmetadata',function(){var p=v.play();if(p&&p.catch)p.catch(function(e){v.dataset.dirichletMediaError='REAL_MEDIA_PLAY_REJECTED:'+(e&&e.name||'unknown');console.error('[DirichletCreative] '+v.dataset.dirichletMediaError);v.dispatchEvent(new Event('error'))})},{once:true});v.src=real;}}}function media(){Array.prototype.forEach.call(document.querySelectorAll('video'),bind);if(window.MutationObserver){new MutationObserver(function(){Array.prototype.forEach.call(document.querySelectorAll('video'),bind)}).observe(document.documentElement||document,{childList:true,subtree:true})}}if(ctx.placement==='overlay'){ var failed=false,click=null,warned=false; function label(s){return typeof s==='string'&&/^[a-zA-Z][a-zA-Z0-9_.-]{0,63}$/.test(s)?s:''} function fault(kind,e,code){ if(failed)return;failed=true; var err=e&&(e.error||e.reason),name=err&&err.name; post('creative.event',{event:'dcwp.page_error',payload:{kind:kind, error_class:['SyntaxError','TypeError','ReferenceError','RangeError','Error'].indexOf(name)>=0?name:'unknown', detail_code:label(code),element:label(e&&e.target&&e.target.tagName),line:e&&e.lineno||0,column:e&&e.colno||0}},true); } api.fail=function(code){fault('explicit_failure',null,code)}; window.addEventListener('click',function(e){click=e;setTimeout(function(){if(click===e)click=null},0)},true); window.addEventListener('error',function(e){ if(e.target!==window){var t=e.target;if(!t||!/^(IMG|LINK|SCRIPT)$/.test(t.tagName))return;var asset=label(t.getAttribute('data-dcwp-resource'));if(t.tagName==='IMG'&&t.hasAttribute('data-dcwp-optional')){if(!warned){warned=true;post('creative.event',{event:'dcwp.resource_warning',payload:{element:'IMG',detail_code:asset}})}return}fault('resource_error',e,asset);return} if(!ready&&e.error&&e.error.name==='SyntaxError')fault('startup_syntax',e); else if(click&&click.eventPhase!==0)fault('interaction_exception',e); else fault('js_exception',e); },true); window.addEventListener('unhandledrejection',function(e){fault('unhandled_rejection',e)}); } function boot(){if(ctx.placement!=='overlay'){api.ready();media()}}if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',boot);else setTimeout(boot,0);})(")
                + bridge.context.toString().replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
                + ");").replace("</script", "<\\/script")
                + "</script>";
        // headEnd is actually the start of the first literal "<head>" (6 chars), matched
        // case-insensitively; a tag with attributes such as <head lang="en"> is not found, and the
        // markup is prepended instead.
        final int headEnd = html.toLowerCase(Locale.US).indexOf("<head>");
        if (headEnd >= 0) {
            html = html.substring(0, headEnd + 6) + policyHtml + bridgeScript + html.substring(headEnd + 6);
        } else {
            html = policyHtml + bridgeScript + html;
        }
        // The entry point is URL-encoded with slashes kept, so game/index.html loads as the random
        // origin followed by /game/index.html.
        target.loadDataWithBaseURL(
                baseUrl + Uri.encode(bundle.entrypoint, "/"),
                html,
                "text/html",
                "UTF-8",
                null
        );
    }

    /**
     * Runs only when not paused, with no probe pending, a ready bridge, and a shown, focused
     * WebView. It schedules a three-second timeout on the main handler and then asks the page to
     * evaluate "1". A "1" answering before then cancels the timeout; otherwise the timeout reports
     * failureCode if the same page is still shown and focused.
     */
    public void probeInputResponsiveness(final String failureCode) {
        final WebView target = webView;
        final CreativeBridge currentBridge = creativeBridge;
        if (paused
                || pendingInputProbe != null
                || currentBridge == null
                || !currentBridge.isReady()
                || target == null
                || !target.isShown()
                || !target.hasWindowFocus()) return;
        final int expectedGeneration = generation.get();
        final Runnable timeout = () -> {
            pendingInputProbe = null;
            if (!isCurrentGeneration(expectedGeneration)
                    || target != webView
                    || !target.isShown()
                    || !target.hasWindowFocus()) return;
            final CreativeEventReporter currentReporter = reporter;
            if (currentReporter != null) {
                currentReporter.report(failureCode, false, "js_response", 0);
            }
        };
        pendingInputProbe = timeout;
        mainHandler.postDelayed(timeout, 3_000L);
        target.post(() -> {
            // Skips evaluation if the timeout already fired, the probe was cancelled, or the page
            // changed.
            if (pendingInputProbe != timeout || !isCurrentGeneration(expectedGeneration) || target != webView) return;
            try {
                target.evaluateJavascript("1", result -> {
                    if ("1".equals(result) && pendingInputProbe == timeout) cancelInputProbe();
                });
            } catch (RuntimeException throwable) {
                cancelInputProbe();
                final CreativeEventReporter currentReporter = reporter;
                if (currentReporter != null) {
                    currentReporter.report("WEB_CREATIVE_INPUT_PROBE_FAILED", false, throwable.getClass().getSimpleName(), 0);
                }
            }
        });
    }

    /**
     * Clears the field even when no probe is pending, so the next probe can start.
     */
    public void cancelInputProbe() {
        if (pendingInputProbe != null) mainHandler.removeCallbacks(pendingInputProbe);
        pendingInputProbe = null;
    }

    public boolean isCurrentGeneration(final int expectedGeneration) {
        return !released && generation.get() == expectedGeneration;
    }

    /**
     * Builds a message with the same envelope fields the page script uses and hands it to the
     * runtime; with an empty stage no payload is added, and any failure is swallowed.
     */
    public void sendBridgeEvent(
            final String type,
            final String creativeKey,
            final String nonce,
            final String sessionId,
            final String reason,
            final String stage,
            final int httpStatus
    ) {
        try {
            final JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("bridge_version", BRIDGE_VERSION);
            event.put("nonce", nonce);
            event.put("session_id", sessionId);
            event.put("creative_key", creativeKey);
            event.put("reason", reason);
            if (!stage.isEmpty()) {
                event.put("payload", new JSONObject().put("source", stage).put("code", httpStatus));
            }
            runtime.dispatchWebMessage(instanceId, surfaceId, event.toString());
        } catch (Throwable ignored) {
            // Reporting is best effort.
        }
    }

    /**
     * Both streams are closed by try-with-resources, including on failure. The running total is
     * checked before each write. With limit 20,000, a first read of 16,384 bytes passes, and a
     * second read of 8,000 brings the total to 24,384, which throws before writing.
     */
    public static byte[] readLimited(final InputStream input, final int limit) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[16 * 1024];
            int total = 0;
            for (int count; (count = source.read(buffer)) >= 0; ) {
                total += count;
                if (total > limit) throw new Exception("WEB_CREATIVE_ARCHIVE_TOO_LARGE");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

}
