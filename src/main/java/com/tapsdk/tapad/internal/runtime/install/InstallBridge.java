/*
 * Routes integer commands from the runtime to install work on Android. The commands start an APK
 * install through a translucent stub activity, subscribe or unsubscribe to package added/replaced
 * broadcasts, and check whether a package is installed. Broadcast receivers are kept in a
 * SparseArray keyed by session token, so each token has at most one live registration and a new
 * subscription replaces the old one. An install request is parsed from JSON and resolved to a
 * file, and then the activity launch is posted to the handler. If the launch fails, the failure
 * goes back to the runtime through dispatch.
 */
package com.tapsdk.tapad.internal.runtime.install;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tapsdk.tapad.internal.platform.ActivityTracker;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.file.CacheFileResolver;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class InstallBridge {
    /**
     * Action codes accepted by handleCommand; any other code returns -1.
     */
    private static final int ACTION_START_INSTALL = 1;
    private static final int ACTION_SUBSCRIBE = 2;
    private static final int ACTION_UNSUBSCRIBE = 3;
    private static final int ACTION_CHECK_PACKAGE = 4;

    /**
     * Failure code placed third in the event array dispatched when the install activity cannot be
     * started.
     */
    private static final int FAIL_ACTIVITY_STARTER = 7;

    /**
     * Upper bound on the JSON payload length for startInstallFromJson, 65536 characters.
     */
    private static final int MAX_REQUEST_LENGTH = 64 * 1024;

    /**
     * Dotted identifier with at least two segments, each starting with a letter: "com.example"
     * matches, "example" and "1a.b" do not.
     */
    public static final Pattern packagePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    public final Context appContext;
    public final Handler handler;
    public final ActivityProvider activityProvider;
    /**
     * Keyed by session token; holds the registered receiver so a later subscribe or unsubscribe
     * for that token can unregister it.
     */
    public final SparseArray<BroadcastReceiver> receivers = new SparseArray<>();

    public InstallBridge(Context context, Handler handler) {
        // Keeps the application context, which outlives any single activity, for receiver
        // registration, package lookups and fallback launches.
        this.appContext = context.getApplicationContext();
        this.handler = handler;
        // The provider is asked for an activity each time an install launches, not once here.
        this.activityProvider = InstallBridge::currentActivity;
    }

    /**
     * Prefers the tracked activity and falls back to the top activity, caching it in the tracker
     * as a weak reference; returns null when neither passes ActivityUtils.isAlive.
     */
    public static Activity currentActivity() {
        ActivityTracker tracker = ActivityTracker.INSTANCE;
        Activity activity = tracker.activityRef.get();
        if (ActivityUtils.isAlive(activity)) {
            return activity;
        }
        Activity topActivity = ActivityUtils.getTopActivity();
        if (ActivityUtils.isAlive(topActivity)) {
            tracker.activityRef = new WeakReference<>(topActivity);
            return topActivity;
        }
        return null;
    }

    /**
     * Actions 2 to 4 return 1 on success and 0 on rejected input or failure; unknown actions
     * return -1; action 1 returns the codes of startInstallFromJson.
     */
    public int handleCommand(int action, int sessionToken, String payload) {
        switch (action) {
            case ACTION_START_INSTALL:
                return startInstallFromJson(sessionToken, payload);
            case ACTION_SUBSCRIBE:
                // Token must be positive and payload a package name of at most 255 characters
                // matching packagePattern.
                if (sessionToken <= 0 || payload == null || payload.length() > 255 || !packagePattern.matcher(payload).matches()) {
                    return 0;
                }

                // The earlier receiver for this token is dropped and unregistered first, so
                // re-subscribing never leaves two registrations; unregister errors, such as for a
                // receiver no longer registered, are swallowed.
                BroadcastReceiver old = receivers.get(sessionToken);
                receivers.remove(sessionToken);
                if (old != null) {
                    try {
                        appContext.unregisterReceiver(old);
                    } catch (Throwable ignored) {
                    }
                }

                PackageReceiver packageReceiver = new PackageReceiver(payload, sessionToken);
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                // Package broadcasts carry a package: data URI, and a filter without this scheme
                // would match none of them.
                filter.addDataScheme("package");
                try {
                    // From API 33 the receiver is registered as not exported; on every version its
                    // callbacks run on the handler's thread.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        appContext.registerReceiver(packageReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        appContext.registerReceiver(packageReceiver, filter, null, handler);
                    }
                    // Stored only after registration succeeds, so the map never holds a receiver
                    // that failed to register.
                    receivers.put(sessionToken, packageReceiver);
                    return 1;
                } catch (Throwable ignored) {
                    return 0;
                }
            case ACTION_UNSUBSCRIBE:
                // Unsubscribing an unknown token does nothing and still returns 1.
                BroadcastReceiver receiver = receivers.get(sessionToken);
                receivers.remove(sessionToken);
                if (receiver != null) {
                    try {
                        appContext.unregisterReceiver(receiver);
                    } catch (Throwable ignored) {
                    }
                }
                return 1;
            case ACTION_CHECK_PACKAGE:
                if (payload == null || payload.length() > 255 || !packagePattern.matcher(payload).matches()) {
                    return 0;
                }

                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, which the catch turns into 0.
                    return appContext.getPackageManager().getPackageInfo(payload, 0) == null ? 0 : 1;
                } catch (Throwable ignored) {
                    return 0;
                }
            default:
                return -1;
        }
    }

    /**
     * Returns -1 for a bad token, an empty or oversize payload, or unparseable JSON; -2 when no
     * existing file resolves; 1 once the launch is posted; -3 when the handler refuses the post.
     */
    public int startInstallFromJson(int token, String payload) {
        if (token <= 0 || TextUtils.isEmpty(payload) || payload.length() > MAX_REQUEST_LENGTH) {
            return -1;
        }

        File apk;
        try {
            apk = resolveApkFile(new JSONObject(payload));
        } catch (Throwable error) {
            return -1;
        }

        if (apk == null || !apk.isFile()) {
            return -2;
        }

        // The launch runs later on the handler's thread; post returns false, for example, when its
        // looper is quitting.
        return handler.post(() -> launchInstallActivity(apk, token)) ? 1 : -3;
    }

    /**
     * filePath is used only if it names an existing file ending in ".apk" in any case, e.g.
     * "/x/Game.APK"; otherwise resolution falls to cacheQuery through CacheFileResolver, and the
     * result is null when cacheQuery is absent.
     */
    public File resolveApkFile(JSONObject request) {
        String filePath = request.optString("filePath", "");
        if (!TextUtils.isEmpty(filePath)) {
            File direct = new File(filePath);
            // Locale.US keeps the lowercase comparison independent of the device locale.
            if (direct.isFile() && direct.getName().toLowerCase(Locale.US).endsWith(".apk")) {
                return direct;
            }
        }

        JSONObject query = request.optJSONObject("cacheQuery");
        return query == null ? null : CacheFileResolver.resolve(appContext, query);
    }

    public void launchInstallActivity(File apk, int token) {
        Context activityContext = null;
        try {
            // The install event is reported first, and its failure never blocks the launch.
            DirichletRuntime.getInstance().reportEvent("install", null);
        } catch (Throwable ignored) {
        }

        try {
            if (activityProvider != null) {
                try {
                    Activity activity = activityProvider.get();
                    // An activity that is itself the stub is not used as launcher; the application
                    // context is used instead.
                    if (ActivityUtils.isAlive(activity)
                            && !(activity instanceof Stub_Install_or_OpenApp_Translucent_Activity)) {
                        activityContext = activity;
                    }
                } catch (Throwable ignored) {
                }
            }
            Context launcher = activityContext != null ? activityContext : appContext;
            Intent intent = new Intent(launcher, Stub_Install_or_OpenApp_Translucent_Activity.class);
            intent.putExtra("install_session_token", token);
            intent.putExtra("install_file_path", apk == null ? "" : apk.getAbsolutePath());
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (activityContext == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            launcher.startActivity(intent);
        } catch (Throwable error) {
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            String message = error.getMessage();
            String description = TextUtils.isEmpty(message) ? "android install host failure" : message;
            runtime.dispatch(22, new int[]{2, token, FAIL_ACTIVITY_STARTER, -1, -1}, description);
        }
    }
}
