/*
 * Tests the NativeAds plug-in through MainActivity.callPlugin, idling the main looper after each
 * call so the settled result can be read from the PluginCall's rejected and resolved fields.
 * Initialization is static SDK state, so setUp clears TapAdSdk.config before building a new
 * activity. Ad dialogs are closed by clicking their close button, and that click is what settles
 * interstitial and rewarded calls.
 */
package com.weldetec.zodiacmatch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.tapsdk.tapad.TapAdSdk;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsPluginTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TapAdSdk.config = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PluginCall call(String method, String json) throws JSONException {
        PluginCall call = activity.callPlugin("NativeAds", method, new JSObject(json));
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private PluginCall init() throws JSONException {
        // A complete tapadn block with media id, name, key and debug; init resolves with ok.
        return call("init", "{tapadn:{mediaId:1001,mediaName:'m',mediaKey:'k',debug:true}}");
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private static void closeAdDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);
        // Assumes the ad dialog's content holds one container whose first child is the close
        // Button.
        Button close = (Button) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRegistersNativeAdsAndRoutesOnlyKnownCalls() throws JSONException {
        assertTrue(activity.plugins.get("NativeAds") instanceof NativeAdsPlugin);
        assertSame(activity, activity.plugins.get("NativeAds").getActivity());
        assertNotNull(activity.webView.getParent());
        // An unknown plug-in name and a method the plug-in does not route are both rejected, each
        // with its own message prefix.
        assertTrue(activity.callPlugin("Other", "init", new JSObject()).rejected.startsWith("插件不存在"));
        assertTrue(call("ensureReady", "{}").rejected.startsWith("方法不存在"));
    }

    @Test
    public void initResolvesAndRejectsBadConfig() throws JSONException {
        assertEquals("缺少 tapadn 参数", call("init", "{}").rejected);
        // An empty mediaKey and a missing mediaId are refused alike, and no failed attempt leaves
        // the SDK initialized.
        assertEquals("mediaId / mediaKey 为空", call("init", "{tapadn:{mediaId:1,mediaKey:''}}").rejected);
        assertEquals("mediaId / mediaKey 为空", call("init", "{tapadn:{mediaKey:'k'}}").rejected);
        assertFalse(TapAdSdk.isInitialized());

        assertTrue(init().resolved.optBoolean("ok"));
        assertTrue(TapAdSdk.isInitialized());
        // Once the SDK is initialized, init resolves ok even with empty options, so the
        // configuration is not checked again.
        PluginCall again = activity.callPlugin("NativeAds", "init", new JSObject());
        assertTrue(again.resolved.optBoolean("ok"));
    }

    @Test
    public void showBannerShowsAtBottomAndReplaces() throws JSONException {
        assertEquals("广告 SDK 未初始化", call("showBanner", "{slot:'1'}").rejected);
        init();
        // The slot is trimmed, so " 1024 " is accepted; the banner container is the last child
        // added to the content view and sits at the bottom.
        assertTrue(call("showBanner", "{slot:' 1024 '}").resolved.optBoolean("ok"));
        FrameLayout container = (FrameLayout) content().getChildAt(content().getChildCount() - 1);
        View first = container.getChildAt(0);
        assertEquals(android.view.Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);

        // A second banner replaces the first inside the same container, and a non-numeric slot is
        // rejected without touching the banner already shown.
        call("showBanner", "{slot:'1025'}");
        assertEquals(1, container.getChildCount());
        assertFalse(first == container.getChildAt(0));
        assertEquals("Banner 加载失败: 广告位 ID 无效", call("showBanner", "{slot:'abc'}").rejected);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void hideBannerRemovesBannerAndContainerEvenBeforeInit() throws JSONException {
        // Hiding with nothing shown, even before init, still resolves; after a banner, hiding
        // removes the container too and restores the child count.
        assertTrue(call("hideBanner", "{}").resolved.optBoolean("ok"));
        init();
        int before = content().getChildCount();
        call("showBanner", "{slot:'1'}");
        assertEquals(before + 1, content().getChildCount());
        assertTrue(call("hideBanner", "{}").resolved.optBoolean("ok"));
        assertEquals(before, content().getChildCount());
    }

    @Test
    public void showInterstitialResolvesWhenClosed() throws JSONException {
        init();
        PluginCall call = call("showInterstitial", "{slot:'2001'}");
        // The interstitial call stays pending while its dialog is open and resolves only when the
        // close button is clicked.
        assertFalse(call.settled);
        closeAdDialog();
        assertTrue(call.resolved.optBoolean("ok"));
    }

    @Test
    public void showRewardedResolvesRewardedOnCloseAndRejectsLoadErrorOnce() throws JSONException {
        init();
        PluginCall call = call("showRewarded", "{slot:'3001'}");
        assertFalse(call.settled);
        closeAdDialog();
        assertTrue(call.resolved.optBoolean("rewarded"));

        // Without a slot the load fails: the call is rejected and resolved stays null, so it
        // settled only once.
        PluginCall failed = call("showRewarded", "{}");
        assertEquals("激励视频加载失败: 广告位 ID 无效", failed.rejected);
        assertNull(failed.resolved);
    }
}
