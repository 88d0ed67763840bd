package com.tapsdk.tapad.internal.runtime.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.testing.TestHttps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class LottieUrlViewTest {

    private static final String ANIMATION = "{\"w\":100,\"h\":50,\"ip\":0,\"op\":60,\"layers\":[]}";

    private Activity activity;
    private LottieUrlView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new LottieUrlView(activity);
        activity.setContentView(view);
    }

    private void assertPlaying(float lastFrame) throws InterruptedException {
        // Loads finish asynchronously, so the end frame tells which source's composition is
        // showing.
        TestHttps.waitFor(() -> view.getComposition() != null && view.getComposition().endFrame == lastFrame);
        assertTrue(view.playing);
        assertTrue(view.lottieDrawable.animator.running);
    }

    @Test
    public void loadsFromFileAssetAndHttps() throws Exception {
        File file = File.createTempFile("anim", ".json");
        Files.write(file.toPath(), ANIMATION.getBytes(StandardCharsets.UTF_8));
        view.setUrl(file.getAbsolutePath());
        assertPlaying(60f);

        // asset:// names are runtime assets; a name without an extension is tried with .json.
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.context = activity.getApplicationContext();
        view.setUrl("asset://lottie/sample");
        assertPlaying(90f);
        // The runtime records the asset it was asked for, which shows that ".json" was added to
        // the name.
        assertTrue(runtime.received.contains("asset lottie/sample.json"));

        MockWebServer server = TestHttps.start();
        server.enqueue(new MockResponse().setBody(ANIMATION.replace("60", "30")));
        view.setUrl(server.url("/anim.json").toString());
        assertPlaying(30f);
        server.shutdown();

        // An empty URL clears the current URL and stops playback.
        view.setUrl("");
        assertNull(view.currentUrl);
        assertFalse(view.playing);
        assertFalse(view.lottieDrawable.animator.running);
    }

    @Test
    public void failedLoadLetsTheSameUrlBeTriedAgain() throws Exception {
        // Outside the cache: a missing file, then one that fails to parse, then the animation.
        File file = new File(activity.getCacheDir(), "late.json");
        view.setUrl(file.getAbsolutePath());
        // A failed load resets currentUrl to null, so setting the same path again starts a new
        // load instead of being skipped.
        TestHttps.waitFor(() -> view.currentUrl == null);
        // This JSON has no frame fields and fails to parse, which gives the second failure.
        Files.write(file.toPath(), "{\"layers\":[]}".getBytes(StandardCharsets.UTF_8));
        view.setUrl(file.getAbsolutePath());
        TestHttps.waitFor(() -> view.currentUrl == null);
        Files.write(file.toPath(), ANIMATION.replace("60", "45").getBytes(StandardCharsets.UTF_8));
        view.setUrl(file.getAbsolutePath());
        assertPlaying(45f);

        String url = "https://static-assets.cdn.example/sdk/static/adn_ad_res_broken.json";
        // The JSON is put straight into the shared cache, so the view reads it from there.
        LottieUrlView.CACHE.entries.put(url, "{\"layers\":[]}");
        view.setUrl(url);
        TestHttps.waitFor(() -> view.currentUrl == null);
        // A cached body that fails to parse is removed from the cache, so the next request for the
        // URL loads it again.
        assertFalse(LottieUrlView.CACHE.entries.containsKey(url));

        LottieUrlView.CACHE.entries.put(url, ANIMATION);
        view.setUrl(url);
        assertPlaying(60f);
    }

    @Test
    public void fixKeyframesFillsMissingValuesFromNeighbours() throws Exception {
        JSONObject root = new JSONObject("{\"layers\":[{\"ks\":{\"k\":[{\"s\":[0]},{\"s\":[5]},{\"e\":[7]}]}}]}");
        // Keyframe 0 has no "e" and gets [5], the next keyframe's "s"; keyframe 1 gets "e" [5],
        // equal to its own "s"; keyframe 2 has only "e" and gets "s" [5].
        LottieUrlView.fixKeyframes(root);
        JSONArray k = root.getJSONArray("layers").getJSONObject(0).getJSONObject("ks").getJSONArray("k");
        assertEquals("[{\"s\":[0],\"e\":[5]},{\"s\":[5],\"e\":[5]},{\"e\":[7],\"s\":[5]}]", k.toString());
    }

    @Test
    public void urlCacheSharesOneLoadAndKeepsNoFailure() throws Exception {
        UrlCache cache = new UrlCache();
        AtomicInteger loads = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        List<String> results = new ArrayList<>();
        // The loader blocks on the latch, yet fetch returns, so loading runs off the calling
        // thread and the second fetch arrives while the first load is still running.
        cache.fetch("u", () -> {
            loads.incrementAndGet();
            release.await();
            return "json";
        }, results::add);
        // This loader never runs: the second caller waits for the load already running and also
        // receives "json".
        cache.fetch("u", () -> "other", results::add);
        release.countDown();
        TestHttps.waitFor(() -> results.size() == 2);
        assertEquals(List.of("json", "json"), results);
        assertEquals(1, loads.get());
        // With the entry stored, this fetch delivers "json" before it returns.
        cache.fetch("u", () -> "other", results::add);
        assertEquals("json", results.get(2));

        // invalidate removes the entry only when the given value matches the stored one, so
        // "stale" leaves it in place.
        cache.invalidate("u", "stale");
        assertTrue(cache.entries.containsKey("u"));
        cache.invalidate("u", "json");
        // A loader that throws delivers null and leaves no cache entry, so a later fetch will try
        // again.
        cache.fetch("u", () -> {
            throw new IllegalStateException("下载失败");
        }, results::add);
        TestHttps.waitFor(() -> results.size() == 4);
        assertNull(results.get(3));
        assertFalse(cache.entries.containsKey("u"));
    }
}
