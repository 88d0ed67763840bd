/*
 * Loads a Lottie animation from a URL, an asset path or a file path, and decodes it off the main
 * thread. Three fixed remote resources go through the shared UrlCache on the main thread. Every
 * other source is read or downloaded on a background thread. Each JSON has its keyframes patched
 * and is decoded with LottieCompositionFactory, and the composition is applied back on the main
 * thread. Each setUrl bumps requestId, and each async step checks isCurrentRequest, so results for
 * an older URL or a released view are dropped. Autoplay, progress and looping all feed into
 * updatePlayback, which resumes the animation or stops it at its end.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.FileStore;
import com.tapsdk.tapad.internal.runtime.plugin.ClickListenerWrapper;
import com.tapsdk.tapad.internal.utils.TaskExecutor;
import com.tapsdk.tapad.lottie.LottieAnimationView;
import com.tapsdk.tapad.lottie.LottieComposition;
import com.tapsdk.tapad.lottie.LottieCompositionFactory;
import com.tapsdk.tapad.lottie.LottieResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL-driven Lottie view.
 */
public final class LottieUrlView extends LottieAnimationView {

    /**
     * Shared by all instances, so one fetch of a cached resource can serve several views.
     */
    public static final UrlCache CACHE = new UrlCache();
    /**
     * Built with no HTTP cache and no automatic connection retry; downloadJson does its own
     * retrying.
     */
    public static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .cache(null)
            .retryOnConnectionFailure(false)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build();

    /**
     * currentUrl and requestId together identify the one load whose result may still be applied.
     */
    public volatile String currentUrl;
    public volatile boolean playing;
    public volatile boolean autoplay = true;
    /**
     * Set when setProgress is called before a composition exists, so applyComposition keeps that
     * progress instead of seeking to the first frame.
     */
    public boolean needsInitialFrame;
    public volatile long requestId;
    public volatile boolean released;

