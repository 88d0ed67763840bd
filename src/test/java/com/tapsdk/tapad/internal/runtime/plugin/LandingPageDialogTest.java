/*
 * Robolectric tests of LandingPageDialog, the in-app WebView page. show() builds a dialog from
 * fixed arguments, shows it through the activity's fragment manager and drains the main looper so
 * its views exist before any assertion. ActivityTracker is pointed at the test activity, and both
 * its log and the runtime's log are cleared per test. The tests then search those logs for
 * "dispatch", "event", "send" and "track" lines to check loading with headers, progress and error
 * UI, URL handling and deep links, close tracking, renderer loss and APK download.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.internal.platform.ActivityTracker;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.file.CacheFileResolver;
import com.tapsdk.tapad.internal.runtime.plugin.download.ApkDownloader;
import com.tapsdk.tapad.testing.TestHttps;
import com.tapsdk.tapad.testing.TestRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class LandingPageDialogTest {

    private static final String URL = "https://ad.example/land";

    private final DirichletRuntime runtime = DirichletRuntime.getInstance();
    private final ActivityTracker tracker = ActivityTracker.INSTANCE;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tracker holds the activity weakly, and the test keeps a strong reference in its
        // field so the reference stays valid for the whole test.
        tracker.activityRef = new WeakReference<>(activity);
        runtime.received.clear();
        tracker.received.clear();
    }

    private static void idle() {
        // Showing, dismissing and click handlers post work to the main looper, and this runs it
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * md5 and size describe the APK the page may download; the download test passes the real
     * checksum and length of the served bytes.
     */
    private LandingPageDialog show(String md5, long size) {
        Bundle header = new Bundle();
        header.putString("X-Ad", "1");
        ArrayList<Parcelable> headers = new ArrayList<>();
        headers.add(header);
        // The list mixes a Bundle with an Intent, and only the Bundle's "X-Ad" entry is expected
        // among the load headers, so the other entry adds nothing.
        headers.add(new Intent());
        // The 7 shows up later as the install session token and as the second value of dispatched
        // arrays, and 2 and 3 end each dispatched array.
        LandingPageDialog dialog = LandingPageDialog.newInstance(URL, "t", "req", "trk", true, headers,
                7, 2, 3, 1, "com.example.game", "Game", md5, size, 0);
        dialog.show(activity.getFragmentManager(), "landing");
        idle();
        return dialog;
    }

    private long count(String prefix) {
        return tracker.received.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void loadsWithHeadersAndDrivesTitleBarProgressAndErrorPage() {
        LandingPageDialog dialog = show("", -1);
        ShadowWebView web = shadowOf(dialog.webView);
        assertEquals(URL, web.getLastLoadedUrl());
        assertEquals(Map.of("X-Ad", "1"), web.getLastAdditionalHttpHeaders());

        // At 40 the progress bar is shown, and at 100 it is hidden.
        web.getWebChromeClient().onProgressChanged(dialog.webView, 40);
        assertEquals(View.VISIBLE, dialog.progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(dialog.webView, 100);
        assertEquals(View.GONE, dialog.progressBar.getVisibility());

        WebViewClient client = web.getWebViewClient();
        // Only an error whose request URL is the current URL and whose flag is true shows the
        // error page; the two calls before that change nothing.
        client.onReceivedError(dialog.webView, TestRequest.get(URL, false, Map.of()), null);
        client.onReceivedError(dialog.webView, TestRequest.get("https://ad.example/old", true, Map.of()), null);
        assertEquals(View.GONE, dialog.errorLayout.getVisibility());
        client.onReceivedError(dialog.webView, TestRequest.get(URL, true, Map.of()), null);
        assertEquals(View.VISIBLE, dialog.errorLayout.getVisibility());
        assertEquals(View.INVISIBLE, dialog.webView.getVisibility());
        // The shadow forgets the first load, so what follows is what the retry loads.
        dialog.webView.loadUrl("about:blank");
        // Child 1 of the error layout acts as the retry control: it hides the error page, shows
        // the WebView and reloads the current URL.
        dialog.errorLayout.getChildAt(1).performClick();
        assertEquals(View.GONE, dialog.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, dialog.webView.getVisibility());
        // Retry reloads the current URL; the initial URL keeps its landing headers.
        assertEquals(URL, web.getLastLoadedUrl());
        assertEquals(Map.of("X-Ad", "1"), web.getLastAdditionalHttpHeaders());
        // handleUrl moves the current URL, so a retry after the next error loads "/next" rather
        // than the first URL.
        dialog.handleUrl("https://ad.example/next");
        client.onReceivedError(dialog.webView, TestRequest.get("https://ad.example/next", true, Map.of()), null);
        dialog.errorLayout.getChildAt(1).performClick();
        assertEquals("https://ad.example/next", web.getLastLoadedUrl());

        // Back goes back in history while the WebView can go back; without history it closes the
        // dialog, and after the looper runs the webView field is null.
        web.setCanGoBack(true);
        dialog.backButton.performClick();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        dialog.backButton.performClick();
        idle();
        assertNull(dialog.webView);
    }

    @Test
    public void navigationDispatchesLinksAndLaunchesDeepLinks() {
        LandingPageDialog dialog = show("", -1);
        // An https link returns false, so the WebView loads it itself; it is dispatched with 3 in
        // the third slot and becomes the current URL.
        assertFalse(dialog.handleUrl("https://ad.example/next"));
        assertTrue(runtime.received.contains("dispatch 16 [6, 7, 3, 2, 3] https://ad.example/next"));
        assertEquals("https://ad.example/next", dialog.currentUrl);

        // A market link returns true and dispatches 2 in the third slot; the dialog starts a
        // browsable intent for it, and the tracker logs send 4 with the activity name and then
        // send 5.
        assertTrue(dialog.handleUrl("market://details?id=com.example.game"));
        assertTrue(runtime.received.contains("dispatch 16 [6, 7, 2, 2, 3] market://details?id=com.example.game"));
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertTrue(launched.hasCategory(Intent.CATEGORY_BROWSABLE));
        String started = tracker.received.get(0);
        assertTrue(started.startsWith("send 4 ") && started.contains("\"activity_name\":\"android.app.Activity\""));
        assertTrue(tracker.received.get(1).startsWith("send 5 {\"token\":"));

        // With checkActivities on, starting an intent that no activity handles throws, so the
        // unknown scheme is still consumed but logged as send 6.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(dialog.handleUrl("unknown-scheme://x"));
        assertTrue(tracker.received.get(3).startsWith("send 6 {\"token\":"));

        WebViewClient client = shadowOf(dialog.webView).getWebViewClient();
        // The page finishing twice yields one "track 7" line, so the page-finished event is
        // tracked once per URL.
        client.onPageFinished(dialog.webView, dialog.currentUrl);
        client.onPageFinished(dialog.webView, dialog.currentUrl);
        assertEquals(1, count("track 7 req trk https://ad.example/next true "));
    }

    @Test
    public void closeTracksOnceAndRendererLossDismisses() {
        LandingPageDialog dialog = show("", -1);
        // A close produces exactly one "track 8" line and one dispatch starting with 4.
        dialog.closeButton.performClick();
        idle();
        assertEquals(1, count("track 8 req trk " + URL + " true "));
        assertEquals(1, runtime.received.stream().filter(line -> line.startsWith("dispatch 16 [4, 7, ")
                && line.endsWith(", 2, 3] null")).count());

        LandingPageDialog gone = show("", -1);
        // A crashed renderer closes the dialog and sends event 21 with error code -1 and
        // "landing_renderer_crashed".
        shadowOf(gone.webView).getWebViewClient().onRenderProcessGone(gone.webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        idle();
        assertNull(gone.webView);
        assertTrue(runtime.received.contains(
                "event 2 3 21 {\"error_code\":-1,\"error_description\":\"landing_renderer_crashed\"}"));
    }

    @Test
    public void pageDownloadIsCheckedAndHandedToInstall() throws Exception {
        // Two responses are queued, one for the dialog's download and one for the mismatched
        // downloader.
        MockWebServer server = TestHttps.start();
        byte[] apk = "not really an apk".getBytes();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // The saved APK is expected in the cache directory under the package name; it is deleted
        // first so a file left by an earlier run cannot pass the test.
        File saved = new File(CacheFileResolver.directory(activity), "com.example.game.apk");
        saved.delete();
        // The probe holds the same bytes the server sends, so its md5 is the checksum the dialog
        // is told to expect.
        File probe = File.createTempFile("probe", ".apk");
        java.nio.file.Files.write(probe.toPath(), apk);

        LandingPageDialog dialog = show(CacheFileResolver.md5(probe), apk.length);
        shadowOf(dialog.webView).getDownloadListener().onDownloadStart(server.url("/game.apk").toString(),
                "ua", "", "application/vnd.android.package-archive", apk.length);
        // The downloader clears its call when the download ends, and the test waits for that
        // before it reads the started intent.
        TestHttps.waitFor(() -> dialog.downloader.call == null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(7, install.getIntExtra("install_session_token", 0));
        assertEquals(saved.getAbsolutePath(), install.getStringExtra("install_file_path"));
        // CacheFileResolver finds the saved APK again from a JSON object holding only the package
        // name.
        assertEquals(saved, CacheFileResolver.resolve(activity, new JSONObject().put("package_name", "com.example.game")));

        // Size apk.length + 1 never matches the served body, so the file is not kept and no
        // install activity is started.
        ApkDownloader mismatched = new ApkDownloader(activity, null, "com.example.bad", "", "", apk.length + 1, 0, 2, 3, 9);
        mismatched.onDownloadStart(server.url("/bad.apk").toString(), "ua", "", "", apk.length);
        TestHttps.waitFor(() -> mismatched.call == null);
        assertFalse(new File(CacheFileResolver.directory(activity), "com.example.bad.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        server.shutdown();
    }
}
