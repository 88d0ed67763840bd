package com.tapsdk.tapad.internal.runtime.image;

import android.widget.ImageView;

/**
 * One load of an image into a view.
 */
public final class ImageTask {

    public final ImageView view;
    public final ImageSource source;
    public final ImageCallback callback;
    public volatile boolean cancelled;

    ImageTask(ImageView view, ImageSource source, ImageCallback callback) {
        this.view = view;
        this.source = source;
        this.callback = callback;
    }
}
