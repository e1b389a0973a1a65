/*
 * Robolectric tests of the ObdaTorAudio calls that watch and control other apps' media sessions,
 * driven through Host, which boots MainActivity and sends each call over the Capacitor bridge. A
 * typical test turns on the listener setting with Host.allowAnyApp, lists fake sessions with
 * Host.otherApp, subscribes to events with Host.listen, and then moves the main looper's clock
 * with Host.idleFor to pin down when events arrive. Host.record swaps a controller's or session's
 * binder for a recorder, so a test can see which transport calls reached that session.
 */
package com.obdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.obdator.app.audio.AnyAppListener;
import com.obdator.app.audio.AnyAppWatcher;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnyAppTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own Host, whose
     * constructor clears the NowPlaying and AnyAppWatcher singletons and the listener cache.
     */
    private final Host host = new Host();

    /**
     * The stored state is set before the callback fires, so code that reads getPlaybackState
     * inside the callback sees the new state; position 1000 and speed 1 match what Host.otherApp
     * sets.
     */
    private static void changeState(MediaController controller, int state) {
        PlaybackState playback = new PlaybackState.Builder().setState(state, 1000, 1f).build();
        shadowOf(controller).setPlaybackState(playback);
        shadowOf(controller).executeOnPlaybackStateChanged(playback);
    }

    /** J11: status, start, control, now playing and stop, with the other app's track and state as events. */
    @Test
    public void watchesAndControlsAnotherAppsSession() {
        // Before the listener setting is on, now playing answers with an empty key.
        assertEquals("", host.call("ObdaTorAudio", "anyAppNowPlaying", "{}").data().optString("key"));
        host.allowAnyApp();
        MediaController other = host.otherApp("com.music", "Song", PlaybackState.STATE_PLAYING);
        // The recorder goes in before anyAppStart, so every later transport call on this
        // controller lands in the map.
        Map<String, Object[]> transport = Host.record(other, "mSessionBinder");
        List<JSONObject> tracks = host.listen("ObdaTorAudio", "anyAppTrack");
        List<JSONObject> states = host.listen("ObdaTorAudio", "anyAppState");

        // Access is true from the setting alone, while running stays false until anyAppStart.
        JSONObject status = host.call("ObdaTorAudio", "anyAppStatus", "{}").data();
        assertTrue(status.optBoolean("supported"));
        assertTrue(status.optBoolean("access"));
        assertFalse(status.optBoolean("running"));
        // Not running: the sessions are read once.
        assertEquals("com.music|Song|Artist", host.call("ObdaTorAudio", "anyAppNowPlaying", "{}").data().optString("key"));

        JSONObject started = host.call("ObdaTorAudio", "anyAppStart", "{}").data();
        assertTrue(started.optBoolean("running"));
        assertEquals("Song", started.optJSONObject("nowPlaying").optString("title"));
        assertEquals("com.music", started.optJSONObject("nowPlaying").optString("packageName"));
        // The first events come exactly 350 ms of looper time after the start: none at 349 ms,
        // then both at 350 ms.
        Host.idleFor(349);
        assertTrue(tracks.isEmpty());
        Host.idleFor(1);
        assertEquals("Song", tracks.get(0).optString("title"));
        assertEquals("playing", states.get(0).optString("state"));

        assertTrue(host.call("ObdaTorAudio", "anyAppControl", "{\"action\":\"pause\"}").data().optBoolean("ok"));
        assertTrue(transport.containsKey("pause"));
        // Index 1 of the recorded seekTo arguments holds the position, boxed as a long.
        assertTrue(host.call("ObdaTorAudio", "anyAppControl", "{\"action\":\"seek\",\"positionMs\":4000}")
                .data().optBoolean("ok"));
        assertEquals(4000L, transport.get("seekTo")[1]);
        // An action the call does not know answers ok false instead of rejecting.
        assertFalse(host.call("ObdaTorAudio", "anyAppControl", "{\"action\":\"rewind\"}").data().optBoolean("ok"));
        assertEquals("Song", host.call("ObdaTorAudio", "anyAppNowPlaying", "{}").data().optString("title"));

        assertEquals("resolve", host.call("ObdaTorAudio", "anyAppStop", "{}").kind());
        assertFalse(host.call("ObdaTorAudio", "anyAppStatus", "{}").data().optBoolean("running"));
        // After anyAppStop, a state change in the other app adds nothing, so the list still holds
        // only the event sent at start.
        changeState(other, PlaybackState.STATE_PAUSED);
        Host.idleFor(1000);
        assertEquals(1, states.size());
    }

    /** J11: a repeated callback sends nothing; a change of state sends the state alone. */
    @Test
    public void repeatedCallbacksAreNotSentAgain() {
        host.allowAnyApp();
        MediaController other = host.otherApp("com.music", "Song", PlaybackState.STATE_PLAYING);
        List<JSONObject> tracks = host.listen("ObdaTorAudio", "anyAppTrack");
        List<JSONObject> states = host.listen("ObdaTorAudio", "anyAppState");
        host.call("ObdaTorAudio", "anyAppStart", "{}");
        Host.idleFor(350);
        // Both callbacks fire again with unchanged state and metadata, and the counts below stay
        // at one each.
        shadowOf(other).executeOnPlaybackStateChanged(other.getPlaybackState());
        shadowOf(other).executeOnMetadataChanged(other.getMetadata());
        Host.idleFor(350);
        assertEquals(1, tracks.size());
        assertEquals(1, states.size());

        // A change to paused adds a state event but no track event, because the title and artist
        // did not change.
        changeState(other, PlaybackState.STATE_PAUSED);
        Host.idleFor(350);
        assertEquals(1, tracks.size());
        assertEquals("paused", states.get(1).optString("state"));
    }

    /** The playing session leads, never our own; once it pauses, control stays with it rather than the first. */
    @Test
    public void primaryIsThePlayingSessionAndStaysWhenItPauses() {
        host.allowAnyApp();
        // Three sessions: one in the app's own package that is playing, a paused one listed before
        // the music, and the playing music; the first event naming com.music shows the own session
        // and the paused one were passed over.
        host.otherApp("com.obdator.app", "Ours", PlaybackState.STATE_PLAYING);
        host.otherApp("com.radio", "News", PlaybackState.STATE_PAUSED);
        MediaController music = host.otherApp("com.music", "Song", PlaybackState.STATE_PLAYING);
        List<JSONObject> states = host.listen("ObdaTorAudio", "anyAppState");
        host.call("ObdaTorAudio", "anyAppStart", "{}");
        Host.idleFor(350);
        assertEquals("com.music", states.get(0).optString("packageName"));

        // Once the leader pauses, it still leads, rather than the first listed session.
        changeState(music, PlaybackState.STATE_PAUSED);
        Host.idleFor(350);
        assertEquals("com.music", states.get(1).optString("packageName"));
        assertEquals("paused", states.get(1).optString("state"));
    }

    /** J12: while the card mirrors another app, its pause goes to that app and the card shows it paused. */
    @Test
    public void mirroredCardSendsTransportToTheOtherApp() {
        host.allowAnyApp();
        MediaController other = host.otherApp("com.music", "Song", PlaybackState.STATE_PLAYING);
        Map<String, Object[]> transport = Host.record(other, "mSessionBinder");
        List<JSONObject> media = host.listen("ObdaTorAudio", "media");
        host.call("ObdaTorAudio", "anyAppStart", "{}");
        // The card session exists only after anyAppStart, so its binder is recorded here; ownAudio
        // false marks the card as showing the other app.
        MediaSession session = host.session();
        Map<String, Object[]> card = Host.record(session, "mBinder");
        host.call("ObdaTorAudio", "updateNowPlaying", "{\"title\":\"Song\",\"playing\":true,\"ownAudio\":false}");

        // The press goes straight to the callback that the system would call, skipping the binder.
        MediaSession.Callback callback = host.sessionCallback();
        callback.onPause();
        Host.idle();
        assertTrue(transport.containsKey("pause"));
        // No "media" event reaches JavaScript, so the pause went to the other app alone.
        assertTrue(media.isEmpty());
        assertEquals(PlaybackState.STATE_PAUSED, ((PlaybackState) card.get("setPlaybackState")[0]).getState());
    }

    /** J15: when the system connects the listener, a watcher that waits for access starts. */
    @Test
    public void connectedListenerStartsAWaitingWatcher() {
        // Without the setting, the start answers running false and the watcher waits.
        assertFalse(host.call("ObdaTorAudio", "anyAppStart", "{}").data().optBoolean("running"));
        host.allowAnyApp();
        Robolectric.buildService(AnyAppListener.class).create().get().onListenerConnected();
        // The connection only posts the start to the main looper; the watcher runs once Host.idle
        // drains it.
        assertFalse(AnyAppWatcher.peek().isRunning());
        Host.idle();
        assertTrue(AnyAppWatcher.peek().isRunning());
    }
}
