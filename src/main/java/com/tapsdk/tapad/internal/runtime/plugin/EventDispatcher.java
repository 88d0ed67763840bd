package com.tapsdk.tapad.internal.runtime.plugin;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the views of the runtime's plug-ins on one surface, by slot, and sends their events to the
 * runtime.
 */
public final class EventDispatcher {

    public static final AtomicInteger requestIdCounter = new AtomicInteger(1);

    public final DirichletRuntime runtime;
    public final int instanceId;
    public final int surfaceId;
    public final SparseArray<ImageRequestTarget> imageTargets = new SparseArray<>();
    public final SparseArray<ImageView> imageViews = new SparseArray<>();
    public final SparseArray<ImageEventIds> imageEvents = new SparseArray<>();
    public final SparseArray<MRAIDWebView> webViews = new SparseArray<>();

    public EventDispatcher(DirichletRuntime runtime, int instanceId, int surfaceId) {
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
    }

    /** Sends the key and value pairs as one JSON object; a pair whose key is null is skipped. */
    public static void dispatch(EventDispatcher dispatcher, int event, Object[] keysAndValues) {
        JSONObject args = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (keysAndValues[i] != null) {
                    args.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            // Only a value that is not a finite number fails; the pairs before it are sent.
        }
        dispatcher.runtime.dispatchEvent(dispatcher.instanceId, dispatcher.surfaceId, event, args.toString());
    }

    /** The controller that drives the view: the listener on its bridge. */
    public static PlayableController controllerFor(MRAIDWebView webView) {
        return (PlayableController) webView.bridge.listener;
    }

    public void unregister(int id) {
        webViews.remove(id);
    }

    /** Attached to a window, and shown. */
    public boolean isViewVisible(View view) {
        return view.isAttachedToWindow() && view.isShown();
    }
}
