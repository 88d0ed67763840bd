package com.tapsdk.tapad.internal.runtime;

import android.media.MediaMetadataRetriever;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

/**
 * What a running task holds, so that a cancel can reach it; guarded by the handle's own lock.
 */
public final class TaskHandle {

    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final AtomicBoolean reported = new AtomicBoolean();
    public Thread thread;
    public Call call;
    public MediaMetadataRetriever retriever;
    public CountDownLatch latch;

    public synchronized void cancel() {
        cancelled.set(true);
        if (call != null) {
            call.cancel();
        }
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (latch != null) {
            latch.countDown();
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    public synchronized void clearThread(Thread value) {
        if (thread == value) {
            thread = null;
        }
    }

    public synchronized void clearCall(Call value) {
        if (call == value) {
            call = null;
        }
    }

    public synchronized void clearRetriever(MediaMetadataRetriever value) {
        if (retriever == value) {
            retriever = null;
        }
    }

    public synchronized void clearLatch(CountDownLatch value) {
        if (latch == value) {
            latch = null;
        }
    }
}
