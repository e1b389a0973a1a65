package com.obdator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.obdator.app.audio.AnyAppWatcher;
import com.obdator.app.audio.NowPlaying;
import com.obdator.app.audio.ObdaTorMediaService;

import compat.NotificationListenerCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Boots MainActivity under Robolectric and plays the JavaScript side through the bridge, as the start does. */
public final class Host {

    /** One answer of a call: "resolve" or "reject", with its data. */
    public record Reply(String kind, JSONObject data) {}

    public final ActivityController<MainActivity> activity;
    public final Bridge bridge;
    public final Application app = RuntimeEnvironment.getApplication();

    public Host() {
        // The app's singletons outlive a test in Robolectric's class loader.
        ReflectionHelpers.setStaticField(NowPlaying.class, "instance", null);
        ReflectionHelpers.setStaticField(AnyAppWatcher.class, "instance", null);
        NotificationListenerCache.lastSetting = null;
        NotificationListenerCache.packages = new HashSet<>();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = activity.get().getBridge();
    }

    /** Sends the call, runs the posted work, and answers every reply so far. */
    public List<Reply> send(String plugin, String method, String json) {
        List<Reply> replies = Collections.synchronizedList(new ArrayList<>());
        try {
            bridge.callPluginMethod(plugin, method, new JSObject(json), (kind, data) -> replies.add(new Reply(kind, data)));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        idle();
        return replies;
    }

    /** The call's one reply. */
    public Reply call(String plugin, String method, String json) {
        List<Reply> replies = send(plugin, method, json);
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** Adds a JavaScript listener; the list fills with each event's data. */
    public List<JSONObject> listen(String plugin, String event) {
        List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
        JSObject data = new JSObject();
        data.put("eventName", event);
        bridge.callPluginMethod(plugin, "addListener", data, (kind, fired) -> events.add(fired));
        return events;
    }

    public NowPlaying nowPlaying() {
        return NowPlaying.get(app);
    }

    /** The card's session. */
    public MediaSession session() {
        return ReflectionHelpers.getField(nowPlaying(), "session");
    }

    /** The callback to which the system hands the card session's transport presses. */
    public MediaSession.Callback sessionCallback() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mCallback"), "mCallback");
    }

    /** Runs the service start that the app asked for last, as the system does. */
    public ServiceController<ObdaTorMediaService> startedService() {
        return Robolectric.buildService(ObdaTorMediaService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Turns on the notification listener toggle, as the user does in the system settings. */
    public void allowAnyApp() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.obdator.app/com.obdator.app.audio.AnyAppListener");
    }

    /** Another app's media session, as the system lists it to the notification listener. */
    public MediaController otherApp(String pkg, String title, int state) {
        MediaController controller = new MediaController(app, new MediaSession(app, pkg).getSessionToken());
        shadowOf(controller).setPackageName(pkg);
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist")
                .build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 1000, 1f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        return controller;
    }

    /** A PNG image of that size. */
    public static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Puts a recorder in place of an object's system binder (a session's ISession, a controller's
     * ISessionController): it keeps the last arguments of each call by method name.
     */
    public static Map<String, Object[]> record(Object owner, String field) {
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        Class<?> type;
        try {
            type = owner.getClass().getDeclaredField(field).getType();
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        Object recorder = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.put(method.getName(), args == null ? new Object[0] : args);
            Class<?> returns = method.getReturnType();
            return returns.isPrimitive() && returns != void.class ? Array.get(Array.newInstance(returns, 1), 0) : null;
        });
        ReflectionHelpers.setField(owner, field, recorder);
        return calls;
    }
}
