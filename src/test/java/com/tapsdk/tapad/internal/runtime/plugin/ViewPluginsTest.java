/*
 * Robolectric tests of small view helpers: the window-visibility tracker, the click wrapper, the
 * listener registry, the animator reset listener and the insets attach listener. setUp keeps the
 * ActivityController so a test can change window focus later. idle() drains the main looper,
 * because the tracker's reports appear only after queued work runs.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.view.CanvasView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewPluginsTest {

    private ActivityController<Activity> controller;
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowVisibilityTrackerReportsEachChangeOnceUntilReleased() {
        View view = new View(activity);
        root.addView(view);
        List<Boolean> reports = new ArrayList<>();
        // The tracker stores itself as a tag on the view; release() removes that tag.
        WindowVisibilityTracker tracker = new WindowVisibilityTracker(view, reports::add);
        assertSame(tracker, view.getTag(R.id.tapad_dirichlet_surface_window_focus_tag));
        idle();
        // The first report is false because Robolectric starts the window hidden and unfocused.
        assertEquals(List.of(false), reports);
        // Robolectric leaves the activity's window hidden and unfocused; show and focus it.
        ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // The window must be both shown and focused before the tracker reports true.
        controller.windowFocusChanged(true);
        idle();
        assertEquals(List.of(false, true), reports);

        // Two updates for one change are reported once.
        tracker.scheduleUpdate();
        // The extra update and the detach reduce to a single false report, because a value is
        // reported only when it changes.
        root.removeView(view);
        idle();
        assertEquals(List.of(false, true, false), reports);

        tracker.release();
        assertNull(view.getTag(R.id.tapad_dirichlet_surface_window_focus_tag));
        // After release, attaching the view again reports nothing.
        root.addView(view);
        idle();
        assertEquals(List.of(false, true, false), reports);
    }

    @Test
    public void clickSourceRunsBeforeTheGivenListener() {
        List<String> clicks = new ArrayList<>();
        CanvasView view = new CanvasView(activity);
        View.OnClickListener listener = v -> clicks.add("listener");
        // For a CanvasView the wrapper returns the listener unchanged, and the click-source tag
        // still runs first, so CanvasView runs the source itself before calling its listener.
        assertSame(listener, ClickListenerWrapper.wrapClickListener(listener, view));

        view.setTag(R.id.tapad_dirichlet_provider_click_source_tag, (View.OnClickListener) v -> clicks.add("source"));
        view.setOnClickListener(listener);
        view.performClick();
        assertEquals(List.of("source", "listener"), clicks);
    }

    @Test
    public void registryHandsSnapshotsAndWalksParents() {
        ViewListenerRegistry registry = new ViewListenerRegistry();
        List<List> seen = new ArrayList<>();
        // Each observer gets a copy of the items: the first list still holds only "a" after "b" is
        // added.
        registry.observers.add((RegistryObserver) seen::add);
        registry.items.add("a");
        registry.notifyChanged();
        registry.items.add("b");
        registry.notifyChanged();
        assertEquals(List.of("a"), seen.get(0));
        assertEquals(List.of("a", "b"), seen.get(1));

        View child = new View(activity);
        FrameLayout middle = new FrameLayout(activity);
        middle.addView(child);
        root.addView(middle);
        // isDescendant walks up the parents, so a child two levels down counts for root, while
        // root is not a descendant of the child.
        assertTrue(ViewListenerRegistry.isDescendant(child, root));
        assertFalse(ViewListenerRegistry.isDescendant(root, child));
    }

    @Test
    public void resetListenerAndInsetsListener() {
        View view = new View(activity);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(new ViewResetAnimatorListener(view));
        view.setTranslationX(40f);
        view.setAlpha(0.3f);
        animator.start();
        // A cancelled animation leaves translation 40 in place; only a normal end resets
        // translation to 0 and alpha to 1.
        animator.cancel();
        assertEquals(40f, view.getTranslationX(), 0f);
        animator.addListener(new ViewResetAnimatorListener(view));
        animator.start();
        animator.end();
        assertEquals(0f, view.getTranslationX(), 0f);
        assertEquals(1f, view.getAlpha(), 0f);

        // A one-element array lets the anonymous subclass change the count from inside an
        // override.
        int[] requests = {0};
        View insetsView = new View(activity) {
            @Override
            public void requestApplyInsets() {
                requests[0]++;
            }
        };
        insetsView.addOnAttachStateChangeListener(new InsetsOnAttachListener());
        root.addView(insetsView);
        root.removeView(insetsView);
        root.addView(insetsView);
        // Two attaches with a detach between them lead to one insets request.
        assertEquals(1, requests[0]);
    }
}
