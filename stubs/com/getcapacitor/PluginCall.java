// Stand-in for Capacitor's Android library (com.getcapacitor), which no registry here serves.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the JavaScript side: its data in, its resolve or reject out. */
public class PluginCall {

    /** Receives the call's answers: "resolve" with its data, or "reject" with { message, code }. */
    public interface Reply {
        void reply(String kind, JSONObject data);
    }

    private final JSObject data;
    private final Reply reply;

    public PluginCall(JSObject data, Reply reply) {
        this.data = data;
        this.reply = reply;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public Double getDouble(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public Float getFloat(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).floatValue() : null;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** The call's data. */
    public JSObject getData() {
        return data;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        reply.reply("resolve", result);
    }

    public void reject(String message, String code, Exception exception) {
        JSObject error = new JSObject();
        error.put("message", message);
        if (code != null) error.put("code", code);
        reply.reply("reject", error);
    }
}
