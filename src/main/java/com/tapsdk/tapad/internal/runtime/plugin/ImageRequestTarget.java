package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.image.ImageCache;
import com.tapsdk.tapad.internal.runtime.image.ImageCallback;
import com.tapsdk.tapad.internal.runtime.image.ImageOptions;
import com.tapsdk.tapad.internal.runtime.image.ImageSource;
import com.tapsdk.tapad.internal.runtime.image.ImageTask;

public final class ImageRequestTarget implements View.OnAttachStateChangeListener {

    public final EventDispatcher owner;

    /**
     * Unique per instance, drawn from a shared counter, and sent in event arrays to tell loads
     * apart.
     */
    public final int requestId;

    public final int slot;
    public final ImageView imageView;
    public final String uri;
    public final ImageOptions options;

    /**
     * Event id dispatched once after the first successful load; a negative value disables it.
     */
    public int completeToken;

    /**
     * When true, load ignores view visibility and a detach does not drop the in-flight request.
     */
    public boolean skipVisibilityCheck;
    public boolean released;
    public boolean failed;
    public boolean completeReported;
    /**
     * When set, cancel puts contentDescription back on the view, and a detach keeps the load
     * running.
     */
    public boolean restoreDescription;
    public CharSequence contentDescription;
    /**
     * The in-flight task: while non-null, load does nothing, and results from any other task are
     * ignored.
     */
    public ImageTask request;

    public ImageRequestTarget(
            EventDispatcher owner,
            int slot,
            ImageView imageView,
            String uri,
            ImageOptions options,
            int completeToken,
            boolean skipVisibilityCheck
    ) {
        this.owner = owner;
        this.requestId = EventDispatcher.requestIdCounter.getAndIncrement();
        this.slot = slot;
        this.imageView = imageView;
        this.uri = uri;
        this.options = options;
        this.completeToken = completeToken;
        this.skipVisibilityCheck = skipVisibilityCheck;
    }

    public void start() {
        // The listener goes on before the first load, so a load skipped now is retried on a later
        // attach.
        imageView.addOnAttachStateChangeListener(this);
        load();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        load();
    }

    public void load() {
        // Skips when released, replaced in the slot (either target or view), already failed with a
        // failure event registered, already loading, or not visible unless skipVisibilityCheck is
        // set. A failure with no failure event id is therefore retried on the next attach.
        if (released || owner.imageTargets.get(slot) != this || owner.imageViews.get(slot) != imageView || failed && owner.imageEvents.get(slot) != null && owner.imageEvents.get(slot).failureEventId >= 0 || request != null || !skipVisibilityCheck && !owner.isViewVisible(imageView)) {
            return;
        }

        ImageCallback callback = this::onImageResult;
        if (Log.isLoggable("DirichletImage", Log.DEBUG)) {
            ImageCache.logDebug("uri:".concat(uri == null ? "" : uri));
        }
        if (uri.startsWith("asset://")) {
            String assetKey = uri.substring(8);
            byte[] bytes = DirichletRuntime.getInstance().readAsset(assetKey);
            if (bytes != null) {
                request = ImageCache.load(
                        imageView,
                        ImageSource.fromBytes("bundle:core:" + assetKey, bytes),
                        options,
                        callback
                );
            } else {
                // A missing asset marks the target failed and reports failure at once; no request
                // is set, so no callback follows.
                failed = true;
                ImageEventIds events = owner.imageEvents.get(slot);
                if (events != null && events.failureEventId >= 0 && owner.runtime != null) {
                    owner.runtime.dispatch(1, new int[]{events.failureEventId, slot, requestId}, null);
                }
            }
            return;
        }

        request = ImageCache.load(imageView, ImageSource.fromUri(uri), options, callback);
    }

    public void onImageResult(ImageTask task, Bitmap bitmap, Exception error) {
        // Drops stale callbacks from a replaced target, an older task or a released target.
        if (owner.imageTargets.get(slot) != this || request != task || released) {
            return;
        }

        // Counts as failed on an error, or when the bitmap is null and the view has no drawable; a
        // null bitmap over an existing drawable counts as success.
        failed = error != null || bitmap == null && imageView.getDrawable() == null;
        ImageEventIds events = owner.imageEvents.get(slot);
        if (events != null) {
            int resultToken = failed ? events.failureEventId : events.successEventId;
            if (resultToken >= 0 && owner.runtime != null) {
                owner.runtime.dispatch(1, new int[]{resultToken, slot, requestId}, null);
            }
        }
        // completeReported keeps the complete token to one dispatch per target, even across
        // reloads.
        if (!failed && !completeReported && completeToken >= 0 && owner.runtime != null) {
            completeReported = true;
            owner.runtime.dispatch(1, new int[]{completeToken, -1, -1}, null);
        }
    }

    /**
     * Runs only once. The release event is dispatched before the listener is removed and the cache
     * load cancelled.
     */
    public void cancel() {
        if (released) {
            return;
        }

        released = true;
        if (restoreDescription) {
            imageView.setContentDescription(contentDescription);
        }
        ImageEventIds events = owner.imageEvents.get(slot);
        if (events != null && events.releaseEventId >= 0 && owner.runtime != null) {
            owner.runtime.dispatch(1, new int[]{events.releaseEventId, slot, requestId}, null);
        }
        imageView.removeOnAttachStateChangeListener(this);
        ImageCache.cancel(imageView);
        request = null;
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Drops only visibility-checked loads; clearing request lets the next
        // onViewAttachedToWindow start a fresh load.
        if (!skipVisibilityCheck && request != null && !restoreDescription) {
            if (Log.isLoggable("DirichletImage", Log.DEBUG)) {
                ImageCache.logDebug("uri:".concat(uri == null ? "" : uri));
            }
            ImageCache.cancel(imageView);
            request = null;
        }
    }
}