    public LottieUrlView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * An empty URL clears the animation and bumps requestId so any pending load is discarded; a
     * non-empty URL cancels the current animation and starts an async load under a fresh request
     * id.
     */
    public void setUrl(String url) {
        if (released) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            requestId++;
            currentUrl = null;
            playing = false;
            needsInitialFrame = false;
            cancelAnimation();
            clearAnimation();
            invalidate();
            return;
        }
        // Repeating the URL that is loading or loaded does nothing; after a failure
        // clearFailedRequest nulls currentUrl so the same URL loads again.
        if (url.equals(this.currentUrl)) {
            return;
        }
        final long rid = ++requestId;
        this.currentUrl = url;
        playing = false;
        needsInitialFrame = false;
        cancelAnimation();
        clearAnimation();
        loadUrl(url, rid);
    }

    /**
     * Turning autoplay off pauses at once, and turning it on only resumes once a composition is
     * loaded; otherwise applyComposition starts playback later.
     */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
        if (!autoplay) {
            playing = false;
            pauseAnimation();
        } else if (getComposition() != null) {
            playing = true;
            updatePlayback();
        }
    }

    /**
     * A repeat count of 0 plays once, which is the only case updatePlayback treats as able to
     * reach an end; -1 is passed for looping.
     */
    public void setLooping(boolean looping) {
        if (looping) {
            setRepeatCount(-1);
        } else {
            setRepeatCount(0);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(ClickListenerWrapper.wrapClickListener(l, this));
    }

    @Override
    public void setProgress(float progress) {
        // shouldPlay is captured before the parent call so the playback state from before the seek
        // decides whether playback resumes.
        final boolean shouldPlay = autoplay || playing;
        needsInitialFrame = getComposition() == null;
        super.setProgress(progress);
        if (shouldPlay && getComposition() != null) {
            playing = true;
            updatePlayback();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePlayback();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A failure while rendering a frame stops the animation instead of propagating out of the
        // draw pass.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            cancelAnimation();
        }
    }

    /**
     * Resumes playback only when playing is set, a composition exists, the view is attached and
     * the drawable's animator is not already running.
     */
    public final void updatePlayback() {
        LottieComposition composition = getComposition();
        if (playing && composition != null) {
            float duration = composition.endFrame - composition.startFrame;
            // For a non-repeating animation, compares progress with the end bound as a fraction of
            // the composition length: with startFrame 0, endFrame 60 and maxFrame 60, a progress
            // of 1.0 reaches 60/60 = 1 and stops playback; with negative speed the min frame bound
            // is checked instead.
            boolean reachedEnd = duration > 0f && getRepeatCount() == 0 && (getSpeed() < 0f
                    ? getProgress() <= ((getMinFrame() - composition.startFrame) / duration)
                    : getProgress() >= ((getMaxFrame() - composition.startFrame) / duration));
            if (reachedEnd) {
                playing = false;
                cancelAnimation();
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                return;
            }
            // A detached view keeps playing = true, so onAttachedToWindow calls this again and
            // resumes.
            if (!isAttachedToWindow()) {
                return;
            }
            if (lottieDrawable.animator.running) {
                return;
            }
            lottieDrawable.resumeAnimation();
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Sources other than the three cached resources are read on a background thread by loadSource;
     * the resource path checks, on the main thread, that the request is still current before and
     * after the cache fetch.
     */
    public final void loadUrl(String url, long rid) {
        // 56 is the length of the resource URL prefix
        if (!url.equals("https://static-assets.cdn.example/sdk_json/bg_motion.min.json")
                && !url.equals("https://static-assets.cdn.example/sdk_json/hand_motion1.json")
                && (!url.startsWith("https://static-assets.cdn.example/sdk/static/adn_ad_res_")
                || !UrlCache.RESOURCE_SUFFIX_PATTERN.matcher(url.substring(56)).matches())) {
            TaskExecutor.runInBackground(() -> loadSource(url, rid));
            return;
        }
        // The weak reference lets the view be collected while a fetch is in flight; the callbacks
        // then find null and return.
        final WeakReference<LottieUrlView> ref = new WeakReference<>(this);
        TaskExecutor.runOnMain(() -> {
            LottieUrlView v = ref.get();
            if (v == null || !v.isCurrentRequest(url, rid)) {
                return;
            }
            CACHE.fetch(url, () -> fetchProcessedJson(url), processed -> {
                LottieUrlView target = ref.get();
                if (target == null || !target.isCurrentRequest(url, rid)) {
                    return;
                }
                // If the processed JSON is missing, or the background task cannot be scheduled,
                // currentUrl is cleared so a later setUrl with the same URL retries.
                if (processed == null || !TaskExecutor.runInBackground(() -> target.loadComposition(processed, url, rid))) {
                    target.currentUrl = null;
                }
            });
        });
    }

    public final void loadSource(String urlOrPath, long rid) {
        String content = null;
        if (urlOrPath != null && !urlOrPath.isEmpty()) {
            try {
                FileStore.validatePath(urlOrPath);
                try {
                    // A read failure here leaves content null, which loadComposition treats as a
                    // failed request.
                    content = FileStore.readText(4_194_304, urlOrPath);
                } catch (IOException ignored) {
                }
            } catch (IOException e) {
                if (urlOrPath.startsWith("asset://")) {
                    String path = null;
                    if (!urlOrPath.isEmpty() && urlOrPath.startsWith("asset://")) {
                        String pathPart = urlOrPath.substring("asset://".length());
                        int s = 0;
                        while (s < pathPart.length()) {
                            if (pathPart.charAt(s) != '/') {
                                break;
                            }
                            s++;
                        }
                        if (s < pathPart.length()) {
                            path = pathPart.substring(s);
                        }
                    }
                    if (!TextUtils.isEmpty(path)) {
                        byte[] bytes = DirichletRuntime.getInstance().readAsset(path);
                        // An extensionless name such as anim/a is retried as anim/a.json.
                        if (bytes == null && path.indexOf('.') < 0) {
                            bytes = DirichletRuntime.getInstance().readAsset(path + ".json");
                        }
                        if (bytes != null) {
                            content = new String(bytes, StandardCharsets.UTF_8);
                        }
                    }
                } else {
                    content = downloadJson(urlOrPath);
                }
            }
        }
        // Content that is not a JSON object is passed on unpatched and is left for the Lottie
        // parser to reject.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject root = new JSONObject(content);
                fixKeyframes(root);
                content = root.toString();
            } catch (JSONException ignored) {
            }
        }
        // Called even with null content; loadComposition clears currentUrl on empty input.
        loadComposition(content, urlOrPath, rid);
    }

    /**
     * Parses synchronously on the calling thread, then hands either the composition or the failure
     * to the main thread; a stale request or empty JSON is cleared without parsing.
     */
    public final void loadComposition(String json, String url, long rid) {
        if (!isCurrentRequest(url, rid) || TextUtils.isEmpty(json)) {
            TaskExecutor.runOnMain(() -> clearFailedRequest(url, rid));
            return;
        }
        final long start = System.nanoTime();
        LottieResult<LottieComposition> result = LottieCompositionFactory.fromJsonStringSync(json);
        LottieComposition composition = result.value;
        if (composition == null) {
            // A cached resource that fails to parse is dropped from UrlCache so a later request
            // fetches it again.
            if (url.equals("https://static-assets.cdn.example/sdk_json/bg_motion.min.json")
                    || url.equals("https://static-assets.cdn.example/sdk_json/hand_motion1.json")
                    || (url.startsWith("https://static-assets.cdn.example/sdk/static/adn_ad_res_")
                    && UrlCache.RESOURCE_SUFFIX_PATTERN.matcher(url.substring(56)).matches())) {
                TaskExecutor.runOnMain(() -> CACHE.invalidate(url, json));
            }
            TaskExecutor.runOnMain(() -> clearFailedRequest(url, rid));
            return;
        }
        final long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        TaskExecutor.runOnMain(() -> applyComposition(url, rid, composition, ms));
    }

    /**
     * Rechecks on the main thread because setUrl may have started a newer request while parsing
     * ran.
     */
    public final void applyComposition(String url, long rid, LottieComposition composition, long ms) {
        if (!isCurrentRequest(url, rid)) {
            return;
        }
        final boolean wasWaiting = needsInitialFrame;
        needsInitialFrame = false;
        setComposition(composition);
        // Without a pending setProgress, seeks to the first frame in the play direction: the max
        // frame when speed is negative, else the min frame.
        if (!wasWaiting) {
            setFrame((int) (getSpeed() < 0f ? getMaxFrame() : getMinFrame()));
        }
        if (autoplay || playing) {
            playing = true;
            updatePlayback();
        }
    }

    /**
     * A request is current only while the view is not released, its id is the latest and its URL
     * is still the one shown.
     */
    public final boolean isCurrentRequest(String url, long rid) {
        return !released && rid == requestId && url.equals(currentUrl);
    }

    /** After a failed load, currentUrl is cleared so setUrl with the same URL retries. */
    public final void clearFailedRequest(String url, long rid) {
        if (isCurrentRequest(url, rid)) {
            currentUrl = null;
        }
    }

    public static String downloadJson(String urlStr) {
        if (!urlStr.startsWith("https://")) {
            return null;
        }
        Request request;
        try {
            request = new Request.Builder().url(urlStr).get().build();
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Makes up to three attempts, waiting 400 ms before the second and 800 ms before the
        // third; only an IOException leads to a retry.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(400L * attempt);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                ResponseBody body = response.body();
                // An error status, a missing body or a declared length over the cap returns at
                // once without retrying; an unknown length (-1) passes this check and is limited
                // by the read loop.
                if (!response.isSuccessful() || body == null || body.contentLength() > 4_194_304L) {
                    return null;
                }
                try (InputStream input = body.byteStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int totalBytes = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        totalBytes += read;
                        if (totalBytes > 4_194_304) {
                            return null;
                        }
                        output.write(buffer, 0, read);
                    }
                    return output.toString(StandardCharsets.UTF_8.name());
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns null when the download fails or the root has no "layers" array; a body that is not a
     * JSON object throws JSONException to the caller.
     */
    public static String fetchProcessedJson(String urlStr) throws JSONException {
        String json = downloadJson(urlStr);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONObject root = new JSONObject(json);
        if (root.optJSONArray("layers") == null) {
            return null;
        }
        fixKeyframes(root);
        return root.toString();
    }

    /** Fills missing "s"/"e" keyframe values from neighbouring keyframes, recursively. */
    public static void fixKeyframes(Object o) throws JSONException {
        // Only applies to keyframes that have one of "s" or "e" and lack the other. For
        // [{s:[0],e:[10]}, {e:[20]}, {s:[30]}], the second gets s = [10] from the nearest earlier
        // "e", and the third, with no later "s", gets e = [30] from its own "s".
        if (o instanceof JSONObject) {
            JSONObject obj = (JSONObject) o;
            Object k = obj.opt("k");
            if (k instanceof JSONArray) {
                JSONArray kArray = (JSONArray) k;
                if (kArray.length() > 0) {
                    JSONObject first = kArray.optJSONObject(0);
                    // Arrays whose first element is not an object are left untouched.
                    if (first != null) {
                        for (int i = 0; i < kArray.length(); i++) {
                            JSONObject kf = kArray.optJSONObject(i);
                            if (kf != null) {
                                boolean hasS = kf.has("s");
                                boolean hasE = kf.has("e");
                                if (hasS || hasE) {
                                    if (!hasS) {
                                        Object prevE = null;
                                        for (int j = i - 1; j >= 0; j--) {
                                            JSONObject prevKf = kArray.optJSONObject(j);
                                            if (prevKf != null) {
                                                if (prevKf.has("e")) {
                                                    prevE = prevKf.get("e");
                                                    break;
                                                }
                                                if (prevKf.has("s")) {
                                                    prevE = prevKf.get("s");
                                                    break;
                                                }
                                            }
                                        }
                                        if (prevE == null && hasE) {
                                            prevE = kf.get("e");
                                        }
                                        if (prevE != null) {
                                            // Copied through a string round trip so the patched
                                            // keyframe does not share a mutable object with its
                                            // neighbour.
                                            if (prevE instanceof JSONObject) {
                                                prevE = new JSONObject(prevE.toString());
                                            } else if (prevE instanceof JSONArray) {
                                                prevE = new JSONArray(prevE.toString());
                                            }
                                            kf.put("s", prevE);
                                        }
                                    }
                                    if (!hasE) {
                                        Object nextS = null;
                                        for (int j = i + 1; j < kArray.length(); j++) {
                                            JSONObject nextKf = kArray.optJSONObject(j);
                                            if (nextKf != null && nextKf.has("s")) {
                                                nextS = nextKf.get("s");
                                                break;
                                            }
                                        }
                                        if (nextS == null && kf.has("s")) {
                                            nextS = kf.get("s");
                                        }
                                        if (nextS != null) {
                                            if (nextS instanceof JSONObject) {
                                                nextS = new JSONObject(nextS.toString());
                                            } else if (nextS instanceof JSONArray) {
                                                nextS = new JSONArray(nextS.toString());
                                            }
                                            kf.put("e", nextS);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Recurses into every value, so nested "k" arrays in layers, shapes and transforms are
            // patched as well.
            JSONArray names = obj.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i);
                    if (key != null && !key.isEmpty()) {
                        fixKeyframes(obj.opt(key));
                    }
                }
            }
        } else if (o instanceof JSONArray) {
            // Array elements are visited one by one; strings and numbers end the recursion.
            JSONArray arr = (JSONArray) o;
            for (int i = 0; i < arr.length(); i++) {
                fixKeyframes(arr.get(i));
            }
        }
    }
}
