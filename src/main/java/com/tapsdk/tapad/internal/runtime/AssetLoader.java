/*
 * Receives encoded asset commands, runs each on a four-thread daemon pool, and sends at most one
 * encoded result per task to the listener. handleMessage parses a payload and then either cancels
 * a tracked task, evicts a cached image, or registers a new TaskHandle under the task id and
 * queues runTask. runTask sends the task by type to an HTTPS download, a local file check or a
 * one-byte HTTPS range request, and the first two validate content through probeAsset. The
 * TaskHandle is shared by the worker, the cancel path and, for HTML, the main thread; its lock
 * guards publishing the running thread, call, retriever or latch, and its reported flag keeps
 * reporting to one result.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.tapsdk.tapad.internal.runtime.image.ImageCache;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class AssetLoader {
    public final Context context;
    public final AssetListener listener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor;
    public final OkHttpClient httpClient;
    /**
     * Live tasks keyed by id; a request whose id is already present is dropped, and each worker
     * removes only its own handle when it finishes.
     */
    public final ConcurrentHashMap<Long, TaskHandle> tasks = new ConcurrentHashMap<>();
    /**
     * Read under the handleMessage lock; once true, every later payload is ignored.
     */
    public boolean closed;

    public AssetLoader(Context context, AssetListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Shared by the thread factory to give workers the numbered names 1, 2, 3 and so on.
        final AtomicInteger count = new AtomicInteger(1);
        this.executor = Executors.newFixedThreadPool(
                4,
                r -> {
                    Thread thread = new Thread(r, "DirichletAsset-" + count.getAndIncrement());
                    thread.setDaemon(true);
                    return thread;
                }
        );
        // Retries and redirects are off so a 3xx reaches the download methods, which return the
        // Location as a status 2 result instead of following it.
        this.httpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * Synchronized so parsing, cancellation and registration are ordered against each other; a
     * payload whose parse throws a RuntimeException is dropped with no result.
     */
    public final synchronized void handleMessage(byte[] payload) {
        if (closed) {
            return;
        }
        final AssetTask task;
        try {
            task = AssetTask.parse(payload);
        } catch (RuntimeException ignored) {
            return;
        }
        if (task.type == 4) {
            // Removing the entry first means the cancelled worker's final tasks.remove(id, handle)
            // finds nothing to remove.
            TaskHandle taskHandle = tasks.remove(task.id);
            if (taskHandle != null) {
                taskHandle.cancel();
            }
            return;
        }
        if (task.type == 5) {
            // No result is sent for an eviction.
            ImageCache.evict(task.source);
            return;
        }
        TaskHandle handle = new TaskHandle();
        // A second request for an id still in flight is ignored, e.g. two type 1 payloads with id
        // 7 queue only one worker.
        if (tasks.putIfAbsent(task.id, handle) != null) {
            return;
        }
        executor.execute(() -> runTask(task, handle));
    }

    /**
     * Runs on a pool thread: publishes the current thread on the handle, dispatches by type and
     * reports one result unless the task was cancelled. terminalStatus starts at 3 for thrown
     * failures and becomes 6 when storage exhaustion is found in the cause chain.
     */
    public final void runTask(AssetTask task, TaskHandle handle) {
        int terminalStatus = 3;
        Thread current = Thread.currentThread();
        // Checking cancelled and publishing the thread under one lock means a cancel either comes
        // first, so the worker exits without reporting, or comes after the thread is visible.
        synchronized (handle) {
            if (handle.cancelled.get()) {
                return;
            }
            handle.thread = current;
        }
        try {
            AssetResult result;
            switch (task.type) {
                case 1:
                    result = downloadRemote(task, handle);
                    break;
                case 2:
                    result = loadLocal(task, handle);
                    break;
                case 3:
                    result = requestRemote(task, handle);
                    break;
                default:
                    // Unknown types produce status 4 with HTTP code 0.
                    result = AssetResult.failure(task.id, 4, 0);
                    break;
            }
            // Cancelled tasks report nothing, and compareAndSet lets only one of the result paths
            // report.
            if (!handle.cancelled.get() && handle.reported.compareAndSet(false, true)) {
                // Status 2 carries a redirect target, so both the source and the target are
                // checked.
                if (result.status == 2) {
                    checkHost(task.source);
                    checkHost(result.location);
                } else if (result.status != 1) {
                    checkHost(task.source);
                }
                listener.onResult(result.encode());
            }
        } catch (SizeLimitException e) {
            // Thrown by the Content-Length check or by writeStream once counted bytes pass
            // maxBytes; reported as status 7.
            checkHost(task.source);
            if (!handle.cancelled.get() && handle.reported.compareAndSet(false, true)) {
                listener.onResult(AssetResult.failure(task.id, 7, 0).encode());
            }
        } catch (Throwable e) {
            // Storage exhaustion anywhere in the cause chain is reported with its own status.
            for (Throwable cur = e; cur != null; cur = cur.getCause()) {
                // For example, an IOException wrapping a cause whose message is "No space left on
                // device" gives status 6; any other failure keeps 3.
                String message = cur.getMessage();
                if (message != null && (message.contains("ENOSPC")
                        || message.toLowerCase(Locale.US).contains("no space left"))) {
                    terminalStatus = 6;
                    break;
                }
            }
            checkHost(task.source);
            logError(e);
            if (!handle.cancelled.get() && handle.reported.compareAndSet(false, true)) {
                listener.onResult(AssetResult.failure(task.id, terminalStatus, 0).encode());
            }
        } finally {
            handle.clearThread(current);
            // A cancelled task's staged file is deleted, and deletion errors are ignored; skipped
            // when stagingPath is empty.
            if (handle.cancelled.get() && !task.stagingPath.isEmpty()) {
                try {
                    FileStore.resolve(task.stagingPath).delete();
                } catch (IOException ignored) {
                }
            }
            // The two-argument remove deletes the entry only if it still maps to this handle, so a
            // newer task registered under the same id after a cancel is left in place.
            tasks.remove(task.id, handle);
        }
    }

    /**
     * Downloads an https source into the staging file under a byte cap and a call timeout, then
     * probes the file. Returns status 1 with size, dimensions, duration and MIME; status 2 with a
     * Location; or failures: 3 for a non-https source or missing body, 4 for a failed probe, 5
     * when cancelled before the call, 8 for a non-2xx code or unusable redirect.
     */
    public final AssetResult downloadRemote(AssetTask task, TaskHandle handle)
            throws IOException, SizeLimitException, InterruptedException {
        if (!"https".equalsIgnoreCase(Uri.parse(task.source).getScheme())) {
            return AssetResult.failure(task.id, 3, 0);
        }
        // Clamps the overall timeout to 1..300000 ms, e.g. 0 becomes 1 and 500000 becomes 300000;
        // with 45000, connect is 20000 and read 45000.
        long timeout = Math.max(1L, Math.min(task.timeoutMs, 300000L));
        OkHttpClient client = httpClient.newBuilder()
                .addInterceptor(new TimeoutInterceptor(timeout, TimeUnit.MILLISECONDS))
                .connectTimeout(Math.min(timeout, 20000L), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(timeout, 60000L), TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(new Request.Builder().url(task.source).get().build());
        // The call is published only if not yet cancelled; a cancel seen here cancels the
        // unstarted call and returns status 5.
        synchronized (handle) {
            if (handle.cancelled.get()) {
                call.cancel();
                return AssetResult.failure(task.id, 5, 0);
            }
            handle.call = call;
        }
        try (Response response = call.execute()) {
            int code = response.code();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = response.header("Location", "");
                // A Location that is empty, longer than 4096 UTF-8 bytes or holds control
                // characters is discarded, turning the redirect into status 8 with its HTTP code.
                if (location == null || location.isEmpty()
                        || location.getBytes(StandardCharsets.UTF_8).length > 4096
                        || hasControlChars(location)) {
                    location = "";
                }
                return location.isEmpty()
                        ? AssetResult.failure(task.id, 8, code)
                        : new AssetResult(2, task.id, code, 0, 0, 0, 0, location, "");
            }
            if (code < 200 || code > 299) {
                return AssetResult.failure(task.id, 8, code);
            }
            ResponseBody body = response.body();
            if (body == null) {
                return AssetResult.failure(task.id, 3, code);
            }
            // contentLength is -1 when the length is unknown, so this early check applies only to
            // declared lengths; writeStream enforces the cap on the bytes actually read.
            if (body.contentLength() > task.maxBytes) {
                throw new SizeLimitException();
            }
            File stagedFile = FileStore.resolve(task.stagingPath);
            // writeStream throws on an empty body, which ends in a status 3 or 6 failure.
            long bytes = writeStream(body.byteStream(), stagedFile, task.maxBytes, handle);
            ProbeResult probeResult = probeAsset(task.assetKind, stagedFile, task.stagingPath, task.timeoutMs, handle);
            if (!probeResult.valid) {
                return AssetResult.failure(task.id, 4, code);
            }
            // The Content-Type header takes precedence; the probed type is used only when the
            // header is absent, e.g. "image/png; q=1" gives "image/png".
            String mime = parseMimeType(response.header("Content-Type", probeResult.mimeType));
            return new AssetResult(
                    1,
                    task.id,
                    code,
                    probeResult.width,
                    probeResult.height,
                    bytes,
                    probeResult.durationMs,
                    "",
                    mime
            );
        } finally {
            // Runs on every path after the call was published, including thrown exceptions.
            handle.clearCall(call);
        }
    }

    // Checks a remote asset with a single-byte range request instead of downloading it.
    public final AssetResult requestRemote(AssetTask task, TaskHandle handle)
            throws IOException {
        // A non-https source gives status 4 here, versus 3 in downloadRemote. On success only the
        // HTTP code and MIME are filled, e.g. 206 for a satisfied range or 200 when the server
        // ignores Range.
        if (!"https".equalsIgnoreCase(Uri.parse(task.source).getScheme())) {
            return AssetResult.failure(task.id, 4, 0);
        }
        long timeout = Math.max(1L, Math.min(task.timeoutMs, 300000L));
        OkHttpClient client = httpClient.newBuilder()
                .addInterceptor(new TimeoutInterceptor(timeout, TimeUnit.MILLISECONDS))
                .connectTimeout(Math.min(timeout, 20000L), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(timeout, 60000L), TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(new Request.Builder().url(task.source)
                .header("Range", "bytes=0-0").get().build());
        synchronized (handle) {
            if (handle.cancelled.get()) {
                call.cancel();
                return AssetResult.failure(task.id, 5, 0);
            }
            handle.call = call;
        }
        int code;
        String mime;
        try (Response response = call.execute()) {
            code = response.code();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = response.header("Location", "");
                if (location == null || location.isEmpty()
                        || location.getBytes(StandardCharsets.UTF_8).length > 4096
                        || hasControlChars(location)) {
                    location = "";
                }
                return location.isEmpty()
                        ? AssetResult.failure(task.id, 8, code)
                        : new AssetResult(2, task.id, code, 0, 0, 0, 0, location, "");
            }
            if (code < 200 || code > 299) {
                return AssetResult.failure(task.id, 8, code);
            }
            mime = parseMimeType(response.header("Content-Type", ""));
        } finally {
            handle.clearCall(call);
        }
        // Cancellation during the request is detected after the response is closed and reported as
        // status 5 with the HTTP code.
        if (handle.cancelled.get()) {
            return AssetResult.failure(task.id, 5, code);
        }
        return new AssetResult(
                1,
                task.id,
                code,
                0,
                0,
                0,
                0,
                "",
                mime
        );
    }

    /**
     * Validates an existing stored file instead of fetching one: not a regular file, empty or over
     * maxBytes gives status 4, and a success carries HTTP code 0 and byte count 0.
     */
    public final AssetResult loadLocal(AssetTask task, TaskHandle handle)
            throws IOException, InterruptedException {
        File assetFile = FileStore.resolve(task.source);
        if (!assetFile.isFile() || assetFile.length() <= 0 || assetFile.length() > task.maxBytes) {
            return AssetResult.failure(task.id, 4, 0);
        }
        ProbeResult probeResult = probeAsset(task.assetKind, assetFile, task.source, task.timeoutMs, handle);
        if (!probeResult.valid) {
            return AssetResult.failure(task.id, 4, 0);
        }
        return new AssetResult(
                1,
                task.id,
                0,
                probeResult.width,
                probeResult.height,
                0,
                probeResult.durationMs,
                "",
                parseMimeType(probeResult.mimeType)
        );
    }

    /**
     * Category 1 reads bitmap bounds, 2 video metadata, 4 JSON with w and h, 5 renders HTML, 6 is
     * accepted as zip without inspection, and any other category is invalid.
     */
    public final ProbeResult probeAsset(int category, File assetFile, String source, long timeoutMs, TaskHandle handle)
            throws IOException, InterruptedException {
        switch (category) {
            case 1: {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding reads the header without allocating pixels; a failed decode
                // leaves outWidth at -1, which Math.max turns into 0 and an invalid result.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(assetFile.getAbsolutePath(), options);
                return new ProbeResult(options.outWidth > 0 && options.outHeight > 0,
                        Math.max(0, options.outWidth), Math.max(0, options.outHeight), 0, parseMimeType(options.outMimeType));
            }
            case 2: {
                String target = assetFile.getAbsolutePath();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // The retriever is published under the handle lock; if already cancelled it is
                // released at once and the probe is invalid.
                synchronized (handle) {
                    if (handle.cancelled.get()) {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                        return new ProbeResult(false, 0, 0, 0, "");
                    }
                    handle.retriever = retriever;
                }
                try {
                    if (target.startsWith("https://")) {
                        retriever.setDataSource(target, new HashMap<>());
                    } else {
                        retriever.setDataSource(target);
                    }
                    String widthValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    int width = 0;
                    try {
                        // Missing metadata comes back null, parseInt throws and the value stays 0,
                        // so a file with no video dimensions or no duration is invalid.
                        width = Math.max(0, Integer.parseInt(widthValue));
                    } catch (Exception ignored) {
                    }
                    String heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    int height = 0;
                    try {
                        height = Math.max(0, Integer.parseInt(heightValue));
                    } catch (Exception ignored) {
                    }
                    String durationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long duration = 0;
                    try {
                        duration = Math.max(0, Long.parseLong(durationValue));
                    } catch (Exception ignored) {
                    }
                    return new ProbeResult(width > 0 && height > 0 && duration > 0, width, height, duration, "video/*");
                } catch (RuntimeException e) {
                    return new ProbeResult(false, 0, 0, 0, "");
                } finally {
                    handle.clearRetriever(retriever);
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
            case 5:
                return probeHtml(assetFile, source, timeoutMs, handle);
            case 6:
                return new ProbeResult(true, 0, 0, 0, "application/zip");
            case 4:
                try {
                    // JSON is capped at 4 MiB and decoded strictly, so malformed UTF-8 throws and
                    // is caught below as an invalid probe.
                    byte[] bytes = readFileBytes(assetFile, 4 * 1024 * 1024);
                    JSONObject object = new JSONObject(StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(java.nio.ByteBuffer.wrap(bytes)).toString());
                    // Both dimensions must be positive, e.g. {"w":300,"h":0} is invalid.
                    int width = object.optInt("w", 0);
                    int height = object.optInt("h", 0);
                    return new ProbeResult(width > 0 && height > 0, width, height, 0, "application/json");
                } catch (Exception e) {
                    return new ProbeResult(false, 0, 0, 0, "");
                }
            default:
                return new ProbeResult(false, 0, 0, 0, "");
        }
    }

    /**
     * Strictly decodes up to 32 MiB of HTML, renders it in a WebView on the main thread and waits
     * on a latch for min(clamped timeout, 15000) ms, e.g. timeoutMs 60000 waits 15000. Valid only
     * if the latch is released in time and renderSuccess was set.
     */
    public final ProbeResult probeHtml(File assetFile, String source, long timeoutMs, TaskHandle handle)
            throws IOException, InterruptedException {
        byte[] bytes = readFileBytes(assetFile, 32 * 1024 * 1024);
        String html = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean renderSuccess = new AtomicBoolean(false);
        // One-element array lets the main-thread lambdas hand the created WebView back for
        // destruction.
        WebView[] webViewRef = new WebView[1];
        synchronized (handle) {
            if (handle.cancelled.get()) {
                return new ProbeResult(false, 0, 0, 0, "text/html");
            }
            // The latch is published unless already cancelled; a prior cancel returns an invalid
            // result typed text/html.
            handle.latch = latch;
        }
        try {
            mainHandler.post(() -> renderHtml(latch, handle, webViewRef, renderSuccess, source, html));
            boolean finished = latch.await(
                    Math.min(Math.max(1L, Math.min(timeoutMs, 300000L)), 15000L),
                    TimeUnit.MILLISECONDS
            );
            return new ProbeResult(finished && renderSuccess.get(), 0, 0, 0, "text/html");
        } finally {
            // Releasing the latch here makes a renderHtml that has not run yet return without
            // creating a WebView, since it checks the count first.
            latch.countDown();
            handle.clearLatch(latch);
            // Posted to the main looper after the render post, so it runs after renderHtml and
            // sees any WebView it stored.
            mainHandler.post(() -> {
                WebView webView = webViewRef[0];
                webViewRef[0] = null;
                if (webView != null) {
                    webView.destroy();
                }
            });
        }
    }

    /**
     * Runs on the main thread; skips work if the worker already gave up or the task was cancelled.
     */
    public final void renderHtml(CountDownLatch latch, TaskHandle handle, WebView[] webViewRef,
                            AtomicBoolean renderSuccess, String source, String html) {
        if (latch.getCount() == 0 || handle.cancelled.get()) {
            return;
        }
        try {
            WebView webView = new WebView(context);
            webViewRef[0] = webView;
            webView.getSettings().setJavaScriptEnabled(true);
            // JavaScript runs but file access is off; source is the base URL, so relative
            // references resolve against it.
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.setWebViewClient(new RenderClient(latch, renderSuccess, webViewRef));
            webView.loadDataWithBaseURL(source, html, "text/html", "UTF-8", null);
        } catch (RuntimeException e) {
            logError(e);
            // Releasing the latch on a construction failure ends the worker's wait early with
            // renderSuccess still false.
            latch.countDown();
        }
    }

    /**
     * Copies in 32 KiB chunks, checking cancellation before each read and counting bytes before
     * writing; with maxBytes 100000, the fourth chunk brings the total to 131072 and throws before
     * it is written. On an IO error or the limit, the target is deleted before rethrowing.
     */
    public static long writeStream(InputStream source, File target, long maxBytes, TaskHandle handle)
            throws IOException, SizeLimitException {
        File parent = target.getParentFile();
        // The staging directory must already exist; it is not created here.
        if (parent == null || !parent.isDirectory()) {
            throw new IOException("missing staging root");
        }
        long total = 0;
        try (InputStream input = new BufferedInputStream(source);
             FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[32 * 1024];
            while (true) {
                if (handle.cancelled.get()) {
                    throw new IOException("cancelled");
                }
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                total += count;
                if (total > maxBytes) {
                    throw new SizeLimitException();
                }
                output.write(buffer, 0, count);
            }
            output.flush();
            // Syncs the file to storage before returning; a storage error here surfaces as an
            // IOException that runTask can classify as status 6.
            output.getFD().sync();
        } catch (IOException | SizeLimitException e) {
            target.delete();
            throw e;
        }
        if (total <= 0) {
            throw new IOException("empty asset");
        }
        return total;
    }

    /**
     * Reads a whole file of 1..maxBytes bytes, looping because read may return fewer bytes than
     * asked; a file shorter than its reported length throws.
     */
    public static byte[] readFileBytes(File file, int maxBytes) throws IOException {
        if (!file.isFile() || file.length() <= 0 || file.length() > maxBytes) {
            throw new IOException("invalid local asset");
        }
        // The cast cannot overflow because the length was checked against an int maxBytes.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < bytes.length) {
                int count = input.read(bytes, offset, bytes.length - offset);
                if (count < 0) {
                    throw new IOException("truncated local asset");
                }
                offset += count;
            }
        }
        return bytes;
    }

    public static String parseMimeType(String contentType) {
        // Keeps the part before the first ';', trimmed and lower-cased: " Text/HTML;
        // charset=utf-8" gives "text/html". Null, empty, control characters or over 128 bytes give
        // "".
        String value = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        if (value.isEmpty() || hasControlChars(value) || value.getBytes(StandardCharsets.UTF_8).length > 128) {
            return "";
        }
        return value;
    }

    public static boolean hasControlChars(String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Matches C0 controls and DEL, so a CR or LF inside a Location or Content-Type is
            // rejected.
            if (ch <= 0x1f || ch == 0x7f) {
                return true;
            }
        }
        return false;
    }

    // Parses and lower-cases the host; the result is not used.
    public static void checkHost(String value) {
        try {
            String host = Uri.parse(value).getHost();
            if (host != null && !host.isEmpty()) {
                host.toLowerCase(Locale.US);
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Builds a summary of up to four levels of the cause chain; the summary is not used.
    public static void logError(Throwable throwable) {
        StringBuilder summary = new StringBuilder();
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < 4) {
            if (summary.length() > 0) summary.append("->");
            String name = current.getClass().getSimpleName();
            if (name.isEmpty()) name = current.getClass().getName();
            summary.append(name);
            Throwable cause = current.getCause();
            // Stops on a cause that refers to itself, and the depth limit ends long chains after
            // four entries.
            if (cause == current) break;
            current = cause;
            depth++;
        }
    }
}
