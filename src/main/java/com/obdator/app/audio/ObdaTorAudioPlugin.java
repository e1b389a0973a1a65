/*
 * Connects JavaScript calls to a shared NowPlaying state, an AnyAppWatcher and a ClipPlayer, and
 * sends their callbacks back to JavaScript as "media", "focus", "anyAppState" and "anyAppTrack"
 * events. load() gets the first two through their get(Context) methods, registers this plugin as
 * their listener, and creates the clip player. handleOnDestroy() tears all three down and shuts
 * the io executor. Most methods read their arguments on the calling thread and do the work in a
 * lambda passed to getBridge().executeOnMainThread. Artwork takes one of two paths: inline base64 is decoded at
 * once, while a URL is downloaded on io and the bitmap is posted back to NowPlaying with the key
 * it was fetched for.
 */
package com.obdator.app.audio;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Capacitor plugin for the OS now-playing state ({@link NowPlaying}), audio focus and ducking,
 * one-shot clips ({@link ClipPlayer}) and watching other apps' playback ({@link AnyAppWatcher}).
 * Media actions, focus changes and other apps' state are forwarded to JavaScript as events.
 */
@CapacitorPlugin(
    name = "ObdaTorAudio",
    permissions = {
      @Permission(alias = ObdaTorAudioPlugin.NOTIFICATIONS, strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class ObdaTorAudioPlugin extends Plugin implements NowPlaying.Listener, AnyAppWatcher.Listener {

    // The same alias is used in the annotation, in getPermissionState and in
    // requestPermissionForAlias, so all three must match.
    static final String NOTIFICATIONS = "notifications";

    private NowPlaying nowPlaying;
    private AnyAppWatcher anyApp;
    private ClipPlayer clips;
    // A single thread, so artwork downloads run one at a time in the order they were submitted.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // ObdaTorMediaService gets its NowPlaying through the same get method.
        nowPlaying = NowPlaying.get(getContext());
        nowPlaying.setListener(this);
        anyApp = AnyAppWatcher.get(getContext());
        anyApp.setListener(this);
        // Unlike the other two, the clip player is created fresh for each plugin instance.
        clips = new ClipPlayer(getContext());
    }

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        // A granted permission is only visible by re-checking on resume.
        getBridge().executeOnMainThread(this::recheckAnyApp);
    }

    /** Re-checks the AnyApp listener gates. */
    private void recheckAnyApp() {
        anyApp.recheck();
    }

    /** Entry point used by {@link DeferredRunnable}. */
    public static void runDeferred(ObdaTorAudioPlugin plugin) {
        plugin.recheckAnyApp();
    }

    @Override
    public void handleOnDestroy() {
        nowPlaying.clear();
        anyApp.stop();
        clips.stop();
        // shutdownNow drops queued artwork fetches that have not started yet.
        io.shutdownNow();
        super.handleOnDestroy();
    }

    // ---- Methods called from JavaScript ----

    @PluginMethod
    public void updateNowPlaying(PluginCall call) {
        final String title = call.getString("title", "");
        final String artist = call.getString("artist", "");
        final String album = call.getString("album", "");
        // A missing, null or NaN durationMs becomes 0 through toLong.
        final long durationMs = toLong(call.getDouble("durationMs"));
        // An absent positionMs becomes -1, so it can be told apart from an explicit 0.
        final long positionMs = call.getData().has("positionMs") ? toLong(call.getDouble("positionMs")) : -1L;
        final boolean playing = call.getBoolean("playing", false);
        final boolean canPrev = call.getBoolean("canPrev", true);
        final boolean canNext = call.getBoolean("canNext", true);
        final boolean ownAudio = call.getBoolean("ownAudio", true);
        final String artworkKey = call.getString("artworkKey", null);
        // Decode the artwork here, before the update is posted.
        final String artworkUrl = call.getString("artworkUrl", null);
        // Bad or empty base64 gives null here, which leaves the URL path as the only artwork
        // source.
        final Bitmap artwork = decode(call.getString("artworkBase64", null));
        getBridge().executeOnMainThread(() -> {
            // Only re-fetch when the artwork identity changed and we actually have a URL to get it from.
            boolean needArt = artworkKey != null && !artworkKey.equals(nowPlaying.artworkKey());
            nowPlaying.update(title, artist, album, durationMs, positionMs, playing, canPrev, canNext, ownAudio, artworkKey, artwork);
            // Inline artwork takes precedence, and only URLs starting with "http" (which includes
            // "https") are fetched. For example, if the stored key is "k1" and key "k1" arrives
            // again with a URL, nothing is downloaded.
            if (artwork == null && needArt && artworkUrl != null && artworkUrl.startsWith("http")) fetchArtwork(artworkKey, artworkUrl);
            call.resolve();
        });
    }

    @PluginMethod
    public void clearNowPlaying(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            nowPlaying.clear();
            call.resolve();
        });
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Only Android 13+ has a runtime notification permission. The callback is named by a
        // string, so renaming notificationsCallback breaks this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState(NOTIFICATIONS) != PermissionState.GRANTED) {
            requestPermissionForAlias(NOTIFICATIONS, call, "notificationsCallback");
            return;
        }
        // Either the OS is below Android 13 or the permission is already granted, so the state is
        // returned without prompting.
        JSObject result = new JSObject();
        result.put("notifications", notificationState());
        call.resolve(result);
    }

    /** Nothing to restore on Android; resolves at once. */
    @PluginMethod
    public void restoreSession(PluginCall call) {
        call.resolve();
    }

    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        JSObject result = new JSObject();
        result.put("notifications", notificationState());
        call.resolve(result);
    }

    // ---- Listener gate + one-shot clip (listener mode) ----

    /** Reports the device, the notification permission, AnyApp access and the battery optimization state. */
    @PluginMethod
    public void deviceStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("platform", "android");
        result.put("sdk", Build.VERSION.SDK_INT);
        result.put("release", Build.VERSION.RELEASE);
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("model", Build.MODEL);
        result.put("notifications", notificationState());
        // Always true on this platform; whether the user has actually allowed it is in
        // anyAppAccess.
        result.put("anyAppSupported", true);
        result.put("anyAppAccess", anyApp.hasAccess());
        PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // If there is no PowerManager, this reports false.
        result.put("batteryUnrestricted", power != null && power.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(result);
    }

    /** Opens the system screen the listener needs. target: battery | notifications | anyapp | app. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        String target = call.getString("target", "app");
        String pkg = getContext().getPackageName();
        Intent intent;
        // Any unrecognised target falls through to the app's details screen.
        switch (target) {
            case "battery":
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                break;
            case "notifications":
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                break;
            case "anyapp":
                // Android 11+ can deep-link to this app's notification-access toggle; older builds
                // fall back to the full list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
                    // The listener component is passed as a flattened string, which is the form
                    // this extra expects.
                    intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, anyApp.component().flattenToString());
                } else {
                    intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                }
                break;
            default: // app
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
        }
        // The flag lets the activity start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If a settings screen is missing on this device, the app details screen opens
            // instead.
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fallback);
        }
        call.resolve();
    }

    /** Plays a short one-shot clip given as base64 (mp3 by default) at the given volume (full by default). */
    @PluginMethod
    public void playClip(PluginCall call) {
        String base64 = call.getString("base64", "");
        String ext = call.getString("ext", "mp3");
        Float given = call.getFloat("volume");
        float volume = given == null ? 1f : given;
        final byte[] bytes;
        try {
            // Invalid base64 rejects the call here, before anything is posted.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("The clip is not valid base64", null, null);
            return;
        }
        // The callback gets null on success; any other value is used as the rejection message.
        getBridge().executeOnMainThread(() -> clips.play(bytes, ext, volume, err -> {
            if (err == null) call.resolve();
            else call.reject(err, null, null);
        }));
    }

    /** Stops any clip that is playing now. */
    @PluginMethod
    public void stopClip(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            clips.stop();
            call.resolve();
        });
    }

    // ---- Session ducking (delegates to NowPlaying) ----

    @PluginMethod
    public void duck(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            JSObject result = new JSObject();
            // Whatever duck() returns is sent back under "result".
            result.put("result", nowPlaying.duck());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void releaseFocus(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            nowPlaying.releaseDuck();
            call.resolve();
        });
    }

    @PluginMethod
    public void holdCallFocus(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            JSObject result = new JSObject();
            result.put("result", nowPlaying.holdForCall());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void releaseCallFocus(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            nowPlaying.releaseCall();
            call.resolve();
        });
    }

    // ---- Other apps' playback (AnyAppWatcher) ----

    @PluginMethod
    public void anyAppStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("access", anyApp.hasAccess());       // notification-listener toggle granted
        result.put("running", anyApp.isRunning());
        call.resolve(result);
    }

    @PluginMethod
    public void anyAppStart(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            boolean running = anyApp.start();
            JSObject result = new JSObject();
            result.put("access", anyApp.hasAccess());
            result.put("running", running);
            // nowPlaying is included only when the watcher actually started.
            if (running) result.put("nowPlaying", anyApp.nowPlaying());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void anyAppStop(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            anyApp.stop();
            call.resolve();
        });
    }

    @PluginMethod
    public void anyAppControl(PluginCall call) {
        String action = call.getString("action", "");
        // A missing positionMs becomes 0, so actions that ignore a position can omit it.
        long positionMs = toLong(call.getDouble("positionMs"));
        getBridge().executeOnMainThread(() -> {
            JSObject result = new JSObject();
            result.put("ok", anyApp.control(action, positionMs));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void anyAppNowPlaying(PluginCall call) {
        getBridge().executeOnMainThread(() -> call.resolve(anyApp.nowPlaying()));
    }

    /** AnyApp reports the playing app's transport state -> forwarded to JavaScript. */
    @Override
    public void onState(JSObject data) {
        // Mirror the other app's play/pause on our own now-playing state.
        nowPlaying.mirrorOtherApp(data.optBoolean("playing", false));
        notifyListeners("anyAppState", data);
    }

    /** AnyApp reports a track change -> forwarded to JavaScript. */
    @Override
    public void onTrack(JSObject data) {
        notifyListeners("anyAppTrack", data);
    }

    // ---- Listeners: forwarded to JavaScript as events ----

    @Override
    public void onMediaAction(String type, long seekTime, String source) {
        JSObject data = new JSObject();
        data.put("action", type);
        // The seek time is passed through unchanged under positionMs.
        data.put("positionMs", seekTime);
        data.put("reason", source);
        notifyListeners("media", data);
    }

    @Override
    public void onFocusChange(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("focus", data);
    }

    // ---- Helpers ----

    /**
     * Downloads the cover art off the UI thread, downscales it to at most 640 px on the longest
     * side, and hands the bitmap to {@link NowPlaying} together with the artwork key it was
     * fetched for.
     */
    private void fetchArtwork(final String key, final String url) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Each phase is capped at 8 s, so a stalled server cannot hold the single io
                    // thread for long.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    // Any status other than 200, redirects included, gives up; the finally block
                    // still disconnects.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    Bitmap bitmap;
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    if (bitmap == null) return;
                    final int cap = 640; // longest side, in pixels
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Images already at most 640 px on their longest side are kept as they are.
                    if (Math.max(w, h) > cap) {
                        // For example, 1920x1080 gives scale = 640/1920 ≈ 0.333, so the result is
                        // 640x360.
                        float scale = (float) cap / Math.max(w, h);
                        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
                    }
                    final Bitmap art = bitmap;
                    // The bitmap is handed over through getBridge().executeOnMainThread, so NowPlaying is not
                    // touched from the io thread.
                    getBridge().executeOnMainThread(() -> setArtwork(key, art));
                } catch (Exception ignored) {
                    // Artwork is optional; failures are ignored.
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /** Hands fetched artwork to the shared state together with the key it was fetched for. */
    private void setArtwork(String key, Bitmap art) {
        nowPlaying.setArtwork(key, art);
    }

    /** Decodes base64 artwork (optionally a data URL). Returns null on bad/empty data so callers fall back cleanly. */
    private static Bitmap decode(String b64) {
        if (b64 == null || b64.isEmpty()) return null;
        try {
            // A data URL ("data:image/jpeg;base64,…") carries the base64 after the first comma.
            int comma = b64.indexOf(',');
            // For example, "data:image/png;base64,XYZ" becomes "XYZ". A string without the "data:"
            // prefix is decoded whole, even if it contains a comma.
            if (b64.startsWith("data:") && comma > 0) b64 = b64.substring(comma + 1);
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not a decodable image, so that also
            // ends as null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static long toLong(Double d) {
        // Rounds to the nearest integer, so 1234.6 becomes 1235, while null and NaN become 0.
        return d == null || d.isNaN() ? 0L : Math.round(d);
    }

    private String notificationState() {
        // On Android 13+ any state other than granted or denied is reported as "prompt".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionState state = getPermissionState(NOTIFICATIONS);
            if (state == PermissionState.GRANTED) return "granted";
            if (state == PermissionState.DENIED) return "denied";
            return "prompt";
        }
        Context ctx = getContext();
        // Below Android 13 there is nothing to request, so the answer is only "granted" or
        // "denied", never "prompt".
        return ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
            .areNotificationsEnabled() ? "granted" : "denied";
    }
}
