package com.tapsdk.tapad.internal.runtime.image;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onResult(ImageTask task, Bitmap bitmap, Exception error);
}
