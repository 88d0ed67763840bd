/*
 * Exercises InstallBridge.handleCommand on Robolectric's application. Command 1 starts an install
 * through the translucent stub activity, 2 and 3 subscribe to and unsubscribe from package-added
 * broadcasts, and 4 checks whether a package is installed; other commands are refused. Results are
 * read from return codes, the started Intent and the lines the runtime singleton records. The
 * event-22 lines carry the session token as their second number.
 */
package com.tapsdk.tapad.internal.runtime.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.platform.ActivityTracker;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.file.CacheFileResolver;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallBridgeTest {

    private final DirichletRuntime runtime = DirichletRuntime.getInstance();
    private Application app;
    private InstallBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The runtime and both activity references are shared singletons. Resetting them keeps one
        // test's messages and activities out of the next.
        runtime.received.clear();
        ActivityTracker.INSTANCE.activityRef = new WeakReference<>(null);
        ActivityUtils.topActivity = new WeakReference<>(null);
        bridge = new InstallBridge(app, new Handler(Looper.getMainLooper()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startInstallLaunchesHostWithTokenAndPath() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tracked activity is expected to start the install host, so the started Intent is
        // read from it.
        ActivityTracker.INSTANCE.activityRef = new WeakReference<>(activity);
        File apk = File.createTempFile("game", ".apk");
        // The launch is checked only after idling the main looper.
        assertEquals(1, bridge.handleCommand(1, 5, "{\"filePath\":\"" + apk.getPath() + "\"}"));
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("install_session_token", 0));
        assertEquals(apk.getAbsolutePath(), started.getStringExtra("install_file_path"));
        // The runtime also records a report line for the install.
        assertTrue(runtime.received.contains("report install null"));

        // The cache holds what ApkDownloader saved, found by package name or MD5.
        File dir = CacheFileResolver.directory(app);
        dir.mkdirs();
        File cached = new File(dir, "com.example.game.apk");
        Files.write(cached.toPath(), "apk".getBytes());
        // Lookup by package name finds the file named after the package in CacheFileResolver's
        // directory.
        assertEquals(cached, bridge.resolveApkFile(new org.json.JSONObject("{cacheQuery:{package_name:'com.example.game'}}")));
        // The digest is upper-cased here, so the MD5 match must ignore case.
        assertEquals(cached, bridge.resolveApkFile(new org.json.JSONObject(
                "{cacheQuery:{apk_md5:'" + CacheFileResolver.md5(cached).toUpperCase() + "'}}")));

        // Token 0 and unparseable JSON give -1. A missing file with no cache hit, and a file that
        // is not an .apk, give -2.
        assertEquals(-1, bridge.handleCommand(1, 0, "{\"filePath\":\"" + apk.getPath() + "\"}"));
        assertEquals(-1, bridge.handleCommand(1, 5, "not json"));
        assertEquals(-2, bridge.handleCommand(1, 5, "{\"filePath\":\"/none/x.apk\",\"cacheQuery\":{\"package_name\":\"com.example.none\"}}"));
        assertEquals(-2, bridge.handleCommand(1, 5, "{\"filePath\":\"" + File.createTempFile("game", ".txt").getPath() + "\"}"));
    }

    @Test
    public void failedStartReportsEvent22() throws Exception {
        Context failing = new ContextWrapper(app) {
            // getApplicationContext returns the wrapper itself, so the bridge reaches the throwing
            // startActivity even through the application context.
            @Override public Context getApplicationContext() { return this; }
            @Override public void startActivity(Intent intent) { throw new IllegalStateException("no host"); }
        };
        InstallBridge failingBridge = new InstallBridge(failing, new Handler(Looper.getMainLooper()));
        File apk = File.createTempFile("game", ".apk");
        // The start is still accepted with 1. The failure shows only after idling, as event 22
        // carrying token 6 and the exception's message.
        assertEquals(1, failingBridge.handleCommand(1, 6, "{\"filePath\":\"" + apk.getPath() + "\"}"));
        idle();
        assertTrue(runtime.received.contains("dispatch 22 [2, 6, 7, -1, -1] no host"));

        // The install host reports a file that went missing in the same way.
        Intent intent = new Intent(app, Stub_Install_or_OpenApp_Translucent_Activity.class)
                .putExtra("install_session_token", 8).putExtra("install_file_path", "/none/x.apk");
        // Given a missing file, the stub activity finishes inside create and reports event 22 with
        // token 8.
        assertTrue(Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, intent).create().get().isFinishing());
        assertTrue(runtime.received.contains("dispatch 22 [2, 8, 2, -1, -1] install file missing"));
    }

    @Test
    public void subscribeReportsInstallUntilUnsubscribed() {
        // Subscribes token 9 to a single package name.
        assertEquals(1, bridge.handleCommand(2, 9, "com.example.game"));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        app.sendBroadcast(added);
        // A broadcast for another package must add no line.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        idle();
        // Exactly one line, for the subscribed package.
        assertEquals(List.of("dispatch 22 [1, 9, 0, -1, -1] com.example.game"), runtime.received);
        // Command 3 unsubscribes by token alone, so the payload may be null. The same broadcast
        // afterwards adds nothing.
        assertEquals(1, bridge.handleCommand(3, 9, null));
        app.sendBroadcast(added);
        idle();
        assertEquals(1, runtime.received.size());
        // An invalid package name or token 0 is refused with 0, not the -1 that refused commands
        // give.
        assertEquals(0, bridge.handleCommand(2, 9, "not a package"));
        assertEquals(0, bridge.handleCommand(2, 0, "com.example.game"));
    }

    @Test
    public void checkPackageAnswersInstalledOrNot() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        // Registers the package with Robolectric's package manager shadow so the check finds it.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(1, bridge.handleCommand(4, 0, "com.example.installed"));
        assertEquals(0, bridge.handleCommand(4, 0, "com.example.absent"));
        // A name with path characters is answered as not installed, and unknown command 9 gives
        // -1.
        assertEquals(0, bridge.handleCommand(4, 0, "../bad"));
        assertEquals(-1, bridge.handleCommand(9, 0, "com.example.installed"));
    }
}
