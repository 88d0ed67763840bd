package com.tapsdk.tapad.internal.runtime.plugin.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tapsdk.tapad.internal.runtime.file.CacheFileResolver;
import com.tapsdk.tapad.internal.runtime.install.InstallBridge;
import com.tapsdk.tapad.internal.utils.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the APK that a landing page offers into the app's cache, where CacheFileResolver finds
 * it, checks it against the ad's size and MD5, and hands a sound file to the install host.
 */
public final class ApkDownloader {

    private static final String TAG = "ApkDownloader";
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    public final Activity activity;
    public final View root;
    public final String packageName;
    public final String appName;
    public final String apkMd5;
    public final long apkSize;
    public final int apkVerifyType;
    public final int instanceId;
    public final int surfaceId;
    public final int sessionId;
    public volatile boolean released;
    /** The running download, or null; touched on the main thread. */
    public Call call;

    public ApkDownloader(Activity activity, View root, String packageName, String appName, String apkMd5,
                         long apkSize, int apkVerifyType, int instanceId, int surfaceId, int sessionId) {
        this.activity = activity;
        this.root = root;
        this.packageName = packageName;
        this.appName = appName;
        this.apkMd5 = apkMd5;
        this.apkSize = apkSize;
        this.apkVerifyType = apkVerifyType;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.sessionId = sessionId;
    }

    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // One download at a time, and only over https.
        if (released || call != null || url == null || !url.startsWith("https://")) {
            return;
        }
        Request.Builder request = new Request.Builder().url(url);
        if (!TextUtils.isEmpty(userAgent)) {
            request.header("User-Agent", userAgent);
        }
        String name = InstallBridge.packagePattern.matcher(packageName).matches() ? packageName : "download-" + sessionId;
        File target = new File(CacheFileResolver.directory(activity), name + ".apk");
        Call started = HTTP_CLIENT.newCall(request.build());
        call = started;
        if (!TaskExecutor.runInBackground(() -> download(started, target))) {
            call = null;
        }
    }

    private void download(Call download, File target) {
        File part = new File(target.getPath() + ".part");
        boolean sound;
        try (Response response = download.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("下载失败: " + response.code());
            }
            part.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            sound = (apkSize <= 0 || part.length() == apkSize)
                    && (TextUtils.isEmpty(apkMd5) || apkMd5.equalsIgnoreCase(CacheFileResolver.md5(part)))
                    && part.renameTo(target);
        } catch (IOException e) {
            Log.w(TAG, "APK 下载失败", e);
            sound = false;
        }
        if (!sound) {
            part.delete();
            target.delete();
        }
        boolean install = sound;
        TaskExecutor.runOnMain(() -> {
            call = null;
            if (install && !released) {
                new InstallBridge(activity, new Handler(Looper.getMainLooper())).launchInstallActivity(target, sessionId);
            }
        });
    }

    public void release() {
        released = true;
        Call running = call;
        call = null;
        if (running != null) {
            running.cancel();
        }
    }
}
