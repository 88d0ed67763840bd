package com.tapsdk.tapad.internal.runtime.view;

import com.tapsdk.tapad.internal.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * LottieUrlView's cache of processed animation JSON, used on the main thread.
 */
public final class UrlCache {

    /** What may follow the resource URL prefix: a file name that ends in .json. */
    public static final Pattern RESOURCE_SUFFIX_PATTERN = Pattern.compile("[^/?#]+\\.json");

    public interface Callback {
        void onResult(String json);
    }

    public final HashMap<String, String> entries = new HashMap<>();
    public final HashMap<String, ArrayList<Callback>> waiting = new HashMap<>();

    public void fetch(String url, Callable<String> loader, Callback callback) {
        String held = entries.get(url);
        if (held != null) {
            callback.onResult(held);
            return;
        }
        ArrayList<Callback> callbacks = waiting.get(url);
        // A load of this URL is already running: wait for its result.
        if (callbacks != null) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        waiting.put(url, callbacks);
        boolean started = TaskExecutor.runInBackground(() -> {
            String json;
            try {
                json = loader.call();
            } catch (Exception e) {
                json = null;
            }
            String result = json;
            TaskExecutor.runOnMain(() -> deliver(url, result));
        });
        if (!started) {
            deliver(url, null);
        }
    }

    private void deliver(String url, String json) {
        if (json != null) {
            entries.put(url, json);
        }
        ArrayList<Callback> callbacks = waiting.remove(url);
        if (callbacks != null) {
            for (Callback callback : callbacks) {
                callback.onResult(json);
            }
        }
    }

    public void invalidate(String url, String json) {
        if (json != null && json.equals(entries.get(url))) {
            entries.remove(url);
        }
    }
}
