/*
 * Robolectric tests of the now-playing card: each test sends updateNowPlaying or clearNowPlaying
 * to the ObdaTorAudio plugin through a Host. It then reads what reached the media session, the
 * foreground media service, the notification manager and the plugin's "media" events. The
 * session's binder calls are recorded in a map keyed by method name, so metadata and playback
 * state are read back as the arguments the session was given. The rules that depend on time are
 * checked by letting set spans pass with Host.idleFor: the position carried between updates and
 * the five-minute detach of a paused card.
 */
package com.obdator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.util.Base64;

import com.obdator.app.audio.ObdaTorMediaService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /**
     * JUnit builds a new instance for every test, so each test starts from its own Host and
     * session.
     */
    private final Host host = new Host();
    private final MediaSession session = host.session();
    /**
     * The tests read each entry as the arguments of the latest call of that name: setActive reads
     * true after an update and false after a clear.
     */
    private final Map<String, Object[]> card = Host.record(session, "mBinder");
    private final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);

    private MediaMetadata metadata() {
        return (MediaMetadata) card.get("setMetadata")[0];
    }

    private PlaybackState state() {
        return (PlaybackState) card.get("setPlaybackState")[0];
    }

    /** J2 and J14: inline artwork, metadata, state and actions; the service shows the card in the foreground. */
    @Test
    public void updateShowsTheCardThroughTheForegroundService() {
        // The artwork goes inline as a data URL holding a 32 by 16 PNG, so nothing is fetched and
        // the width 32 can be checked on the session's bitmap.
        String art = "data:image/png;base64," + Base64.encodeToString(Host.png(32, 16), Base64.NO_WRAP);
        Host.Reply reply = host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"artist\":\"Host\","
                + "\"album\":\"Live\",\"durationMs\":200000,\"positionMs\":1234.6,\"playing\":true,"
                + "\"canPrev\":false,\"artworkKey\":\"k1\",\"artworkBase64\":\"" + art + "\"}");
        assertEquals("resolve", reply.kind());

        assertEquals("Show", metadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Host", metadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Live", metadata().getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(200000, metadata().getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(32, metadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART).getWidth());
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        // The fractional position 1234.6 is rounded, not cut, giving 1235.
        assertEquals(1235, state().getPosition());
        long actions = state().getActions();
        // With canPrev false, seeking and next stay among the actions while skip to previous is
        // dropped.
        assertTrue((actions & PlaybackState.ACTION_SEEK_TO) != 0);
        assertTrue((actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0);
        assertEquals(0, actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS);
        assertEquals(true, card.get("setActive")[0]);

        Intent start = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.obdator.app.media.SHOW", start.getAction());
        ServiceController<ObdaTorMediaService> service = host.startedService();
        ShadowService shadow = shadowOf(service.get());
        // 7301 is the card's notification id; the clear, detach and task-removal tests look the
        // card up under the same id.
        assertEquals(7301, shadow.getLastForegroundNotificationId());
        Notification shown = shadow.getLastForegroundNotification();
        assertEquals("Show", shown.extras.getString(Notification.EXTRA_TITLE));
        // One skip allowed: Pause and Next, both in the compact view.
        assertEquals(2, shown.actions.length);
        assertEquals("Pause", shown.actions[0].title);
        assertEquals("Next", shown.actions[1].title);
        assertArrayEquals(new int[] {0, 1}, shown.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    }

    /** J2: artwork from a URL is fetched off the main thread and downscaled to 640 px on its longest side. */
    @Test
    public void artworkUrlIsFetchedAndDownscaled() throws Exception {
        byte[] image = Host.png(1280, 720);
        // Port 0 lets the system pick a free local port, which is read back into the artwork URL
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"playing\":true,\"artworkKey\":\"k1\","
                    + "\"artworkUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/art.png\"}");
            // The fetch runs off the main thread, so the test polls up to 250 times at 20 ms,
            // about five seconds, idling between polls so that queued main-thread work runs.
            for (int i = 0; i < 250 && !host.nowPlaying().hasArtwork(); i++) {
                Thread.sleep(20);
                Host.idle();
            }
        } finally {
            // The server is stopped in finally, so a timeout or failure does not leave it bound.
            server.stop(0);
        }
        // The session scales what it is given down again, so the card's own bitmap is read.
        Bitmap art = ReflectionHelpers.getField(host.nowPlaying(), "artwork");
        assertNotNull(art);
        // 1280 by 720 scaled to 640 on the longest side is a factor of 0.5, so the height is 360.
        assertEquals(640, art.getWidth());
        assertEquals(360, art.getHeight());
    }

    /** J3 and J14: clear deactivates the session, stops the service and cancels the card. */
    @Test
    public void clearStopsTheServiceAndCancelsTheCard() {
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"playing\":true}");
        ServiceController<ObdaTorMediaService> service = host.startedService();
        assertEquals("resolve", host.call("ObdaTorAudio", "clearNowPlaying", "{}").kind());
        assertEquals(false, card.get("setActive")[0]);
        assertEquals(PlaybackState.STATE_NONE, state().getState());
        // The self-stop and the foreground stop are both required, and the card must be gone from
        // the notification manager, not just left inactive.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(7301));
    }

    /** J12: notification buttons, session callbacks and an unplug reach JavaScript as "media". */
    @Test
    public void mediaActionsReachJavaScript() {
        // The listener is registered before any event, so every media event is collected in order
        // from the first.
        List<JSONObject> media = host.listen("ObdaTorAudio", "media");
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"durationMs\":60000,\"positionMs\":5000,"
                + "\"playing\":true}");
        host.startedService();
        // A NEXT start command stands for the notification's Next button.
        host.app.startService(new Intent(host.app, ObdaTorMediaService.class).setAction("com.obdator.app.media.NEXT"));
        host.startedService();
        MediaSession.Callback callback = host.sessionCallback();
        callback.onSeekTo(9000);
        callback.onStop();
        // An unplug is imitated with the audio-becoming-noisy broadcast, which reaches JavaScript
        // as pause with reason noisy.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();

        // Four events in call order: next from the button, seek to 9000 (which also moves the
        // session's position), stop, and pause from the unplug.
        assertEquals(4, media.size());
        assertEquals("next", media.get(0).optString("action"));
        assertEquals("user", media.get(0).optString("reason"));
        assertEquals("seek", media.get(1).optString("action"));
        assertEquals(9000, media.get(1).optLong("positionMs"));
        assertEquals(9000, state().getPosition());
        assertEquals("stop", media.get(2).optString("action"));
        assertEquals("pause", media.get(3).optString("action"));
        assertEquals("noisy", media.get(3).optString("reason"));
    }

    /** A position left out continues on the same track while playing (10000 + 3000), and starts at 0 on another. */
    @Test
    public void positionContinuesOnlyForTheSameTrack() {
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"artist\":\"Host\",\"positionMs\":10000,"
                + "\"playing\":true}");
        // Three seconds pass while playing, so an update without positionMs continues from 10000
        // to 13000.
        Host.idleFor(3000);
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"artist\":\"Host\",\"playing\":true}");
        assertEquals(13000, state().getPosition());
        // Only the title changes here, and that is enough for the position to restart at 0.
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Next\",\"artist\":\"Host\",\"playing\":true}");
        assertEquals(0, state().getPosition());
    }

    /** J14: five minutes paused detach the service; a repeated paused update does not restart the timer. */
    @Test
    public void pausedCardDetachesAfterFiveMinutes() {
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"playing\":true}");
        ServiceController<ObdaTorMediaService> service = host.startedService();
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"playing\":false}");
        // A second paused update arrives after four minutes; had it restarted the timer, the
        // detach would come only at nine minutes, not after the one more minute below.
        Host.idleFor(4 * 60 * 1000);
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"playing\":false}");
        assertFalse(host.nowPlaying().isDetached());
        Host.idleFor(60 * 1000);
        assertTrue(host.nowPlaying().isDetached());
        // Detaching only leaves the foreground: the service itself is not stopped.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The card stays, as a plain notification that can be swiped away.
        assertEquals(0, shadowOf(notifications).getNotification(7301).flags & Notification.FLAG_ONGOING_EVENT);
    }

    /** J14: a button of a card that is gone stops the service; removing the task clears the card. */
    @Test
    public void deadActionAndRemovedTaskStopTheService() {
        Intent play = new Intent(host.app, ObdaTorMediaService.class).setAction("com.obdator.app.media.PLAY");
        // The service gets a PLAY action while no card exists, as a button of an old notification
        // would; startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<ObdaTorMediaService> dead = Robolectric.buildService(ObdaTorMediaService.class, play)
                .create().startCommand(0, 1);
        assertTrue(shadowOf(dead.get()).isStoppedBySelf());
        dead.destroy();

        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Show\",\"playing\":true}");
        ServiceController<ObdaTorMediaService> service = host.startedService();
        // Removing the app's task ends the card and stops the service.
        service.get().onTaskRemoved(new Intent());
        assertFalse(host.nowPlaying().isActive());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(7301));
    }
}
