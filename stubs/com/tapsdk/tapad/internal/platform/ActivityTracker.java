// Stand-in for the ad SDK's event tracking, which reports to the ad server (not rebuilt): it
// records and logs each event, and answers event 4 with a new positive token.
package com.tapsdk.tapad.internal.platform;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class ActivityTracker {

    private static final String TAG = "ActivityTracker";
    private static final AtomicLong TOKENS = new AtomicLong();

    public static final ActivityTracker INSTANCE = new ActivityTracker();

    /** What was tracked, one readable line an event. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The activity the ads were created for; set by TapAdManager.createAdNative. */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);

    private void record(String line) {
        received.add(line);
        Log.d(TAG, line);
    }

    public void trackEvent(int event, String requestId, String trackId, String url, boolean trackLanding, long durationMs) {
        record("track " + event + " " + requestId + " " + trackId + " " + url + " " + trackLanding + " " + durationMs);
    }

    public static JSONObject sendEvent(int event, JSONObject data) {
        INSTANCE.record("send " + event + " " + data);
        JSONObject reply = new JSONObject();
        if (event == 4) {
            try {
                reply.put("token", TOKENS.incrementAndGet());
            } catch (JSONException ignored) {
                // A fixed key and a number never fail.
            }
        }
        return reply;
    }
}
