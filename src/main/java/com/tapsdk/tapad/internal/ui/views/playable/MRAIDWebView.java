/*
 * Configures a WebView for playable ad creatives, exposes a MraidBridge to page script under the
 * name Android, and injects an MRAID-style JavaScript shim each time a page finishes loading.
 * Construction snapshots four WebSettings values into savedSettings before loosening them, and
 * destroyView later writes those same four back before destroying the view. PlayableWebViewClient
 * drives the page lifecycle: it records loadStartTime, calls injectMraid when a page finishes, and
 * on renderer loss tears down the bridge and listeners itself. Listeners and the optional
 * CreativeBridge are public fields that the client reads directly, so the setters should be used
 * to keep the bridge's copy of the telemetry listener in step.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tapsdk.tapad.internal.runtime.plugin.EventDispatcher;
import com.tapsdk.tapad.internal.runtime.plugin.PluginContext;
import com.tapsdk.tapad.internal.runtime.web.CreativeBridge;

public class MRAIDWebView extends WebView {
    /**
     * Created in setupWebView and registered for page script; PlayableWebViewClient sets it to
     * null after a renderer loss, which is why the setters check it for null.
     */
    public MraidBridge bridge;
    public static final int zeroValue = 0;

    public CreativeBridge creativeBridge;

    /**
     * Shared between destroyView and PlayableWebViewClient.onRenderProcessGone: whichever runs
     * first sets it, and the other then skips its teardown.
     */
    public boolean destroyed; // 重复调用时无其他触发。
    public TelemetryListener telemetryListener;
    public PageFinishedListener pageFinishedListener;
    /**
     * Holds the values captured before setupWebView changes the settings; destroyView restores
     * exactly these four.
     */
    public SavedSettings savedSettings;
    /**
     * Elapsed-realtime milliseconds set in onPageStarted; -1 means no page has started yet, which
     * makes onPageFinished report a load duration of 0.
     */
    public long loadStartTime = -1L;

    /**
     * Every constructor delegates to setupWebView, so the settings, bridge and client are in place
     * however the view is built or inflated.
     */
    public MRAIDWebView(Context context) {
        super(context);
        setupWebView(context);
    }



    public MRAIDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupWebView(context);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView(Context context) {
        WebSettings settings = getSettings();
        // The snapshot is taken before any setter runs; otherwise destroyView would restore the
        // already-modified values.
        SettingsSnapshot settingsSnapshot = new SettingsSnapshot();
        settingsSnapshot.javaScriptEnabled = settings.getJavaScriptEnabled();
        settingsSnapshot.domStorageEnabled = settings.getDomStorageEnabled();
        settingsSnapshot.mediaPlaybackRequiresUserGesture = settings.getMediaPlaybackRequiresUserGesture();
        settingsSnapshot.mixedContentMode = settings.getMixedContentMode();
        this.savedSettings = new SavedSettings(settingsSnapshot);
        // Page script gets JavaScript and DOM storage and all three kinds of file access are
        // turned off, while playback without a user gesture and mixed HTTP/HTTPS content are
        // allowed.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Third-party cookies are enabled for this view only, and destroyView turns them off
        // again.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // Walks the ContextWrapper chain to find the hosting Activity; for example, a
        // ContextThemeWrapper around an Activity unwraps in one step. If no Activity is found,
        // activity stays null and the bridge receives null.
        Activity activity = null;
        Context ctx = context;
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                activity = (Activity) ctx;
                break;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }

        // The bridge takes the telemetryListener current at this point; setTelemetryListener later
        // updates both copies.
        bridge = new MraidBridge(activity);
        bridge.telemetryListener = this.telemetryListener;
        // The name Android is the one the injected script calls, as in Android.close() or
        // Android.getEnvironmentDetails().
        addJavascriptInterface(bridge, "Android");

        // The client holds this typed view so it can reach the listeners, creativeBridge,
        // destroyed and loadStartTime fields.
        setWebViewClient(new PlayableWebViewClient(this));
    }


    /**
     * 管理MRAID JS注入的方法
     */
    public final void injectMraid() {
        // The script first checks for an existing mraid object, so a second call on the same page
        // does nothing, while each new page gets a fresh shim. It defines window.mraid with its
        // state at 'loading' until fireReadyEvent sets 'default', and it reads the environment
        // synchronously from Android.getEnvironmentDetails. It then wraps the window.super_html
        // methods and window.gameEnd, gameReady, renderFail, gameClose and gameRetry, so that each
        // one first calls the matching Android method and then any function defined earlier.
        String mraidJs = getMraidJavaScript();
        // Once evaluation finishes, reportMraidVersion runs with the script result, which it
        // ignores.
        evaluateJavascript(mraidJs, this::reportMraidVersion);
    }

    /**
     * Dispatches event 22 with a fixed version pair through the listener's dispatcher; the
     * listener must be a PluginContext, or the cast throws ClassCastException.
     */
    public final void reportMraidVersion(String ignored) {
        if (telemetryListener != null) {
            EventDispatcher.dispatch(((PluginContext) telemetryListener).dispatcher, 22,
                    new Object[]{"mraid_version", "3.0"});
        }
    }

    /**
     * Relies on the page defining window.forceMuted; the shim injected here does not define it.
     */
    public final void muteGame() {
        evaluateJavascript("window.forceMuted(true);", null);
    }

    public final void unmuteGame() {
        evaluateJavascript("window.forceMuted(false);", null);
    }

    /**
     * evaluateJavascript returns the JSON encoding of the result, so only a boolean true counts as
     * muted; a string 'true', undefined or an error all give false. With a null callback, the
     * result is discarded.
     */
    public final void queryGameMuted(MutedCallback callback) {
        evaluateJavascript("window.isGameMuted();", result -> {
            boolean muted = "true".equals(result);
            if (callback != null) {
                callback.onResult(muted);
            }
        });
    }


    @Override
    public final void onPause() {
        // super.onPause runs first; the script then notifies viewableChange listeners, and it does
        // nothing if the shim has not been injected. The shim's own isViewable variable is not
        // changed.
        super.onPause();
        evaluateJavascript(
                "if(typeof mraid !== 'undefined') { mraid.fireEvent('viewableChange', {viewable: false}); }", null
        );
    }

    @Override
    public final void onResume() {
        // This mirrors onPause: super.onResume runs first, then viewableChange listeners receive
        // viewable true.
        super.onResume();
        evaluateJavascript(
                "if(typeof mraid !== 'undefined') { mraid.fireEvent('viewableChange', {viewable: true}); }", null
        );
    }

    // MRAID JavaScript内容
    private String getMraidJavaScript() {
        // 完整的MRAID 3.0 JavaScript实现
        return "(function() {" +
                "if (typeof mraid !== 'undefined') return;" +
                "window.mraid = {};" +
                "var state = 'loading';" +
                "var isViewable = true;" +
                "var listeners = {};" +
                "var exposurePercentage = 0.0;" +
                "var audioVolume = 1.0;" +
                "window.MRAID_ENV = JSON.parse(Android.getEnvironmentDetails());" +

                "mraid.getState = function() { return state; };" +
                "mraid.isViewable = function() { return isViewable; };" +
                "mraid.addEventListener = function(event, listener) {" +
                "if (!listeners[event]) listeners[event] = [];" +
                "listeners[event].push(listener);" +
                "};" +
                "mraid.removeEventListener = function(event, listener) {" +
                "if (listeners[event]) {" +
                "var index = listeners[event].indexOf(listener);" +
                "if (index !== -1) listeners[event].splice(index, 1);" +
                "}" +
                "};" +
                "mraid.fireEvent = function(event, args) {" +
                "if (listeners[event]) {" +
                "listeners[event].forEach(function(listener) {" +
                "try { listener(args); } catch(e) { console.log('MRAID event error:', e); }" +
                "});" +
                "}" +
                "};" +
                "mraid.close = function() {" +
                "Android.close();" +
                "};" +
                "mraid.open = function(url) {" +
                "Android.open(url);" +
                "};" +
                "mraid.expand = function(url) {" +
                "Android.expand(url || null);" +
                "};" +
                "mraid.getExpandProperties = function() {" +
                "return JSON.parse(Android.getExpandProperties());" +
                "};" +
                "mraid.setExpandProperties = function(properties) {" +
                "Android.setExpandProperties(JSON.stringify(properties));" +
                "};" +
                "mraid.getPlacementType = function() {" +
                "return 'inline';" +
                "};" +
                "mraid.getVersion = function() {" +
                "if (state === 'loading') return null;" +
                "return '3.0';" +
                "};" +
                "mraid.playVideo = function(url) {" +
                "Android.playVideo(url);" +
                "};" +
                "mraid.storePicture = function(url) {" +
                "Android.storePicture(url);" +
                "};" +
                "mraid.unload = function() {" +
                "Android.unload();" +
                "};" +
                "mraid.getLocation = function() {" +
                "var loc = Android.getLocation();" +
                "return loc === '-1' ? null : JSON.parse(loc);" +
                "};" +
                "mraid.getExposure = function() {" +
                "return {" +
                "exposedPercentage: exposurePercentage, " +
                "visibleRectangle: null, " +
                "occlusionRectangles: null" +
                "};" +
                "};" +
                "mraid.getAudioVolume = function() {" +
                "return audioVolume;" +
                "};" +
                "mraid.supports = function(feature) {" +
                "var supportedFeatures = ['sms', 'tel', 'calendar', 'storePicture', 'inlineVideo', 'location'];" +
                "if (feature === 'vpaid') return false;" +
                "return supportedFeatures.indexOf(feature) !== -1;" +
                "};" +
                "mraid.fireReadyEvent = function() {" +
                "state = 'default';" +
                "mraid.fireEvent('ready');" +
                "};" +
                "mraid.fireExposureChangeEvent = function(percentage) {" +
                "exposurePercentage = percentage;" +
                "Android.onExposureChange(percentage);" +
                "mraid.fireEvent('exposureChange', {" +
                "exposedPercentage: percentage" +
                "});" +
                "};" +
                "mraid.fireAudioVolumeChangeEvent = function(volume) {" +
                "audioVolume = volume;" +
                "Android.onAudioVolumeChange(volume * 100);" +
                "mraid.fireEvent('audioVolumeChange', {" +
                "volumePercentage: volume * 100" +
                "});" +
                "};" +

                "console.log('MRAID 3.0 initialized with environment:', window.MRAID_ENV);" +

                // 全局变量渠道
                "window.super_html = window.super_html || {};" +
                "window.super_html_channel = 'applovin';" +

                // 重写download方法
                "window.super_html.download = function() {" +
                "console.log('[super_html] download called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlDownload === 'function') {" +
                "Android.superHtmlDownload();" +
                "} else {" +
                "console.log('[super_html] original download method');" +
                "}" +
                "};" +

                // 重写game_ready方法
                "window.super_html.game_ready = function() {" +
                "console.log('[super_html] game_ready called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlGameReady === 'function') {" +
                "Android.superHtmlGameReady();" +
                "} else {" +
                "console.log('[super_html] original game_ready method');" +
                "}" +
                "if (typeof window.super_boot_engine === 'function') {" +
                "window.super_boot_engine();" +
                "}" +
                "};" +

                // 重写is_hide_download方法
                "window.super_html.is_hide_download = function(parameter) {" +
                "console.log('[super_html] is_hide_download called with parameter:', parameter);" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlIsHideDownload === 'function') {" +
                "if (parameter !== undefined) {" +
                "return Android.superHtmlIsHideDownload(String(parameter));" +
                "} else {" +
                "return Android.superHtmlIsHideDownload();" +
                "}" +
                "} else {" +
                "console.log('[super_html] original is_hide_download method');" +
                "return false;" +
                "}" +
                "};" +

                // 重写game_end方法
                "window.super_html.game_end = function() {" +
                "console.log('[super_html] game_end called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlGameEnd === 'function') {" +
                "Android.superHtmlGameEnd();" +
                "} else {" +
                "console.log('[super_html] original game_end method');" +
                "}" +
                "};" +

                "console.log('[WebView] super_html methods overridden with toast notifications');" +
                // Window方法补充 monitoring
                "(function() {" +
                "var originalGameEnd = window.gameEnd;" +
                "window.gameEnd = function() {" +
                "console.log('[Window] gameEnd called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameEnd === 'function') {" +
                "Android.onGameEnd();" +
                "}" +
                "if (typeof originalGameEnd === 'function') {" +
                "return originalGameEnd.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +

                "(function() {" +
                "var originalInstall = window.install;" +
                "window.install = function() {" +
                "console.log('[Window] install called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onInstall === 'function') {" +
                "Android.onInstall();" +
                "}" +
                "if (typeof originalInstall === 'function') {" +
                "return true" +
                "}" +
                "};" +
                "})();" +

                "(function() {" +
                "var originalGameReady = window.gameReady;" +
                "window.gameReady = function() {" +
                "console.log('[Window] gameReady called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameReady === 'function') {" +
                "Android.onGameReady();" +
                "}" +
                "if (typeof originalGameReady === 'function') {" +
                "return originalGameReady.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +

                "(function() {" +
                "var originalRenderFail = window.renderFail;" +
                "window.renderFail = function() {" +
                "console.log('[Window] renderFail called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onRenderFail === 'function') {" +
                "Android.onRenderFail();" +
                "}" +
                "if (typeof originalRenderFail === 'function') {" +
                "return originalRenderFail.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +

                "(function() {" +
                "var originalGameClose = window.gameClose;" +
                "window.gameClose = function() {" +
                "console.log('[Window] gameClose called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameClose === 'function') {" +
                "Android.onGameClose();" +
                "}" +
                "if (typeof originalGameClose === 'function') {" +
                "return originalGameClose.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +

                "(function() {" +
                "var originalGameRetry = window.gameRetry;" +
                "window.gameRetry = function() {" +
                "console.log('[Window] gameRetry called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameRetry === 'function') {" +
                "Android.onGameRetry();" +
                "}" +
                "if (typeof originalGameRetry === 'function') {" +
                "return originalGameRetry.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +

                "console.log('[WebView] Window game methods monitoring enabled (透传模式)');" +
                "})();";
    }

    /**
     * destroyed makes repeat calls return at once. The settings are written back, cookies turned
     * off and the creative bridge detached before destroy(), because a WebView must not be used
     * after destroy().
     */
    public final void destroyView() {
        if (destroyed) {
            return;
        }
        destroyed = true;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(savedSettings.javaScriptEnabled);
        settings.setDomStorageEnabled(savedSettings.domStorageEnabled);
        settings.setMediaPlaybackRequiresUserGesture(savedSettings.mediaPlaybackRequiresUserGesture);
        settings.setMixedContentMode(savedSettings.mixedContentMode);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);
        if (creativeBridge != null) {
            creativeBridge.detach();
            creativeBridge = null;
        }

        destroy();
    }

    /**
     * The listener is stored on the bridge only; when there is no bridge, for example after a
     * renderer loss, the call does nothing.
     */
    public void setGameLifeCircleInterface(GameLifeCycleListener gameLifeCycleListener) {
        if (bridge != null) {
            bridge.listener = gameLifeCycleListener;
        }
    }

    /**
     * Keeps the view's copy, which PlayableWebViewClient and reportMraidVersion read, in step with
     * the bridge's copy, which MraidBridge reads.
     */
    public void setTelemetryListener(TelemetryListener telemetryListener) {
        this.telemetryListener = telemetryListener;
        if (this.bridge != null) {
            this.bridge.telemetryListener = telemetryListener;
        }
    }

    /**
     * Called last in onPageFinished, after injection, telemetry and postInjection.
     */
    public void setOnPageFinishedListener(PageFinishedListener pageFinishedListener) {
        this.pageFinishedListener = pageFinishedListener;
    }

    /**
     * The previous bridge is detached before the new one is attached, so at most one is attached;
     * passing null only detaches the current one, and passing the same instance detaches it and
     * then attaches it again.
     */
    public void setDirichletCreativeBridge(CreativeBridge dirichletCreativeBridge) {
        if (this.creativeBridge != null) {
            this.creativeBridge.detach();
        }
        this.creativeBridge = dirichletCreativeBridge;
        if (dirichletCreativeBridge != null) {
            dirichletCreativeBridge.attach(this);
        }
    }

}
