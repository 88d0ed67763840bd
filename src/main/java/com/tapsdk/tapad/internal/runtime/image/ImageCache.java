package com.tapsdk.tapad.internal.runtime.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.FileStore;
import com.tapsdk.tapad.internal.utils.TaskExecutor;

import java.io.IOException;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads images into views off the main thread and keeps decoded bitmaps in memory, keyed by URI
 * or by the key of given bytes. A view shows only the result of its latest task.
 */
public final class ImageCache {

    private static final String TAG = "DirichletImage";
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The latest task of each view; touched on the main thread only. */
    private static final WeakHashMap<ImageView, ImageTask> TASKS = new WeakHashMap<>();

    private ImageCache() {
    }

    public static ImageTask load(ImageView view, ImageSource source, ImageOptions options, ImageCallback callback) {
        ImageTask task = new ImageTask(view, source, callback);
        ImageTask previous = TASKS.put(view, task);
        if (previous != null) {
            previous.cancelled = true;
        }
        Bitmap cached = MEMORY.get(source.key);
        if (cached != null) {
            // Even a cached bitmap is delivered later, so the caller holds the task first.
            TaskExecutor.runOnMain(() -> deliver(task, cached, null));
            return task;
        }
        boolean started = TaskExecutor.runInBackground(() -> {
            try {
                Bitmap bitmap = decode(source);
                MEMORY.put(source.key, bitmap);
                TaskExecutor.runOnMain(() -> deliver(task, bitmap, null));
            } catch (Exception e) {
                TaskExecutor.runOnMain(() -> deliver(task, null, e));
            }
        });
        if (!started) {
            TaskExecutor.runOnMain(() -> deliver(task, null, new IOException("图片任务无法提交")));
        }
        return task;
    }

    private static Bitmap decode(ImageSource source) throws IOException {
        byte[] bytes = source.bytes;
        if (bytes == null && source.key.startsWith("https://")) {
            try (Response response = HTTP_CLIENT.newCall(new Request.Builder().url(source.key).build()).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("图片下载失败: " + response.code());
                }
                bytes = body.bytes();
            }
        }
        Bitmap bitmap = bytes != null
                ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
                : BitmapFactory.decodeFile(FileStore.resolve(source.key).getPath());
        if (bitmap == null) {
            throw new IOException("图片无法解码: " + source.key);
        }
        return bitmap;
    }

    private static void deliver(ImageTask task, Bitmap bitmap, Exception error) {
        if (task.cancelled || TASKS.get(task.view) != task) {
            return;
        }
        TASKS.remove(task.view);
        if (bitmap != null) {
            task.view.setImageBitmap(bitmap);
        }
        task.callback.onResult(task, bitmap, error);
    }

    /** Drops the view's task; it calls back no more. */
    public static void cancel(ImageView view) {
        ImageTask task = TASKS.remove(view);
        if (task != null) {
            task.cancelled = true;
        }
    }

    public static void evict(String uri) {
        MEMORY.remove(uri);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
