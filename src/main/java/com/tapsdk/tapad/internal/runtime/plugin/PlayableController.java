/*
 * Bridges game lifecycle callbacks from an MRAID web view to runtime events for play, pause, ready
 * and close, each dispatched only when its id is non-negative. Each callback is posted to the web
 * view's queue when a view is attached, and runs at once otherwise. markReady fires ready once,
 * then queries the mute state, and applyVisibility mirrors that state onto the view and dispatches
 * ready again with the muted flag. loadHtmlUrl reads local HTML off the main thread and loads it
 * with the URL as base. It fires close when loading cannot go ahead for a URL that is still
 * current.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.FileStore;
import com.tapsdk.tapad.internal.ui.views.playable.GameLifeCycleListener;
import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.internal.utils.TaskExecutor;

import java.io.IOException;

public final class PlayableController implements GameLifeCycleListener {

    /**
     * Event ids default to -1, which fireEvent treats as do not dispatch.
     */
    public int readyEventId = -1;
    public int playEventId = -1;
    public int pauseEventId = -1;
    public int closeEventId = -1;
    /**
     * Set to the muted flag by applyVisibility.
     */
    public boolean visible = true;
    /**
     * Compared against the URL of a finishing load; only while they still match does loaded HTML
     * apply or close fire.
     */
    public String currentUrl = null;
    public MRAIDWebView webView = null;
    public boolean readyNotified = false;

    public PlayableController() {
    }

    @Override
    public void onGamePlay() {
        postPlayEvent();
    }

    @Override
    public void onGamePause() {
        postPauseEvent();
    }

    @Override
    public void onGameReady() {
        postReadyCheck();
    }

    @Override
    public void onGameEnd() {
        postCloseEvent();
    }

    // Runs on the web view's thread when one is attached, otherwise immediately.
    private void postPlayEvent() {
        Runnable runnable = () -> fireEvent(playEventId);
        View view = webView;
        if (view == null) {
            runnable.run();
            return;
        }
        view.post(runnable);
    }

    private void postPauseEvent() {
        // Same routing as postPlayEvent, for the pause id.
        Runnable runnable = () -> fireEvent(pauseEventId);
        View view = webView;
        if (view == null) {
            runnable.run();
            return;
        }
        view.post(runnable);
    }

    private void postReadyCheck() {
        Runnable runnable = this::markReady;
        View view = webView;
        if (view == null) {
            runnable.run();
            return;
        }
        view.post(runnable);
    }

    private void postCloseEvent() {
        Runnable runnable = () -> fireEvent(closeEventId);
        View view = webView;
        if (view == null) {
            runnable.run();
            return;
        }
        view.post(runnable);
    }

    /**
     * Does nothing without a web view. A URL that FileStore.validatePath rejects is handed to
     * loadUrl unchanged; otherwise the file text is read in the background.
     */
    public void loadHtmlUrl(String htmlUrl) {
        if (webView == null) {
            return;
        }
        try {
            FileStore.validatePath(htmlUrl);
        } catch (IOException ignored) {
            webView.loadUrl(htmlUrl);
            return;
        }
        try {
            if (!TaskExecutor.runInBackground(() -> {
                    String html;
                    try {
                        html = FileStore.readText(33554432, htmlUrl);
                    } catch (IOException e) {
                        // A read failure goes to onPageLoaded, which fires close if this URL is
                        // still current.
                        TaskExecutor.runOnMain(() -> onPageLoaded(htmlUrl));
                        return;
                    }
                    final String pageHtml = html;

                    TaskExecutor.runOnMain(() -> {
                        // currentUrl is checked again on the main thread because it may have
                        // changed during the read.
                        if (webView != null && TextUtils.equals(currentUrl, htmlUrl)) {
                            webView.loadDataWithBaseURL(htmlUrl, pageHtml, "text/html", "UTF-8", null);
                        }
                    });
                })) {
                // Reached when runInBackground returns false; the task never ran, so close is
                // fired for a still-current URL.
                if (TextUtils.equals(currentUrl, htmlUrl)) {
                    fireEvent(closeEventId);
                }
                return;
            }
        } catch (RuntimeException e) {
            // A RuntimeException from scheduling is handled the same way as a refused task.
            if (TextUtils.equals(currentUrl, htmlUrl)) {
                fireEvent(closeEventId);
            }
        }
    }

    public void markReady() {
        // Kept in a local so the mute callback applies to the view seen now, even if the field
        // changes.
        MRAIDWebView webView = this.webView;
        // readyNotified keeps the first ready event to once per controller, while the mute query
        // runs on every call.
        if (!readyNotified) {
            readyNotified = true;
            fireEvent(readyEventId);
        }
        if (webView == null) {
            return;
        }
        webView.queryGameMuted(muted -> {
            applyVisibility(webView, muted);
        });
    }

    /**
     * Skips toggling a destroyed view, then dispatches {readyEventId, 1 if muted else 0, 2}.
     */
    public void applyVisibility(MRAIDWebView webView, boolean muted) {
        visible = muted;
        if (webView != null && !webView.destroyed) {
            if (muted) {
                webView.muteGame();
            } else {
                webView.unmuteGame();
            }
        }
        if (readyEventId >= 0) {
            DirichletRuntime.getInstance().dispatch(1, new int[]{readyEventId, muted ? 1 : 0, 2}, null);
        }
    }

    /**
     * Negative ids are not dispatched; the payload is {eventId, -1, -1}.
     */
    public static void fireEvent(int eventId) {
        if (eventId >= 0) {
            DirichletRuntime.getInstance().dispatch(1, new int[]{eventId, -1, -1}, null);
        }
    }

    public void onPageLoaded(String htmlUrl) {
        if (TextUtils.equals(currentUrl, htmlUrl)) {
            fireEvent(closeEventId);
        }
    }
}
