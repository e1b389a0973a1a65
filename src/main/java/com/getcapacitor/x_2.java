package com.getcapacitor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose accessors swallow JSONException: getters return a fallback,
 * setters leave the object unchanged.
 */
public final class x_2 extends JSONObject {

    public x_2() {}

    /**
     * Unlike the accessors, parsing still throws on malformed text.
     */
    public x_2(String json) throws JSONException {
        super(json);
    }

    public x_2(JSONObject jsonObject, String[] names) throws JSONException {
        super(jsonObject, names);
    }

    /**
     * Returns fallback when the key is missing or maps to JSON null. Any other value comes back as
     * getString coerces it.
     */
    public final String b(String key, String fallback) {
        Object value = null;
        try {
            // Must call super.getString. The getString override below delegates here, so calling
            // it would recurse.
            value = super.getString(key);
            // Checked after getString so that a key mapped to JSON null also yields the fallback.
            if (super.isNull(key)) {
                value = fallback;
            }
        } catch (JSONException _e) {
            value = fallback;
        }
        return (String) value;
    }

    public final void h(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException _ignored) {}
    }

    /**
     * A NaN or infinite value, or a null key, makes put throw, and the call is then a silent
     * no-op.
     */
    public final void c(String key, double value) {
        try {
            super.put(key, value);
        } catch (JSONException _ignored) {}
    }

    public final void d(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException _ignored) {}
    }

    public final void e(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException _ignored) {}
    }

    public final void f(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException _ignored) {}
    }

    public final void g(String key, String value) {
        try {
            super.put(key, value);
        } catch (JSONException _ignored) {}
    }

    @Override
    public final String getString(String key) {
        // Missing or JSON-null keys return null instead of throwing.
        return b(key, null);
    }

    @Override
    public final JSONObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    @Override
    public final JSONObject put(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    @Override
    public final JSONObject put(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    @Override
    public final JSONObject put(String key, double value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    @Override
    public final JSONObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    // Copies a nested object into a new x_2, or returns the fallback when the key
    // is missing or not an object.
    public final x_2 a(String key, x_2 fallback) {
        try {
            // get throws for a missing key. A JSON null or a non-object value falls through to the
            // fallback.
            var obj = super.get(key);
            if(obj instanceof JSONObject) {
                var jsonObj = (JSONObject) obj;
                // The names are gathered first because this constructor takes them as an array.
                var iterator = jsonObj.keys();
                var keys = new ArrayList<String>();
                while (iterator.hasNext()) {
                    keys.add(iterator.next());
                }
                return new x_2(jsonObj, keys.toArray(new String[keys.size()]));
            }
        } catch(JSONException ignore) {}
        return fallback;
    }
}
