/*
 * Every step runs on one Robolectric main looper. A step that posts work either idles the looper
 * or polls with TestHttps.waitFor until a visible result appears, then prints it. showSurface
 * creates the surface and EventDispatcher that later steps add to and reuse, so the order of the
 * calls in run matters.
 */
package com.tapsdk.tapad.internal.runtime;

import static com.tapsdk.tapad.internal.runtime.view.CanvasViewTest.op;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.getcapacitor.JSObject;
import com.tapsdk.tapad.internal.platform.ActivityTracker;
import com.tapsdk.tapad.internal.runtime.image.ImageOptions;
import com.tapsdk.tapad.internal.runtime.install.InstallBridge;
import com.tapsdk.tapad.internal.runtime.plugin.EventDispatcher;
import com.tapsdk.tapad.internal.runtime.plugin.ImageEventIds;
import com.tapsdk.tapad.internal.runtime.plugin.ImageRequestTarget;
import com.tapsdk.tapad.internal.runtime.plugin.LandingPageDialog;
import com.tapsdk.tapad.internal.runtime.plugin.PlayableController;
import com.tapsdk.tapad.internal.runtime.view.CanvasView;
import com.tapsdk.tapad.internal.runtime.view.DrawOp;
import com.tapsdk.tapad.internal.runtime.view.LottieUrlView;
import com.tapsdk.tapad.internal.runtime.web.CreativeBridge;
import com.tapsdk.tapad.internal.runtime.web.WebCreativeHost;
import com.tapsdk.tapad.internal.runtime.web.WebCreativeHostTest;
import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.internal.ui.views.playable.PlayableTest;
import com.tapsdk.tapad.testing.TestHttps;
import com.weldetec.zodiacmatch3.ExampleHost;
import com.weldetec.zodiacmatch3.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The runtime plug-ins' example: plays the runtime engine's part. It starts MainActivity, calls
 * NativeAds.init as the page would, then creates each plug-in on that activity and sets it going
 * once on the files of the input folder, prints what each step gave and what the runtime and the
 * tracker received, and writes a screenshot to target/runtime.png.
 * Run: mvn -q test -Dtest=RuntimeHost -Dinput=example/runtime
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AssetLoaderTest.RenderingWebView.class)
public class RuntimeHost {

    /**
     * The instance id given to the dispatcher, the web host and the landing page alike.
     */
    private static final int INSTANCE = 1;
    // The surface that WebCreativeHostTest.manifest names.
    private static final int SURFACE = 3;

    /**
     * The shared singleton whose received list collects what the plug-ins sent; it is printed once
     * all steps are done.
     */
    private final DirichletRuntime runtime = DirichletRuntime.getInstance();
    private File input;
    private MainActivity activity;
    private EventDispatcher dispatcher;
    private FrameLayout surface;

