/*
 * Everything runs on the Robolectric main looper. The looper is idled after each call and after
 * closing a dialog, so results the plug-in posts are in place before the status is printed. The
 * screenshot is taken only after the last line.
 */
package com.weldetec.zodiacmatch3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example host: plays the web page's part. It starts MainActivity, routes each line of the
 * calls file ("method {options}") to the NativeAds plug-in, closes any ad that opened as a user
 * would, prints what each call was settled with, and writes a screenshot to target/example.png.
 * Run: mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String file = System.getProperty("calls", "example/calls.txt");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The first space splits the method from its JSON options: "showBanner {slot:'1'}"
            // gives showBanner and {slot:'1'}, and a line without a space gets the empty options
            // {}.
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            JSObject options = new JSObject(space < 0 ? "{}" : line.substring(space + 1));
            PluginCall call = activity.callPlugin("NativeAds", method, options);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                Button close = findButton(dialog.getWindow().getDecorView());
                // The first Button among the dialog's views is taken as its close control; if
                // there is no Button, the dialog is dismissed directly.
                if (close != null) close.performClick(); else dialog.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A call that never settled prints pending; otherwise a rejection takes precedence
            // over the resolved value.
            System.out.println(method + " " + options + " -> "
                    + (!call.settled ? "pending" : call.rejected != null ? "rejected: " + call.rejected : "resolved: " + call.resolved));
        }
        screenshot(activity.getWindow().getDecorView(), "target/example.png");
    }

    /** Draws the view (a window's decor view) as it is now into a PNG file. */
    public static void screenshot(View root, String file) throws Exception {
        // Width and height are at least 1 because a bitmap cannot be created with a zero size,
        // which is what a view that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The parent directory is created first, so writing under target/ works even when it does
        // not exist yet.
        Files.createDirectories(Paths.get(file).getParent());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Searches depth-first in child order and returns null when no Button exists.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
