/*
 * Drives AssetLoader through its byte-encoded message interface and checks the byte-encoded
 * results it hands to the queue given as its callback. Each test builds requests with message,
 * lets run wait for the result with the matching id and decode it, then asserts on status, size,
 * duration and MIME type. Network responses come from a local MockWebServer and files from a fresh
 * temp folder. The tests cover downloads, local probes, one-byte checks, cancel and image-cache
 * eviction.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.webkit.WebView;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.image.ImageCache;
import com.tapsdk.tapad.internal.runtime.image.ImageSource;
import com.tapsdk.tapad.testing.TestHttps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * Native graphics mode makes Bitmap compress and decode work on real pixels, so the PNGs built by
 * png keep their true width and height. The shadow declared below replaces the stock WebView
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AssetLoaderTest.RenderingWebView.class)
public class AssetLoaderTest {

    /** A WebView whose pages finish rendering, as a real one's would. */
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Fires the page-load client callbacks before the load is recorded, so code waiting
            // for a rendered page goes on.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /**
     * Collects every encoded result the loader emits. run polls it, and the cancel test checks
     * that it stays empty.
     */
    private final BlockingQueue<byte[]> results = new LinkedBlockingQueue<>();
    private AssetLoader loader;
    private MockWebServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // A new loader, server and temp folder for each test, so queued responses and staged files
        // never carry over.
        loader = new AssetLoader(RuntimeEnvironment.getApplication(), results::add);
        server = TestHttps.start();
        dir = Files.createTempDirectory("assets").toFile();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static byte[] message(int type, long id, int kind, long maxBytes, String source, String staging) {
        byte[] src = source.getBytes(StandardCharsets.UTF_8);
        byte[] stage = staging.getBytes(StandardCharsets.UTF_8);
        // The fixed part is 40 bytes: type int 4, id long 8, kind int 4, the constant 5000 as a
        // long 8, maxBytes long 8, and two length ints of 4 each. A 10-byte source with empty
        // staging gives 50 bytes, all big-endian, ByteBuffer's default.
        return ByteBuffer.allocate(40 + src.length + stage.length).putInt(type).putLong(id).putInt(kind)
                .putLong(5000).putLong(maxBytes).putInt(src.length).put(src).putInt(stage.length).put(stage).array();
    }

    private AssetResult run(int type, long id, int kind, long maxBytes, String source, String staging) throws Exception {
        loader.handleMessage(message(type, id, kind, maxBytes, source, staging));
        byte[] encoded = null;
        // Polls up to 250 times for 40 ms each, about 10 seconds, calling TestHttps.waitFor
        // between polls. If nothing arrives, decode gets null and ByteBuffer.wrap throws, failing
        // the test.
        for (int i = 0; i < 250 && encoded == null; i++) {
            TestHttps.waitFor(() -> true);
            encoded = results.poll(40, TimeUnit.MILLISECONDS);
        }
        AssetResult result = decode(encoded);
        // A result with another id fails here instead of being skipped.
        assertEquals(id, result.id);
        return result;
    }

    /** A result as the runtime reads it. */
    static AssetResult decode(byte[] encoded) {
        // Reads in the same big-endian order as the runtime: status, id, code, width, height, byte
        // count and duration. Then come the location and MIME strings, each length-prefixed and in
        // UTF-8.
        ByteBuffer in = ByteBuffer.wrap(encoded);
        int status = in.getInt();
        long resultId = in.getLong();
        int code = in.getInt();
        int width = in.getInt();
        int height = in.getInt();
        long bytes = in.getLong();
        long duration = in.getLong();
        byte[] location = new byte[in.getInt()];
        in.get(location);
        byte[] mime = new byte[in.getInt()];
        in.get(mime);
        // Trailing bytes mean the layout no longer matches, so the test fails instead of ignoring
        // them.
        assertFalse(in.hasRemaining());
        return new AssetResult(status, resultId, code, width, height, bytes, duration,
                new String(location, StandardCharsets.UTF_8), new String(mime, StandardCharsets.UTF_8));
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument. The output length is what the download
        // test expects as the byte count.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void downloadReportsEachOutcome() throws Exception {
        byte[] image = png(3, 2);
        // The four responses are consumed in order by the first four runs. The mixed-case
        // Content-Type with a parameter makes the expected MIME type check lower-casing and
        // removal of the parameter.
        server.enqueue(new MockResponse().setBody(new Buffer().write(image)).setHeader("Content-Type", "Image/X-Custom; q=1"));
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "https://localhost/next.png"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100])));
        String url = server.url("/a.png").toString();
        File staged = new File(dir, "a.png");

        AssetResult ok = run(1, 1, 1, 1000, url, staged.getPath());
        assertEquals(1, ok.status);
        assertEquals(3, ok.width);
        assertEquals(2, ok.height);
        assertEquals(image.length, ok.bytes);
        assertEquals("image/x-custom", ok.mimeType);
        assertTrue(staged.isFile());

        // A 302 comes back as status 2, carrying the Location header's value.
        AssetResult redirect = run(1, 2, 1, 1000, url, new File(dir, "b").getPath());
        assertEquals(2, redirect.status);
        assertEquals("https://localhost/next.png", redirect.location);
        AssetResult missing = run(1, 3, 1, 1000, url, new File(dir, "c").getPath());
        // A 404 gives status 8 and passes the HTTP code through.
        assertEquals(8, missing.status);
        assertEquals(404, missing.httpCode);
        File large = new File(dir, "large");
        // The 100-byte body exceeds maxBytes 50, giving status 7, and the partly written staged
        // file must be gone afterwards.
        assertEquals(7, run(1, 4, 1, 50, url, large.getPath()).status);
        assertFalse(large.exists());
        // A plain http URL is expected to give status 3; no response is left queued for it.
        assertEquals(3, run(1, 5, 1, 1000, "http://localhost/a.png", staged.getPath()).status);
    }

    @Test
    public void localFilesAreProbedByKind() throws Exception {
        // Type 2 probes a local file and leaves staging empty. Kind 1 decodes the PNG and reports
        // 5 by 4.
        AssetResult image = run(2, 1, 1, 1000, file("i.png", png(5, 4)).getPath(), "");
        assertEquals(1, image.status);
        assertEquals(5, image.width);
        assertEquals("image/png", image.mimeType);

        File video = file("v.mp4", new byte[]{1, 2, 3});
        // The shadow retriever answers only for paths registered here. The request below uses a
        // file URI for the same path, so the loader must reduce the URI to that path.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        AssetResult clip = run(2, 2, 2, 1000, "file://" + video.getPath(), "");
        assertEquals(1, clip.status);
        assertEquals(360, clip.height);
        assertEquals(1500, clip.durationMs);

        // Kind 4 reads w and h from JSON, and a zero h fails with status 4, as the next line
        // expects.
        assertEquals(10, run(2, 3, 4, 1000, file("a.json", "{\"w\":10,\"h\":5}".getBytes()).getPath(), "").width);
        assertEquals(4, run(2, 4, 4, 1000, file("b.json", "{\"w\":10,\"h\":0}".getBytes()).getPath(), "").status);
        // Kind 5 reports text/html, and kind 6 accepts a two-byte file that starts with PK.
        assertEquals("text/html", run(2, 5, 5, 1000, file("p.html", "<p>hi</p>".getBytes()).getPath(), "").mimeType);
        assertEquals(1, run(2, 6, 6, 1000, file("z.zip", new byte[]{'P', 'K'}).getPath(), "").status);

        // Each local failure gives status 4: a missing file, an empty file, a file over maxBytes
        // 10, and bytes that are not an image.
        assertEquals(4, run(2, 7, 1, 1000, new File(dir, "none.png").getPath(), "").status);
        assertEquals(4, run(2, 8, 1, 1000, file("empty.png", new byte[0]).getPath(), "").status);
        assertEquals(4, run(2, 9, 1, 10, file("big.png", png(5, 4)).getPath(), "").status);
        assertEquals(4, run(2, 10, 1, 1000, file("bad.png", new byte[]{1, 2, 3}).getPath(), "").status);
    }

    @Test
    public void checkAsksForOneByte() throws Exception {
        // A 206 reply is expected to count as success, with its code and MIME type reported.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Type", "video/mp4").setBody("x"));
        AssetResult result = run(3, 1, 2, 1000, server.url("/v.mp4").toString(), "");
        assertEquals(1, result.status);
        assertEquals(206, result.httpCode);
        assertEquals("video/mp4", result.mimeType);
        // The request asks only for the first byte, the inclusive range 0 to 0.
        assertEquals("bytes=0-0", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void cancelStopsTaskSilentlyAndDeletesStagedFile() throws Exception {
        // 64 KiB at 1024 bytes per 100 ms takes about 6.4 seconds, so the download is still
        // running when the cancel arrives.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        File staged = new File(dir, "slow");
        String url = server.url("/slow").toString();
        loader.handleMessage(message(1, 9, 1, 1 << 20, url, staged.getPath()));
        // Waiting for the staged file proves the task has started writing before the cancel is
        // sent.
        TestHttps.waitFor(staged::exists);
        // A second task with the busy id, and a payload that doesn't parse, are ignored.
        loader.handleMessage(message(1, 9, 1, 1 << 20, url, new File(dir, "other").getPath()));
        loader.handleMessage(new byte[]{1, 2});
        // Type 4 cancels id 9; the other fields are left zero or empty here.
        loader.handleMessage(message(4, 9, 0, 0, "", ""));
        // The task must delete its file and leave loader.tasks. A cancelled task emits no result,
        // and the single request shows the duplicate id never reached the server.
        TestHttps.waitFor(() -> !staged.exists() && loader.tasks.isEmpty());
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void evictDropsTheCachedImage() throws Exception {
        // Two identical responses: the first fills the cache, and the second is consumed only
        // after the eviction.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png(2, 2))));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png(2, 2))));
        String url = server.url("/e.png").toString();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        int[] loaded = {0};
        ImageCache.load(view, ImageSource.fromUri(url), null, (task, bitmap, error) -> loaded[0]++);
        TestHttps.waitFor(() -> loaded[0] == 1);
        ImageCache.load(view, ImageSource.fromUri(url), null, (task, bitmap, error) -> loaded[0]++);
        TestHttps.waitFor(() -> loaded[0] == 2);
        // The second load came from ImageCache, so the server saw one request.
        assertEquals(1, server.getRequestCount());

        // Type 5 carries only the URL to evict.
        loader.handleMessage(message(5, 1, 0, 0, url, ""));
        ImageCache.load(view, ImageSource.fromUri(url), null, (task, bitmap, error) -> loaded[0]++);
        TestHttps.waitFor(() -> loaded[0] == 3);
        // After the eviction, the same URL is fetched again.
        assertEquals(2, server.getRequestCount());
    }
}
