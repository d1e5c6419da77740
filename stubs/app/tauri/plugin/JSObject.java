// Stand-in for Tauri's Android runtime JSObject (the host of this plug-in; no registry serves it):
// a JSONObject whose put calls chain and whose getters take a default.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** The string under key, or the default when it is missing or not a string. */
    public String b(String key, String defaultValue) {
        Object value = opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** The object under key, or the default when it is missing; throws when the value is not an object. */
    public JSObject a(String key, JSObject defaultValue) throws JSONException {
        if (isNull(key)) {
            return defaultValue;
        }
        return new JSObject(getJSONObject(key).toString());
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
