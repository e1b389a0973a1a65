// Stand-in for Capacitor's Android library (com.getcapacitor), which no registry here serves.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Base of a native plugin: its bridge, its event listeners and its permission requests. */
public class Plugin {

    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    /** Aliases whose request was answered, so that a refusal reads DENIED rather than PROMPT. */
    private final Set<String> asked = new HashSet<>();
    private String pendingAlias;
    private PluginCall pendingCall;
    private String pendingCallback;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnDestroy() {}

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With retain, an event that no listener hears yet is kept for the first listener added. */
    protected void notifyListeners(String eventName, JSObject data, boolean retain) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, List.of()));
            if (calls.isEmpty() && retain) {
                retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
            }
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    /** Keeps the call and answers it again with each event's data. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", "");
        List<JSObject> kept;
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
            kept = retained.remove(eventName);
        }
        if (kept != null) for (JSObject data : kept) call.resolve(data);
    }

    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        synchronized (listeners) {
            listeners.clear();
        }
        call.resolve();
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return asked.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the answer runs the named callback. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        pendingAlias = alias;
        pendingCall = call;
        pendingCallback = callbackName;
        // The request goes straight to Activity.requestPermissions with one fixed code, and this
        // stub keeps a single pending call, so a second request replaces the first; Capacitor
        // registers activity-result launchers for permission requests instead.
        bridge.getActivity().requestPermissions(permissionStrings(alias), Bridge.PERMISSION_REQUEST);
    }

    void onPermissionsResult() {
        PluginCall call = pendingCall;
        if (call == null) return;
        pendingCall = null;
        asked.add(pendingAlias);
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(pendingCallback) && method.isAnnotationPresent(PermissionCallback.class)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(this, call);
                    } catch (ReflectiveOperationException e) {
                        call.reject("Permission callback failed: " + Bridge.reason(e), null, e);
                    }
                    return;
                }
            }
        }
        call.reject("No permission callback " + pendingCallback, null, null);
    }

    private String[] permissionStrings(String alias) {
        CapacitorPlugin info = getClass().getAnnotation(CapacitorPlugin.class);
        if (info != null) {
            for (Permission permission : info.permissions()) {
                if (permission.alias().equals(alias)) return permission.strings();
            }
        }
        return new String[0];
    }
}
