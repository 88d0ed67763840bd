// Stand-in for Capacitor's PluginCall (the web-shell framework, not to be had here). It keeps
// what it was settled with for the web layer to read; the first settling counts.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    public final String methodName;
    public final JSObject data;

    public boolean settled;
    public JSObject resolved;
    public String rejected;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        if (value == null) {
            return null;
        }
        try {
            return new JSObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject result) {
        if (settled) {
            return;
        }
        settled = true;
        resolved = result;
    }

    public void reject(String message) {
        if (settled) {
            return;
        }
        settled = true;
        rejected = message;
    }
}
