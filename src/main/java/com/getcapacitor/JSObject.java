/*
 * Extends org.json's JSONObject so callers can read strings with a default and chain put calls
 * without try/catch. Both getString overloads go through the fallback version, and every put
 * overload delegates to the base put and returns this. getJSObject rebuilds a nested object as a
 * JSObject from its own key list, so reads on the nested object get the same lenient behaviour.
 */
package com.getcapacitor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose accessors swallow JSONException: getters return a fallback,
 * setters leave the object unchanged.
 */
public final class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject(JSONObject jsonObject, String[] names) throws JSONException {
        super(jsonObject, names);
    }

    public final String getString(String key, String fallback) {
        String value = null;
        try {
            value = super.getString(key);
            // The lookup can succeed on an explicit JSON null, so this check turns that case into
            // the fallback as well.
            if (super.isNull(key)) {
                value = fallback;
            }
        } catch (JSONException _e) {
            value = fallback;
        }
        return value;
    }

    @Override
    public final String getString(String key) {
        // A missing or null key yields null here instead of the base class's exception.
        return getString(key, null);
    }

    @Override
    public final JSObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    @Override
    public final JSObject put(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    @Override
    public final JSObject put(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    @Override
    public final JSObject put(String key, double value) {
        try {
            // org.json rejects NaN and infinite doubles with JSONException, so such a value is
            // dropped and the key keeps whatever it held before.
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    @Override
    public final JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException _e) {}
        return this;
    }

    // Copies a nested object into a new JSObject, or returns the fallback when the key
    // is missing or not an object.
    public final JSObject getJSObject(String key, JSObject fallback) {
        try {
            // get throws for a missing key, which lands in the catch and returns the fallback.
            var obj = super.get(key);
            if(obj instanceof JSONObject) {
                var jsonObj = (JSONObject) obj;
                var iterator = jsonObj.keys();
                var keys = new ArrayList<String>();
                while (iterator.hasNext()) {
                    keys.add(iterator.next());
                }
                return new JSObject(jsonObj, keys.toArray(new String[keys.size()]));
            }
        } catch(JSONException ignore) {}
        return fallback;
    }
}
