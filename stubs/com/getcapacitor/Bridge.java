// Stand-in for Capacitor's Android library (com.getcapacitor), which no registry here serves.
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Joins the WebView's JavaScript side to the native plugins. */
public class Bridge {

    static final int PERMISSION_REQUEST = 9538;

    private final Activity activity;
    private final WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + type.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Runs the task on the main thread, posted. */
    public void executeOnMainThread(Runnable task) {
        main.post(task);
    }

    /**
     * The call entry of the JavaScript side: runs the plugin's method of that name with the data,
     * and hands its resolve, reject and event data to the reply.
     */
    public void callPluginMethod(String pluginName, String methodName, JSObject data, PluginCall.Reply reply) {
        PluginCall call = new PluginCall(data, reply);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered", "UNIMPLEMENTED", null);
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)
                    && method.getParameterCount() == 1) {
                try {
                    // The method runs at once on the calling thread, and its reflection errors
                    // become rejections; Capacitor itself queues plugin calls on a separate plugin
                    // thread.
                    method.invoke(plugin, call);
                } catch (ReflectiveOperationException e) {
                    call.reject(reason(e), null, e);
                }
                return;
            }
        }
        call.reject("Method " + methodName + " is not implemented by " + pluginName, "UNIMPLEMENTED", null);
    }

    static String reason(ReflectiveOperationException e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    void onRequestPermissionsResult(int requestCode) {
        if (requestCode != PERMISSION_REQUEST) return;
        for (Plugin plugin : plugins.values()) plugin.onPermissionsResult();
    }
}
