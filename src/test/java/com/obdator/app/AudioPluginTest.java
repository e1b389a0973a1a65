/*
 * Robolectric tests of the ObdaTorAudio calls for the notification permission, device facts,
 * system settings screens, clip playback and audio focus, each sent through Host over the bridge.
 * Host.send is used where the reply arrives later, after a permission answer or a clip's end, and
 * Host.call where it comes at once. Focus is checked through the ShadowAudioManager, which keeps
 * the last focus request and abandonment and lets a test choose the answer to the next request.
 * Clip length comes from ShadowMediaPlayer's info provider, so the looper's clock decides when a
 * clip ends or fails.
 */
package com.obdator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPluginTest {

    private final Host host = new Host();
    /**
     * Fields initialize in order, so Host, and with it the app, exist before the audio shadow is
     * taken from that app.
     */
    private final ShadowAudioManager audio = shadowOf(host.app.getSystemService(AudioManager.class));

    /** J4: Android 13+ asks for the permission and answers through the callback; once granted it answers at once. */
    @Test
    public void requestNotificationsAsksAndAnswersTheOutcome() {
        // The list stays empty because the reply waits for the permission result.
        List<Host.Reply> replies = host.send("ObdaTorAudio", "requestNotifications", "{}");
        assertTrue(replies.isEmpty());
        MainActivity main = host.activity.get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The denial is handed straight to the activity, as the system would after the dialog, and
        // the reply is in the list with no idling.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", replies.get(0).data().optString("notifications"));

        // Once the permission is held, the call answers at once with no new request.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", host.call("ObdaTorAudio", "requestNotifications", "{}").data().optString("notifications"));
    }

    /** J5: nothing to restore; the call resolves. */
    @Test
    public void restoreSessionResolves() {
        assertEquals("resolve", host.call("ObdaTorAudio", "restoreSession", "{}").kind());
    }

    /** J6: the device's facts, and the access and battery answers as the user changes them. */
    @Test
    public void deviceStatusReportsTheDeviceAndItsToggles() {
        JSONObject status = host.call("ObdaTorAudio", "deviceStatus", "{}").data();
        assertEquals("android", status.optString("platform"));
        assertEquals(Integer.valueOf(Build.VERSION.SDK_INT), status.opt("sdk"));
        assertEquals(Build.VERSION.RELEASE, status.optString("release"));
        assertEquals(Build.MANUFACTURER, status.optString("manufacturer"));
        assertEquals(Build.MODEL, status.optString("model"));
        // Before any request, the notifications answer is "prompt".
        assertEquals("prompt", status.optString("notifications"));
        assertTrue(status.optBoolean("anyAppSupported"));
        assertFalse(status.optBoolean("anyAppAccess"));
        assertFalse(status.optBoolean("batteryUnrestricted"));

        host.allowAnyApp();
        // The app's package is marked as exempt from battery optimization, which flips
        // batteryUnrestricted.
        shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.obdator.app", true);
        status = host.call("ObdaTorAudio", "deviceStatus", "{}").data();
        assertTrue(status.optBoolean("anyAppAccess"));
        assertTrue(status.optBoolean("batteryUnrestricted"));
    }

    /**
     * Each call takes the next started activity from the shadow's queue, so targets must be opened
     * and checked in order.
     */
    private Intent openSettings(String target) {
        assertEquals("resolve", host.call("ObdaTorAudio", "openSettings", "{\"target\":\"" + target + "\"}").kind());
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** J7: each target opens its screen; anything else opens the app's details. */
    @Test
    public void openSettingsOpensTheTargetsScreen() {
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, openSettings("battery").getAction());
        Intent notifications = openSettings("notifications");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.obdator.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Intent anyApp = openSettings("anyapp");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, anyApp.getAction());
        // The listener component is given in its flattened form, package then class after a slash.
        assertEquals("com.obdator.app/com.obdator.app.audio.AnyAppListener",
                anyApp.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME));
        Intent other = openSettings("other");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, other.getAction());
        assertEquals(Uri.parse("package:com.obdator.app"), other.getData());
        assertTrue((other.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** J7: a device without the battery screen opens the app's details instead. */
    @Test
    public void openSettingsFallsBackToTheAppsDetails() {
        // With activity checks on, an intent that nothing resolves cannot be started; only the app
        // details screen is registered, so the battery screen cannot open and the call falls back.
        shadowOf(host.app).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.obdator.app")), details);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, openSettings("battery").getAction());
    }

    /** J8: a clip resolves when it ends; stopClip settles a playing clip. */
    @Test
    public void playClipResolvesWhenItEndsAndStopClipStopsIt() {
        // Every clip lasts 500 ms and needs no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        String clip = "{\"base64\":\"" + Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP) + "\",\"volume\":0.5}";
        List<Host.Reply> first = host.send("ObdaTorAudio", "playClip", clip);
        assertTrue(first.isEmpty());
        // 600 ms passes the 500 ms end, so the completion resolves the first call.
        Host.idleFor(600);
        assertEquals("resolve", first.get(0).kind());

        List<Host.Reply> second = host.send("ObdaTorAudio", "playClip", clip);
        // Stopping settles the waiting call, so the second call's reply already exists when
        // stopClip answers.
        assertEquals("resolve", host.call("ObdaTorAudio", "stopClip", "{}").kind());
        assertEquals("resolve", second.get(0).kind());
        Host.idleFor(600);
        // The stopped clip adds no second reply once its 500 ms would have ended.
        assertEquals(1, second.size());
    }

    /** J8: bad base64 and a playback error reject the call. */
    @Test
    public void playClipRejectsBadDataAndPlaybackErrors() {
        // A single base64 character cannot be decoded, so the call rejects at once.
        assertEquals("The clip is not valid base64",
                host.call("ObdaTorAudio", "playClip", "{\"base64\":\"A\",\"volume\":1}").data().optString("message"));

        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
            // An error with what 1 and extra -1004 comes 100 ms into the clip, before its 500 ms
            // end.
            info.scheduleErrorAtOffset(100, 1, -1004);
            return info;
        });
        List<Host.Reply> replies = host.send("ObdaTorAudio", "playClip", "{\"base64\":\"AQID\",\"ext\":\"wav\",\"volume\":1}");
        Host.idleFor(600);
        assertEquals(1, replies.size());
        assertEquals("reject", replies.get(0).kind());
        // The message joins the error's two codes with a slash.
        assertEquals("playback error 1/-1004", replies.get(0).data().optString("message"));
    }

    private String duck() {
        return host.call("ObdaTorAudio", "duck", "{}").data().optString("result");
    }

    /** J9: transient may-duck focus, its answers, and its release; no focus is taken over our own audio. */
    @Test
    public void duckTakesMayDuckFocusAndReleasesIt() {
        // The first request gets the shadow's default answer, granted.
        assertEquals("granted", duck());
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.getFocusGain());
        // The next answer set on the shadow is mapped to the strings delayed and failed.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        assertEquals("delayed", duck());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("failed", duck());
        assertEquals("resolve", host.call("ObdaTorAudio", "releaseFocus", "{}").kind());
        // Release abandons the very request object that was taken.
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());

        // With our own clip marked playing, duck answers "own" even though the next answer is set
        // to failed, so that answer is never used.
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"playing\":true}");
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("own", duck());
    }

    /** J10: a call holds transient focus, so that others pause, and gives it back. */
    @Test
    public void callFocusIsHeldAndReleased() {
        // No focus is requested before the call.
        assertNull(audio.getLastAudioFocusRequest());
        assertEquals("granted", host.call("ObdaTorAudio", "holdCallFocus", "{}").data().optString("result"));
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.getFocusGain());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.getAudioAttributes().getUsage());
        assertEquals("resolve", host.call("ObdaTorAudio", "releaseCallFocus", "{}").kind());
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
    }

    /** J13: focus changes reach JavaScript as "focus" with their state. */
    @Test
    public void focusChangesReachJavaScript() {
        List<JSONObject> focus = host.listen("ObdaTorAudio", "focus");
        duck();
        // The listener comes from the request that duck made and is called directly, as the system
        // would.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The events are posted, so they reach the list only after the looper runs.
        Host.idle();
        // A may-duck loss comes out as "duck"; the other three keep their names in lower case.
        String[] states = {"loss", "loss_transient", "duck", "gain"};
        assertEquals(states.length, focus.size());
        for (int i = 0; i < states.length; i++) assertEquals(states[i], focus.get(i).optString("state"));
    }
}
