/*
 * Connects an ad creative running in a WebView to the SDK runtime through a JavaScript interface.
 * The constructor fixes a session identity (nonce, session id, creative key and an optional
 * package hash) and an action allow-list from the context. attach registers this object as
 * window.DirichletCreativeHost, and postInjection then installs a page-side API that stamps that
 * identity on every message. Each page message arrives in postMessage, is checked, rate-limited
 * and rebuilt by sanitizeMessage, then forwarded to the runtime and the listener; action requests
 * get a creative.host_result reply posted back into the page. detach ends the session and
 * unregisters the host object.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-session counters that postMessage updates on the JavaScript bridge thread, while
 * attach and detach run on the caller's thread; only webView and attached are volatile.
 */
public final class CreativeBridge {

    /**
     * Must equal the global the injected script reads as window.DirichletCreativeHost; attach and
     * detach register and remove the interface under this name.
     */
    private static final String HOST_OBJECT = "DirichletCreativeHost";
    /**
     * Cap on a whole incoming message, counted in UTF-8 bytes and checked before any JSON parsing.
     */
    private static final int BRIDGE_MAX_BYTES = 16 * 1024;
    private static final int PAYLOAD_MAX_BYTES = 4 * 1024;
    /**
     * Media event names accepted for creative.media; they match the six DOM events and the
     * quartile event that the injected script's video binding emits.
     */
    public static final Set<String> mediaEvents = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("loadedmetadata", "play", "playing", "pause", "ended", "error", "quartile"))
    );

    public final DirichletRuntime runtime;
    public final int instanceId;
    public final int surfaceId;
    /**
     * A separate copy of the caller's context, built by a toString round trip, so the put below
     * leaves the caller's object unchanged; this copy is what gets embedded in the injected
     * script.
     */
    public final JSONObject context;
    public final String nonce;
    public final String sessionId;
    public final String creativeKey;
    /**
     * Empty when the context has no package_hash; sanitizeMessage then skips the hash match.
     */
    public final String packageHash;
    /**
     * Union of the constructor argument and the context's allowed_actions; the same set is written
     * back into the context for the page-side check.
     */
    public final Set<String> allowedActions;
    public final BridgeListener listener;

    /**
     * Volatile because postMessage and the posted runnables read it from other threads; only the
     * view held here can receive injection or host results.
     */
    public volatile WebView webView;
    public volatile boolean attached;
    /**
     * Start of the fixed 60-second window for the general message limit; attach restarts it.
     */
    public long windowStartMillis = System.currentTimeMillis();
    public int messageCount;
    /**
     * Current monotonic second for the overlay action counters: inputCount counts ordinary overlay
     * action requests (limit 60) and controlCount counts popupInput touch messages (limit 120).
     */
    public long inputSecond;
    public int inputCount, controlCount;
    /**
     * One-shot flags for overlay placements: the first ready or skip, the first page error and the
     * first popup show each pass without counting against any rate limit.
     */
    public boolean readySent, controlLimitWarned, pageErrorSeen, popupShown;

    public CreativeBridge(DirichletRuntime runtime, int instanceId, int surfaceId, JSONObject context, Set<String> allowedActions, BridgeListener listener) {
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;

        try {
            // A null context becomes an empty object, which then fails the identity check at the
            // end.
            this.context = context == null ? new JSONObject() : new JSONObject(context.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid creative context", e);
        }

        // Missing identity fields default to empty strings; the final check rejects an empty
        // nonce, session id or creative key.
        this.nonce = this.context.optString("nonce", "");
        this.sessionId = this.context.optString("session_id", "");
        this.creativeKey = this.context.optString("creative_key", "");
        this.packageHash = this.context.optString("package_hash", "");

        JSONArray contextActions = this.context.optJSONArray("allowed_actions");
        final HashSet<String> merged = new HashSet<>();
        merged.addAll(allowedActions);
        if (contextActions != null) {
            for (int i = 0; i < contextActions.length(); i++) {
                String action = contextActions.optString(i, null);
                // Null and empty entries are skipped, and duplicates collapse in the set.
                if (action != null && action.length() > 0) {
                    merged.add(action);
                }
            }
        }
        this.allowedActions = Collections.unmodifiableSet(merged);
        try {
            // The injected script checks requestAction against ctx.allowed_actions.
            this.context.put("allowed_actions", new JSONArray(merged));
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid creative context", e);
        }

        this.listener = listener;

        // A context without bridge_version is taken as v1; any other value is rejected.
        if (!"web-creative-bridge/v1".equals(this.context.optString("bridge_version", "web-creative-bridge/v1"))) {
            throw new IllegalArgumentException("unsupported bridge_version");
        }
        // Every incoming message must echo these three values, so a session without them could
        // never validate a message.
        if (nonce.length() == 0 || sessionId.length() == 0 || creativeKey.length() == 0) {
            throw new IllegalArgumentException("creative bridge context is missing session identity");
        }
    }

    // Installs the window.DirichletCreative API into the page, only for the currently attached view.
    public final void injectScript(WebView view) {
        // A view replaced or detached between postInjection and this call is ignored, so an old
        // page never receives this session's context.
        if (view != this.webView) return;
        view.evaluateJavascript("(function(ctx){'use strict';var TYPE='web-creative-bridge/v1';if(window.DirichletCreative&&window.DirichletCreative.version===TYPE)return;var host=window.DirichletCreativeHost,listeners=[],ready=false,actions=Array.isArray(ctx.allowed_actions)?ctx.allowed_actions:[];function id(){return 'evt-'+Date.now()+'-'+Math.random().toString(16).slice(2)};function payload(v){if(v===undefined)return undefined;try{if(JSON.stringify(v).length>4096)return {bridge_error:'payload_too_large'};return v}catch(e){return {bridge_error:'payload_not_serializable'}}}function post(type,extra,isFailure){if(failed&&!isFailure)return;var m=Object.assign({type:type,bridge_version:TYPE,nonce:ctx.nonce,session_id:ctx.session_id,creative_key:ctx.creative_key,package_hash:ctx.package_hash||undefined,event_id:id()},extra||{});host.postMessage(JSON.stringify(m));return m.event_id;}var api={version:TYPE,context:Object.freeze(ctx),ready:function(detail){if(!ready){ready=true;post('creative.ready',{package_hash:ctx.package_hash||null,payload:detail})}return Promise.resolve(ctx)},skip:function(reason){if(ctx.placement!=='overlay'||ready)return;ready=true;return post('creative.skip',{payload:{reason:String(reason||'page_declined').slice(0,64)}})},track:function(e,p,n){if(typeof e!=='string'||!e.length||e.length>64)throw Error('invalid creative event');return post('creative.event',{event:e,payload:payload(p),node_id:n||undefined})},requestAction:function(a,p,n){if(actions.indexOf(a)<0)throw Error('creative action is not allowed: '+a);return post('creative.action_request',{action:a,payload:payload(p),node_id:n||undefined})},media:function(e,d){d=d||{};return post('creative.media',{event:e,node_id:d.node_id||d.nodeId||undefined,current_time:Number(d.current_time||d.currentTime||0),duration:Number(d.duration||0),quartile:d.quartile==null?undefined:String(d.quartile)})},onHostResult:function(cb){if(typeof cb==='function')listeners.push(cb);return function(){var i=listeners.indexOf(cb);if(i>=0)listeners.splice(i,1)}}};window.DirichletCreative=api;window.addEventListener('message',function(e){var m=e.data;if(e.source!==window||!m||m.type!=='creative.host_result'||m.nonce!==ctx.nonce)return;listeners.slice().forEach(function(cb){try{cb(m)}catch(_){}})});function bind(v,i){if(typeof window.__dirichletWebMediaMuted!=='boolean')window.__dirichletWebMediaMuted=!!ctx.media_muted;v.muted=window.__dirichletWebMediaMuted;if(v.dataset.creativeBridgeBound)return;v.dataset.creativeBridgeBound='1';var real=ctx.ad&&ctx.ad.video&&ctx.ad.video.source==='ad.video'?ctx.ad.video.url:'',id=v.dataset.creativeVideo||v.id||'video-'+i,seen={};function emit(e,q){api.media(e,{node_id:id,current_time:Number(v.currentTime||0),duration:Number(v.duration||0),quartile:q||null})}['loadedmetadata','play','playing','pause','ended','error'].forEach(function(e){v.addEventListener(e,function(){emit(e)})});v.addEventListener('timeupdate',function(){var d=Number(v.duration||0),p=d?Number(v.currentTime||0)/d:0;[[.25,'25'],[.5,'50'],[.75,'75']].forEach(function(x){if(p>=x[0]&&!seen[x[1]]){seen[x[1]]=1;emit('quartile',x[1])}})});if(real&&(i===0||v.dataset.creativeSource==='ad.video')){v.pause();v.removeAttribute('src');while(v.firstChild&&v.firstChild.tagName==='SOURCE')v.removeChild(v.firstChild);if(/\\.m3u8(?:$|[?#])/i.test(real)||/[?&]format=m3u8(?:&|$)/i.test(real))v.setAttribute('data-dirichlet-hls-src',real);else{var t=setTimeout(function(){v.dataset.dirichletMediaError='REAL_MEDIA_FIRST_FRAME_TIMEOUT';console.error('[DirichletCreative] '+v.dataset.dirichletMediaError);v.dispatchEvent(new Event('error'))},15000);function clear(){if(t){clearTimeout(t);t=0}}v.addEventListener('playing',clear,{once:true});v.addEventListener('error',clear,{once:true});v.addEventListener('loadedmetadata',function(){var p=v.play();if(p&&p.catch)p.catch(function(e){v.dataset.dirichletMediaError='REAL_MEDIA_PLAY_REJECTED:'+(e&&e.name||'unknown');console.error('[DirichletCreative] '+v.dataset.dirichletMediaError);v.dispatchEvent(new Event('error'))})},{once:true});v.src=real;}}}function media(){Array.prototype.forEach.call(document.querySelectorAll('video'),bind);if(window.MutationObserver){new MutationObserver(function(){Array.prototype.forEach.call(document.querySelectorAll('video'),bind)}).observe(document.documentElement||document,{childList:true,subtree:true})}}if(ctx.placement==='overlay'){ var failed=false,click=null,warned=false; function label(s){return typeof s==='string'&&/^[a-zA-Z][a-zA-Z0-9_.-]{0,63}$/.test(s)?s:''} function fault(kind,e,code){ if(failed)return;failed=true; var err=e&&(e.error||e.reason),name=err&&err.name; post('creative.event',{event:'dcwp.page_error',payload:{kind:kind, error_class:['SyntaxError','TypeError','ReferenceError','RangeError','Error'].indexOf(name)>=0?name:'unknown', detail_code:label(code),element:label(e&&e.target&&e.target.tagName),line:e&&e.lineno||0,column:e&&e.colno||0}},true); } api.fail=function(code){fault('explicit_failure',null,code)}; window.addEventListener('click',function(e){click=e;setTimeout(function(){if(click===e)click=null},0)},true); window.addEventListener('error',function(e){ if(e.target!==window){var t=e.target;if(!t||!/^(IMG|LINK|SCRIPT)$/.test(t.tagName))return;var asset=label(t.getAttribute('data-dcwp-resource'));if(t.tagName==='IMG'&&t.hasAttribute('data-dcwp-optional')){if(!warned){warned=true;post('creative.event',{event:'dcwp.resource_warning',payload:{element:'IMG',detail_code:asset}})}return}fault('resource_error',e,asset);return} if(!ready&&e.error&&e.error.name==='SyntaxError')fault('startup_syntax',e); else if(click&&click.eventPhase!==0)fault('interaction_exception',e); else fault('js_exception',e); },true); window.addEventListener('unhandledrejection',function(e){fault('unhandled_rejection',e)}); } function boot(){if(ctx.placement!=='overlay'){api.ready();media()}}if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',boot);else setTimeout(boot,0);})(" + context.toString().replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ");", null);
    }

    /**
     * Any placement other than exactly "overlay", including a missing key, counts as non-overlay.
     */
    public final boolean isOverlay() { return "overlay".equals(context.optString("placement")); }

    /**
     * Only overlay sessions can report true, since sanitizeMessage sets readySent only when the
     * placement is overlay.
     */
    public final boolean isReady() { return readySent; }

    
    /**
     * Under Android's WebView contract the interface reaches JavaScript only after the next page
     * load, so attach belongs before the creative loads. Removing the interface from a different
     * previous view stops that page from posting into this session. The general rate window
     * restarts, but the overlay per-second counters and one-shot flags are kept.
     */
    public final void attach(WebView webView) {
        WebView old = this.webView;
        if (old != null && old != webView) {
            old.removeJavascriptInterface(HOST_OBJECT);
        }
        this.webView = webView;
        this.attached = true;
        this.windowStartMillis = System.currentTimeMillis();
        this.messageCount = 0;
        webView.addJavascriptInterface(this, HOST_OBJECT);
    }

    
    /**
     * Schedules injection on the view's thread, as evaluateJavascript requires; the captured view
     * lets injectScript drop the call if attach or detach changed the view in the meantime.
     */
    public final void postInjection() {
        final WebView webView = this.webView;
        if (webView == null) return;
        webView.post(() -> injectScript(webView));
    }

    /**
     * Called by the page through window.DirichletCreativeHost.postMessage on a WebView background
     * thread, not the UI thread. Every rejection is reported to the listener as an error code and
     * never thrown back into the page.
     */
    @JavascriptInterface
    public void postMessage(String body) {
        if (!attached) {
            if (listener != null) listener.onBridgeError("BRIDGE_SESSION_DETACHED");
            return;
        }

        if (body == null) {
            if (listener != null) listener.onBridgeError("BRIDGE_MESSAGE_NOT_OBJECT");
            return;
        }

        // Size is measured in UTF-8 bytes before parsing; for example, 6,000 CJK characters are
        // 18,000 bytes and get rejected although they are fewer than 16,384 characters.
        if (body.getBytes(StandardCharsets.UTF_8).length > BRIDGE_MAX_BYTES) {
            if (listener != null) listener.onBridgeError("BRIDGE_MESSAGE_TOO_LARGE");
            return;
        }

        try {
            // Both the parse and the checks can throw; the runtime and the listener see only the
            // rebuilt message, never the raw body.
            JSONObject message = sanitizeMessage(new JSONObject(body));
            final String type = message.optString("type", "");

            boolean accepted = false;
            if (runtime != null) {
                // Without a runtime nothing is accepted, so the listener is not told and action
                // requests are answered with runtime_unavailable.
                accepted = runtime.dispatchWebMessage(instanceId, surfaceId, message.toString());
            }

            if (accepted && listener != null) {
                listener.onBridgeMessage(message);
            }

            // Only action requests get a reply, which the page matches by event_id through
            // onHostResult; a message rejected in sanitizeMessage gets none, since the exception
            // skips this step.
            if ("creative.action_request".equals(type)) {
                sendHostResult(
                        message.optString("event_id", ""),
                        message.optString("action", ""),
                        accepted,
                        accepted ? "sdk_dispatched" : "runtime_unavailable"
                );
            }
        } catch (BridgeException e) {
            if (listener != null) listener.onBridgeError(e.code);
        } catch (JSONException e) {
            if (listener != null) listener.onBridgeError("BRIDGE_JSON_INVALID");
        } catch (Throwable e) {
            // If the runtime or onBridgeMessage throws, the failure is reported as
            // BRIDGE_HOST_FAILURE and an action request gets no host result.
            if (listener != null) listener.onBridgeError("BRIDGE_HOST_FAILURE");
        }
    }

    // Validates a page message against the session identity and host policy, applies rate limits,
    // and rebuilds it from the accepted fields only.
    public final JSONObject sanitizeMessage(JSONObject raw) throws BridgeException, JSONException {
        // Identity checks use exact string matches; a missing field reads as empty and cannot
        // match the non-empty session values the constructor enforces.
        if (!"web-creative-bridge/v1".equals(raw.optString("bridge_version", ""))) {
            throw new BridgeException("BRIDGE_VERSION_UNSUPPORTED", "bridge_version");
        }
        if (!nonce.equals(raw.optString("nonce", ""))) {
            throw new BridgeException("BRIDGE_NONCE_INVALID", "nonce does not match the session");
        }
        if (!sessionId.equals(raw.optString("session_id", ""))) {
            throw new BridgeException("BRIDGE_SESSION_INVALID", "session_id does not match the session");
        }
        if (!creativeKey.equals(raw.optString("creative_key", ""))) {
            throw new BridgeException("BRIDGE_CREATIVE_KEY_MISMATCH", "creative_key does not match the package");
        }

        // With a session hash set, a missing or different value fails; without one, any value of 1
        // to 128 characters passes and is copied through.
        String messagePackageHash = readBoundedString(raw, "package_hash", 128);
        if (packageHash.length() > 0 && !packageHash.equals(messagePackageHash)) {
            throw new BridgeException("BRIDGE_PACKAGE_HASH_MISMATCH", "package_hash does not match the verified package");
        }

        String type = raw.optString("type", "");
        if (!Arrays.asList("creative.ready", "creative.skip", "creative.event", "creative.action_request", "creative.media").contains(type)) {
            throw new BridgeException("BRIDGE_TYPE_UNSUPPORTED", "unsupported message type");
        }

        Object payload = raw.opt("payload");
        // Measured in UTF-8 bytes of the payload's text, while the page measures UTF-16 length.
        // For example, a string payload of 2,100 'é' stringifies to 2,102 characters on the page,
        // so the page sends it, but it is 4,200 bytes here and gets rejected.
        if (payload != null && payload != JSONObject.NULL) {
            int payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8).length;
            if (payloadBytes > PAYLOAD_MAX_BYTES) {
                throw new BridgeException("BRIDGE_PAYLOAD_TOO_LARGE", "payload exceeds 4KB");
            }
        }

        // Both fields are read for every type, so an empty or overlong value fails the message
        // even where the field is unused: event over 64 characters gives BRIDGE_EVENT_INVALID,
        // action over 32 gives BRIDGE_ACTION_INVALID.
        String event = readBoundedString(raw, "event", 64);
        String action = readBoundedString(raw, "action", 32);

        // creative.ready and creative.skip need neither field.
        if ("creative.event".equals(type)) {
            if (event == null) throw new BridgeException("BRIDGE_EVENT_NOT_ALLOWED", "event name is required");
        } else if ("creative.action_request".equals(type)) {
            if (action == null || !allowedActions.contains(action)) {
                throw new BridgeException("BRIDGE_ACTION_NOT_ALLOWED", "action is not allowed by host policy");
            }
        } else if ("creative.media".equals(type)) {
            if (event == null || !mediaEvents.contains(event)) {
                throw new BridgeException("BRIDGE_MEDIA_EVENT_UNSUPPORTED", "unsupported media event");
            }
            // A null or absent quartile is allowed; otherwise only the three strings the page
            // script produces are accepted.
            if (raw.has("quartile") && !raw.isNull("quartile") && !Arrays.asList("25", "50", "75").contains(raw.optString("quartile", ""))) {
                throw new BridgeException("BRIDGE_QUARTILE_INVALID", "quartile must be 25, 50 or 75");
            }
        }

        // The first overlay page error, popup show, and ready or skip pass without counting;
        // repeats of them fall through to the general limit below.
        boolean overlay = isOverlay();
        if (overlay && "creative.event".equals(type) && "dcwp.page_error".equals(event) && !pageErrorSeen) {
            pageErrorSeen = true;
        } else if (overlay && "creative.event".equals(type) && "dcwp.popup.show".equals(event) && !popupShown) {
            popupShown = true;
        } else if (overlay && !readySent && ("creative.ready".equals(type) || "creative.skip".equals(type))) {
            readySent = true;
        } else if (overlay && "creative.action_request".equals(type)) {
            // Overlay action requests are limited per second: popup touch input and other controls separately.
            JSONObject payloadObject = raw.optJSONObject("payload");
            // popupInput counts as popup input only when its payload is a touch with action 1; any
            // other popupInput payload uses the limit of 60.
            boolean popupInput = "popupInput".equals(action) && payloadObject != null &&
                    "touch".equals(payloadObject.optString("kind")) && payloadObject.optInt("action", -1) == 1;
            // Seconds come from the monotonic clock, so each bucket is a fixed one-second slot
            // unaffected by wall-clock changes; both counters reset when the slot changes.
            long second = System.nanoTime() / 1_000_000_000L;
            if (second != inputSecond) { inputSecond = second; inputCount = 0; controlCount = 0; }
            // Counters increase before the check, so rejected messages keep counting. For example,
            // the 61st ordinary action request in one second gets BRIDGE_CONTROL_RATE_LIMITED the
            // first time this happens in the session and BRIDGE_RATE_LIMITED every later time; the
            // 121st popup touch gets BRIDGE_RATE_LIMITED.
            if (popupInput ? ++controlCount > 120 : ++inputCount > 60) {
                if (!popupInput && !controlLimitWarned) {
                    controlLimitWarned = true;
                    throw new BridgeException("BRIDGE_CONTROL_RATE_LIMITED", "overlay controls saturated");
                }
                throw new BridgeException("BRIDGE_RATE_LIMITED", "too many input messages");
            }
        } else {
            // All other messages share a fixed 60-second window that opens at attach or at the
            // first message after the previous window expired; the 241st message inside a window
            // is rejected, and so is each later one until the window rolls over.
            long now = System.currentTimeMillis();
            if (now - windowStartMillis >= 60_000L) {
                windowStartMillis = now;
                messageCount = 0;
            }
            if (++messageCount > 240) {
                throw new BridgeException("BRIDGE_RATE_LIMITED", "too many creative bridge messages");
            }
        }

        // The output holds only known fields and the session's own identity values, so extra keys
        // added by the page never reach the runtime.
        JSONObject sanitized = new JSONObject();
        sanitized.put("type", type);
        sanitized.put("bridge_version", "web-creative-bridge/v1");
        sanitized.put("nonce", nonce);
        sanitized.put("session_id", sessionId);
        sanitized.put("creative_key", creativeKey);
        if (messagePackageHash != null) sanitized.put("package_hash", messagePackageHash);
        // A present event_id must be 1 to 96 characters or the message fails; only a missing or
        // null id is replaced with a random UUID-based one.
        sanitized.put("event_id", readBoundedString(raw, "event_id", 96) != null ? raw.optString("event_id") : ("evt-" + UUID.randomUUID()));

        if (event != null) sanitized.put("event", event);
        if (action != null) sanitized.put("action", action);
        String nodeId = readBoundedString(raw, "node_id", 96);
        if (nodeId != null) sanitized.put("node_id", nodeId);
        // The payload passes on as parsed; only its size was checked.
        if (payload != null && payload != JSONObject.NULL) sanitized.put("payload", payload);

        // Times are kept only as finite JSON numbers and clamped at zero, so -3.5 becomes 0.0 and
        // a string "12" is dropped.
        if (raw.has("current_time") && !raw.isNull("current_time")) {
            Object timeCandidate = raw.opt("current_time");
            if (timeCandidate instanceof Number) {
                double numberValue = ((Number) timeCandidate).doubleValue();
                if (!Double.isNaN(numberValue) && !Double.isInfinite(numberValue)) {
                    sanitized.put("current_time", Math.max(0.0, numberValue));
                }
            }
        }
        if (raw.has("duration") && !raw.isNull("duration")) {
            Object timeCandidate = raw.opt("duration");
            if (timeCandidate instanceof Number) {
                double numberValue = ((Number) timeCandidate).doubleValue();
                if (!Double.isNaN(numberValue) && !Double.isInfinite(numberValue)) {
                    sanitized.put("duration", Math.max(0.0, numberValue));
                }
            }
        }
        // Copied as a string for every message type.
        if (raw.has("quartile") && !raw.isNull("quartile")) {
            sanitized.put("quartile", raw.optString("quartile"));
        }

        return sanitized;
    }

    /**
     * Returns null for a missing or JSON-null key and throws for an empty or overlong value; the
     * error code comes from the key, so "node_id" gives BRIDGE_NODE_ID_INVALID.
     */
    public static String readBoundedString(JSONObject object, String key, int maxLength) throws BridgeException {
        if (!object.has(key) || object.isNull(key)) return null;
        String value = object.optString(key, null);
        if (value == null || value.length() == 0 || value.length() > maxLength) {
            throw new BridgeException("BRIDGE_" + key.toUpperCase() + "_INVALID", key + " is invalid");
        }
        return value;
    }

    /**
     * The reply travels by window.postMessage, and the injected script's listener accepts it only
     * when the source is the window itself, the type is creative.host_result and the nonce
     * matches.
     */
    public final void sendHostResult(String eventId, String action, boolean accepted, String reason) {
        final WebView webView = this.webView;
        if (webView == null) return;
        // A JSON failure while building the result drops the reply without any report.
        try {
            JSONObject result = new JSONObject();
            result.put("type", "creative.host_result");
            result.put("bridge_version", "web-creative-bridge/v1");
            result.put("nonce", nonce);
            result.put("session_id", sessionId);
            result.put("creative_key", creativeKey);
            result.put("event_id", eventId == null ? JSONObject.NULL : eventId);
            result.put("action", action == null ? JSONObject.NULL : action);
            result.put("accepted", accepted);
            result.put("reason", reason);

            // The same escaping as injectScript is used; the '*' target origin delivers the reply
            // whatever the page's origin is.
            String script = "window.postMessage(" + result.toString()
                    .replace("<", "\\u003c")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029")
                    + ", '*');";
            // Runs on the view's thread; if the view was replaced or detached before then, the
            // reply is dropped.
            webView.post(() -> {
                if (webView == this.webView) {
                    webView.evaluateJavascript(script, null);
                }
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * attached is cleared first, so postMessage calls arriving afterwards report
     * BRIDGE_SESSION_DETACHED; pending injections and host results see the null view and do
     * nothing.
     */
    public final void detach() {
        final WebView current = this.webView;
        attached = false;
        this.webView = null;
        if (current != null) current.removeJavascriptInterface(HOST_OBJECT);
    }

}