    @Test
    public void run() throws Exception {
        input = new File(System.getProperty("input", "example/runtime")).getAbsoluteFile();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // init gets the JSON the page would pass. Idling the main looper lets the work it posted
        // finish before any plug-in starts.
        activity.callPlugin("NativeAds", "init",
                new JSObject("{\"tapadn\":{\"mediaId\":1001,\"mediaName\":\"示例\",\"mediaKey\":\"example-key\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        probeAsset();
        showSurface();
        mountWebCreative();
        loadPlayable();
        checkPackage();
        openLandingPage();
        // Printed after every step, so the lists hold the messages of the whole run.
        runtime.received.forEach(line -> System.out.println("runtime: " + line));
        ActivityTracker.INSTANCE.received.forEach(line -> System.out.println("tracker: " + line));
        // The screenshot shows the surface with every view the steps added.
        ExampleHost.screenshot(activity.getWindow().getDecorView(), "target/runtime.png");
    }

    private void probeAsset() throws Exception {
        BlockingQueue<byte[]> results = new LinkedBlockingQueue<>();
        AssetLoader loader = new AssetLoader(activity, results::add);
        // Type 2 with kind 1 probes image.png from the input folder with a limit of 1 << 20, which
        // is 1,048,576 bytes.
        loader.handleMessage(AssetLoaderTest.message(2, 1, 1, 1 << 20, new File(input, "image.png").getPath(), ""));
        // Waits until the loader has emitted a result, then decodes it as the runtime would.
        TestHttps.waitFor(() -> !results.isEmpty());
        AssetResult result = AssetLoaderTest.decode(results.poll());
        System.out.println("asset: status " + result.status + ", " + result.width + "x" + result.height
                + ", " + result.bytes + " bytes, " + result.mimeType);
    }

    private void showSurface() throws Exception {
        // Must run before mountWebCreative and loadPlayable, which add their views to this surface
        // and reuse this dispatcher.
        dispatcher = new EventDispatcher(runtime, INSTANCE, SURFACE);
        surface = new FrameLayout(activity);
        surface.setBackgroundColor(Color.rgb(0xec, 0xef, 0xf1));
        activity.addContentView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        surface.addView(image, new FrameLayout.LayoutParams(96, 64));
        // The view, its event ids and its target are all stored under id 1 in the dispatcher's
        // maps before start is called.
        dispatcher.imageViews.put(1, image);
        dispatcher.imageEvents.put(1, new ImageEventIds(11, 12, 13));
        ImageRequestTarget target = new ImageRequestTarget(dispatcher, 1, image,
                new File(input, "image.png").getPath(), new ImageOptions(), 14, false);
        dispatcher.imageTargets.put(1, target);
        target.start();

        CanvasView canvas = new CanvasView(activity);
        // op builds draw ops as CanvasViewTest does. The circle also needs its radius set after op
        // returns.
        canvas.drawOps.add(op(1, Color.rgb(0xff, 0x98, 0x00), 0f, 0f, 1f, 1f));
        DrawOp circle = op(3, Color.rgb(0x1e, 0x88, 0xe5), 0.3f, 0.5f, 0f, 0f);
        circle.radius = 30f;
        canvas.drawOps.add(circle);
        canvas.drawOps.add(op(9, 0, 0.65f, 0.25f, 0.25f, 0.5f));
        surface.addView(canvas, new FrameLayout.LayoutParams(160, 100, Gravity.END | Gravity.TOP));

        LottieUrlView lottie = new LottieUrlView(activity);
        surface.addView(lottie, new FrameLayout.LayoutParams(120, 120, Gravity.BOTTOM | Gravity.START));
        lottie.setUrl(new File(input, "animation.json").getPath());
        // Either outcome for the image counts, so a missing or broken image.png still lets the
        // step end, but the animation's composition must load.
        TestHttps.waitFor(() -> (target.failed || image.getDrawable() != null) && lottie.getComposition() != null);
        System.out.println("image: " + (target.failed ? "failed" : "shown") + ", canvas: " + canvas.drawOps.size()
                + " ops, animation: frames " + lottie.getComposition().startFrame + "-" + lottie.getComposition().endFrame
                + (lottie.playing ? ", playing" : ""));
    }

    private void mountWebCreative() throws Exception {
        WebCreativeHost host = new WebCreativeHost(activity, runtime, INSTANCE, SURFACE);
        surface.addView(host, new FrameLayout.LayoutParams(200, 120, Gravity.CENTER));
        // The manifest names SURFACE and points at creative.zip by file URI. The WebView appears
        // asynchronously, hence the wait.
        host.setPackageConfig(WebCreativeHostTest.manifest(INSTANCE, Uri.fromFile(new File(input, "creative.zip")).toString()));
        TestHttps.waitFor(() -> host.webView != null);
        // The page's script would post these through its bridge once the page has loaded.
        CreativeBridge bridge = host.creativeBridge;
        // creative.ready is one of the two types BridgeListener acts on, and it posts the effect
        // to the host's handler. The main looper is therefore idled before isReady is read.
        bridge.postMessage(WebCreativeHostTest.message(bridge, "creative.ready").toString());
        bridge.postMessage(WebCreativeHostTest.message(bridge, "creative.event").put("event", "tap").toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The base URL shows where the creative page was loaded from.
        System.out.println("web creative: " + shadowOf(host.webView).getLastLoadDataWithBaseURL().baseUrl
                + (bridge.isReady() ? ", ready" : ""));
    }

    private void loadPlayable() throws Exception {
        MRAIDWebView view = new MRAIDWebView(activity);
        surface.addView(view, new FrameLayout.LayoutParams(200, 120, Gravity.BOTTOM | Gravity.END));
        // PlayableTest.wire connects the view to the shared dispatcher. currentUrl is set to the
        // same local path before loadHtmlUrl.
        PlayableController controller = PlayableTest.wire(view, dispatcher);
        String page = new File(input, "playable.html").getPath();
        controller.currentUrl = page;
        controller.loadHtmlUrl(page);
        // The page is loaded as data with a base URL. The RenderingWebView shadow fires the
        // page-load callbacks and records the call that this step waits for.
        TestHttps.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        System.out.println("playable: " + shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
    }

    private void checkPackage() {
        InstallBridge bridge = new InstallBridge(activity, new Handler(Looper.getMainLooper()));
        // Command 4 asks whether a package is installed, using the activity's own package.
        // InstallBridgeTest expects 1 when installed and 0 when absent.
        System.out.println("install check " + activity.getPackageName() + ": "
                + bridge.handleCommand(4, 0, activity.getPackageName()));
    }

    private void openLandingPage() {
        LandingPageDialog dialog = LandingPageDialog.newInstance("https://example.com/", "示例", "req-1", "track-1",
                true, new ArrayList<Bundle>(), 1, INSTANCE, SURFACE, 1, "", "", "", -1, 0);
        // Shown through the activity's framework FragmentManager. Idling lets the transaction and
        // the WebView load run before the URL is read.
        dialog.show(activity.getFragmentManager(), "landing");
        shadowOf(Looper.getMainLooper()).idle();
        // getLastLoadedUrl shows whether the dialog's WebView loaded the URL it was given.
        System.out.println("landing page: " + shadowOf(dialog.webView).getLastLoadedUrl());
    }
}
