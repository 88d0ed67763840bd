// Stand-in for Capacitor's JSObject (the web-shell framework, not to be had here): a JSONObject
// whose put needs no try.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // A null key is the only failure; it is dropped, as the page cannot send one.
        }
        return this;
    }
}
