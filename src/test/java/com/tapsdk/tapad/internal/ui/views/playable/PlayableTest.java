/*
 * Tests an MRAIDWebView wired to a PlayableController and to an EventDispatcher for instance 2 and
 * surface 3. The view's WebViewClient and its bridge object are called directly. Each effect is
 * read back either as a runtime line ("event 2 3 <id> {...}" telemetry or a "dispatch 1 [<id>,
 * ...]" controller event) or as a started intent. wire() is public so that other tests can build
 * the same chain.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.plugin.EventDispatcher;
import com.tapsdk.tapad.internal.runtime.plugin.PlayableController;
import com.tapsdk.tapad.internal.runtime.plugin.PluginContext;
import com.tapsdk.tapad.testing.TestHttps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayableTest {

    private final DirichletRuntime runtime = DirichletRuntime.getInstance();
    private Activity activity;
    private MRAIDWebView view;
    private PlayableController controller;
    private EventDispatcher dispatcher;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        view = new MRAIDWebView(activity);
        root.addView(view);
        dispatcher = new EventDispatcher(runtime, 2, 3);
        controller = wire(view, dispatcher);
        // Cleared after wiring, so each test's list begins with what that test causes.
        runtime.received.clear();
    }

    /** Wires the view as the runtime does: its controller with event ids 31 to 34, telemetry, slot 5. */
    public static PlayableController wire(MRAIDWebView view, EventDispatcher dispatcher) {
        PlayableController controller = new PlayableController();
        controller.webView = view;
        controller.readyEventId = 31;
        controller.playEventId = 32;
        controller.pauseEventId = 33;
        controller.closeEventId = 34;
        view.setGameLifeCircleInterface(controller);
        // Registering under slot 5 lets the renderer-loss cleanup show up as this map becoming
        // empty.
        dispatcher.webViews.put(5, view);
        view.setTelemetryListener(new PluginContext(dispatcher, view));
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return runtime.received.get(runtime.received.size() - 1);
    }

    @Test
    public void pageInterfaceReportsOpensAndReachesController() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, "https://game.example/");
        // Finishing a page injects the MRAID script; the script's callback, not the page load,
        // sends the event-22 report with version 3.0.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.mraid = {};"));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals("event 2 3 22 {\"mraid_version\":\"3.0\"}", last());

        view.bridge.open("https://store.example/app");
        idle();
        // The page-finished and event-22 lines come first, so the open report is the third line;
        // the URL is then started as a view intent.
        assertEquals("event 2 3 23 {\"api_method\":\"open\",\"open_url\":\"https:\\/\\/store.example\\/app\"}", runtime.received.get(2));
        assertEquals("https://store.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
        view.bridge.playVideo("https://cdn.example/v.mp4");
        idle();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        // Exposure and volume reports pair the new value with the previous one the view holds; the
        // first exposure of 50 is reported after 0.
        view.bridge.onExposureChange(50f);
        assertEquals("event 2 3 24 {\"exposed_percentage\":50,\"previous_percentage\":0}", last());
        view.bridge.onAudioVolumeChange(40f);
        assertEquals("event 2 3 25 {\"volume_percentage\":40,\"previous_volume\":1}", last());

        // Install, render failure and game end reach the controller as events 32, 33 and 34 with
        // two -1 arguments, and the close event 34 comes last.
        view.bridge.onInstall();
        view.bridge.onRenderFail();
        view.bridge.onGameEnd();
        idle();
        assertTrue(runtime.received.contains("dispatch 1 [32, -1, -1] null"));
        assertTrue(runtime.received.contains("dispatch 1 [33, -1, -1] null"));
        assertEquals("dispatch 1 [34, -1, -1] null", last());
        runtime.received.clear();
        // superHtmlGameEnd sends only the close event, with no telemetry line beside it.
        view.bridge.superHtmlGameEnd();
        idle();
        assertEquals("[dispatch 1 [34, -1, -1] null]", runtime.received.toString());
        // close finishes the hosting activity.
        view.bridge.close();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controllerLoadsPagesAndFollowsReadyCheck() throws Exception {
        File page = File.createTempFile("game", ".html");
        Files.write(page.toPath(), "<p>play</p>".getBytes());
        controller.currentUrl = page.getPath();
        // A path with no scheme is read from disk and loaded as data, while an https URL is passed
        // to loadUrl.
        controller.loadHtmlUrl(page.getPath());
        TestHttps.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("<p>play</p>", load.data);
        controller.loadHtmlUrl("https://game.example/index.html");
        assertEquals("https://game.example/index.html", shadowOf(view).getLastLoadedUrl());

        // Game ready dispatches 31 at once, then asks the page whether it is muted; the answer
        // "true" is pushed back with forceMuted(true), and ready is dispatched again as [31, 1,
        // 2].
        view.bridge.onGameReady();
        idle();
        assertEquals("dispatch 1 [31, -1, -1] null", last());
        assertEquals("window.isGameMuted();", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("window.forceMuted(true);", shadowOf(view).getLastEvaluatedJavascript());
        assertEquals("dispatch 1 [31, 1, 2] null", last());
    }

    @Test
    public void clientReportsPageEventsAndCleansUpAfterRendererLoss() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Page start, finish and error each produce one telemetry line (19, 20 and 21), and the
        // finish line also carries a load_duration.
        client.onPageStarted(view, "https://game.example/", null);
        assertEquals("event 2 3 19 {\"page_url\":\"https:\\/\\/game.example\\/\"}", last());
        client.onPageFinished(view, "https://game.example/");
        assertTrue(last().startsWith("event 2 3 20 {\"page_url\":\"https:\\/\\/game.example\\/\",\"load_duration\":"));
        client.onReceivedError(view, -2, "offline", "https://game.example/");
        assertEquals("event 2 3 21 {\"error_code\":-2,\"error_description\":\"offline\",\"failing_url\":\"https:\\/\\/game.example\\/\"}", last());

        // A crashed renderer is reported as error 21 with code -1 and an empty failing URL. The
        // close event is then dispatched and every link is dropped: the dispatcher entry, the
        // controller's view and close id, the view's parent, and the WebView itself.
        client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(runtime.received.contains("event 2 3 21 {\"error_code\":-1,\"error_description\":\"renderer_crashed\",\"failing_url\":\"\"}"));
        assertEquals("dispatch 1 [34, -1, -1] null", last());
        assertEquals(0, dispatcher.webViews.size());
        assertNull(controller.webView);
        assertEquals(-1, controller.closeEventId);
        assertNull(view.getParent());
        assertTrue(view.destroyed && shadowOf(view).wasDestroyCalled());
    }
}
