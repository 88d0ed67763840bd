/*
 * Robolectric tests that run an ImageRequestTarget against a real ImageView attached to an
 * activity, and check the events it sends by reading the runtime's recorded "dispatch" lines.
 * setUp registers view 3 and its event ids with a fresh EventDispatcher. target() builds a target
 * for that view and stores it in the dispatcher's target map, so each test calls it before
 * start(). The runtime is a shared singleton, so its received log and context are reset for every
 * test.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.image.ImageOptions;
import com.tapsdk.tapad.testing.TestHttps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRequestTargetTest {

    private final DirichletRuntime runtime = DirichletRuntime.getInstance();
    private EventDispatcher dispatcher;
    private FrameLayout root;
    private ImageView view;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle, so views added to its content are
        // attached to a window, which the detach test depends on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        runtime.context = activity.getApplicationContext();
        // The singleton keeps its log across tests, so it is cleared here and the event indexes
        // below start at zero.
        runtime.received.clear();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        view = new ImageView(activity);
        root.addView(view);
        dispatcher = new EventDispatcher(runtime, 2, 3);
        dispatcher.imageViews.put(3, view);
        // The tests expect 11 after a successful load, 12 after a failed one and 13 after cancel,
        // all for view 3.
        dispatcher.imageEvents.put(3, new ImageEventIds(11, 12, 13));
    }

    private ImageRequestTarget target(String uri) {
        // The 20 passed here comes back as the first value of the second dispatch after a load,
        // "[20, -1, -1]".
        ImageRequestTarget target = new ImageRequestTarget(dispatcher, 3, view, uri, new ImageOptions(), 20, false);
        dispatcher.imageTargets.put(3, target);
        return target;
    }

    private List<String> events() {
        // Only "dispatch" lines are kept, so other runtime records never shift the indexes the
        // tests assert on.
        return runtime.received.stream().filter(line -> line.startsWith("dispatch")).collect(Collectors.toList());
    }

    @Test
    public void loadsAssetDispatchesResultsAndReleases() throws Exception {
        ImageRequestTarget target = target("asset://badge.png");
        target.start();
        // Loading is asynchronous, so the test waits for both the load event and the follow-up
        // event before it checks the drawable.
        TestHttps.waitFor(() -> events().size() == 2);
        assertNotNull(view.getDrawable());
        int id = target.requestId;
        assertEquals(List.of("dispatch 1 [11, 3, " + id + "] null", "dispatch 1 [20, -1, -1] null"), events());
        target.cancel();
        // Cancelling a loaded target adds the release event 13 with the same request id as the
        // load.
        assertEquals("dispatch 1 [13, 3, " + id + "] null", events().get(2));

        ImageRequestTarget missing = target("asset://none.png");
        missing.start();
        // There is no wait here, because the missing asset's failure event 12 must already be
        // dispatched when start() returns.
        assertEquals("dispatch 1 [12, 3, " + missing.requestId + "] null", events().get(3));
    }

    @Test
    public void loadDroppedOnDetachStartsAgainOnAttach() throws Exception {
        ImageRequestTarget target = target("asset://badge.png");
        target.start();
        // The view is detached before the asynchronous load can finish.
        root.removeView(view);
        // An always-true wait, a 200 ms sleep and another wait give any pending work time to
        // finish, so the zero count shows the load was dropped, not just late.
        TestHttps.waitFor(() -> true);
        Thread.sleep(200);
        TestHttps.waitFor(() -> true);
        assertEquals(0, events().size());
        root.addView(view);
        // Attaching the view again starts the load again, and the same target reports it with its
        // request id.
        TestHttps.waitFor(() -> events().size() == 2);
        assertEquals("dispatch 1 [11, 3, " + target.requestId + "] null", events().get(0));
    }
}
