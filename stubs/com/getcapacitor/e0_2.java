// Stand-in for Capacitor's Android library (com.getcapacitor), which no registry here serves.
package com.getcapacitor;

/** The plugin call under its short name, with the short accessors that the plugins use. */
public class e0_2 extends PluginCall {

    /** The call's data. */
    public final JSObject e;

    public e0_2(JSObject data, Reply reply) {
        super(data, reply);
        this.e = data;
    }

    public String h(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public Double d(String key) {
        Object value = e.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public Boolean c(String key, Boolean defaultValue) {
        Object value = e.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Float e(String key) {
        Object value = e.opt(key);
        return value instanceof Number ? ((Number) value).floatValue() : null;
    }

    public void i(String message, String code, Exception exception) {
        reject(message, code, exception);
    }

    public void j() {
        resolve();
    }

    public void k(JSObject result) {
        resolve(result);
    }
}
