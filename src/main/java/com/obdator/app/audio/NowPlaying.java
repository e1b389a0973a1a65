package com.obdator.app.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.obdator.app.MainActivity;
import com.obdator.app.R;

import androidx.core.content.ContextCompat;

/**
 * System-wide "now playing" card: a MediaSession plus a media-style
 * notification with transport controls. One shared instance, one card at a
 * time.
 */
public final class NowPlaying {

  /**
   * Channel the card is posted on. It is created in createChannel() on API 26 and later and has to
   * exist before the first notification is posted.
   */
  static final String CHANNEL_ID = "obdator_playback";

  /**
   * The same id is used for the direct notify fallback and for cancel in clear(), so clear()
   * removes a card posted either way.
   */
  static final int NOTIFICATION_ID = 7301;
  static final String ACTION_PAUSE = "com.obdator.app.media.PAUSE";
  static final String ACTION_PLAY = "com.obdator.app.media.PLAY";
  static final String ACTION_STOP = "com.obdator.app.media.STOP";
  static final String ACTION_SHOW = "com.obdator.app.media.SHOW";
  static final String ACTION_NEXT = "com.obdator.app.media.NEXT";
  static final String ACTION_PREV = "com.obdator.app.media.PREV";

  /** How long after playback pauses before the foreground service is detached. */
  static final long DETACH_AFTER_PAUSE_MS = 5L * 60 * 1000L;

  /**
   * Written only inside the synchronized get(). Other fields are not guarded and are expected to
   * be touched from the main thread.
   */
  private static NowPlaying instance;

  private final Context ctx;
  private final AudioManager audio;
  private final MediaSession session;
  private final Handler main = new Handler(Looper.getMainLooper());
  /** The foreground service showing the card, or null. */
  private ObdaTorMediaService service;
  private Listener listener;

  private PowerManager.WakeLock wakeLock;
  /** Focus request used by {@link #duck()} on API 26 and later. */
  private AudioFocusRequest duckRequest;
  /** Focus request used by {@link #holdForCall()} on API 26 and later. */
  private AudioFocusRequest callRequest;

  private boolean active;
  private boolean playing;
  private String title = "";
  private String artist = "";
  private String album = "";
  private long durationMs;
  private long positionMs;
  private long positionAt;
  private boolean canPrev = true;
  private boolean canNext = true;
  /**
   * True while the card shows Host-Caster's own audio. Otherwise the card
   * mirrors another app, and transport goes to that app's session through
   * AnyAppWatcher.
   */
  private boolean ownAudio = true;
  /** whether the mirrored app is playing */
  private boolean otherPlaying = true;
  private String artworkKey;
  private Bitmap artwork;

  private boolean noisyRegistered;
  private boolean detached;

  /**
   * True while a detach is pending, so repeated paused updates don't stack
   * timers.
   */
  private boolean detachScheduled;

  /** Hands back the foreground service once the card has stayed paused. */
  private final Runnable detachRunnable = () -> {
    detachScheduled = false;
    // It does nothing if playback resumed or the card was cleared while the timer was pending, or
    // if no service is bound.
    if (active && !playing && service != null) {
      // The flag is set before detaching, so isDetached() is true by the time the service acts.
      // onServicePromoted() resets it.
      detached = true;
      service.detach();
    }
  };

  /** Entry point used by {@link DeferredRunnable}. */
  public static void runDetach(NowPlaying nowPlaying) {
    // Running it directly still clears detachScheduled, so a later paused update can arm a fresh
    // timer.
    nowPlaying.detachRunnable.run();
  }

  /** Relays audio focus changes to the listener. */
  private final AudioManager.OnAudioFocusChangeListener duckListener = focus -> {
    if (focus == AudioManager.AUDIOFOCUS_LOSS) emitFocus("loss");
    else if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) emitFocus("loss_transient");
    else if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) emitFocus("duck");
    else if (focus == AudioManager.AUDIOFOCUS_GAIN) emitFocus("gain");
  };

  /** Pauses when audio is about to become noisy, e.g. headphones unplugged. */
  private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
          && playing) {
        dispatch("pause", currentPosition(), "noisy");
      }
    }
  };

  /** Receives transport actions and audio focus changes. */
  public interface Listener {
    /** {@code source} is "user" for transport presses and "noisy" for an unplug. */
    void onMediaAction(String action, long positionMs, String source);

    /**
     * Audio focus changed. {@code state} is one of "loss", "loss_transient",
     * "duck", "gain".
     */
    void onFocusChange(String state);
  }

  public static synchronized NowPlaying get(Context context) {
    // The application context is held, so this long-lived instance never keeps an activity alive.
    if (instance == null) instance = new NowPlaying(context.getApplicationContext());
    return instance;
  }

  private NowPlaying(Context app) {
    this.ctx = app;
    this.audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    this.session = new MediaSession(app, "Host-Caster");

    // Tapping the card opens the app.
    session.setSessionActivity(contentIntent());

    // Callbacks are posted to the main handler, which keeps field access on one thread.
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { dispatch("play", currentPosition(), "user"); }
      @Override public void onPause() { dispatch("pause", currentPosition(), "user"); }
      @Override public void onSkipToNext() { dispatch("next", 0, "user"); }
      @Override public void onSkipToPrevious() { dispatch("prev", 0, "user"); }
      @Override public void onStop() { dispatch("stop", currentPosition(), "user"); }
      // The local position and timestamp are updated before dispatching, so the card shows the new
      // position before the listener reacts.
      @Override public void onSeekTo(long pos) {
        // Apply locally too, then forward the seek.
        positionMs = pos;
        positionAt = SystemClock.elapsedRealtime();
        applyState();
        dispatch("seek", pos, "user");
      }
    }, main);

    createChannel();
  }

  public void setListener(Listener l) { this.listener = l; }

  /** Bound by the foreground service; cleared again with detachService. */
  public void attachService(ObdaTorMediaService s) {
    this.service = s;
  }

  public void detachService(ObdaTorMediaService s) {
    if (this.service == s) this.service = null;
  }

  /** Called once a start has actually been promoted to a foreground service. */
  public void onServicePromoted() { this.detached = false; }

  /** Tears down the card, the session state and the service. */
  public void clear() {
    // clear() is safe to call repeatedly: the receiver and wake lock helpers check their own
    // state.
    playing = false;
    active = false;
    main.removeCallbacks(detachRunnable);
    detachScheduled = false;
    unregisterNoisy();
    releaseWakeLock();
    // STATE_NONE with position 0 resets the system's position display before the session is
    // deactivated.
    session.setPlaybackState(new PlaybackState.Builder()
        .setState(PlaybackState.STATE_NONE, 0, 0)
        .build());
    session.setActive(false);
    if (service != null) service.stopNow();
    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
        .cancel(NOTIFICATION_ID);
  }

  public MediaSession.Token token() { return session.getSessionToken(); }

  /** Swipe dismissal is only reported when the notification is not ongoing. */
  public Notification buildNotification() {
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? PlaybackCompat.newNotificationBuilder(ctx)
        : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat_obdator)
        .setContentTitle(title.isEmpty() ? "Host-Caster" : title)
        .setContentText(artist)
        .setContentIntent(contentIntent())
        .setDeleteIntent(serviceIntent(ACTION_STOP))
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setShowWhen(false)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_TRANSPORT)
        .setColor(ctx.getColor(R.color.obdator_accent))
        // Ongoing while playing; dismissable once paused.
        .setOngoing(playing);
    if (!album.isEmpty()) b.setSubText(album);
    if (artwork != null) b.setLargeIcon(artwork);

    // The compact view shows every action that gets added below.
    int[] actionIndexes;
    // The compact view indexes follow the order of the actions added below: prev if allowed, then
    // play/pause, then next if allowed. With only one skip allowed there are two actions, so the
    // indexes are {0, 1}. Every index must point at an action that is actually added.
    if (canPrev && canNext) actionIndexes = new int[] { 0, 1, 2 };
    else if (canPrev || canNext) actionIndexes = new int[] { 0, 1 };
    else actionIndexes = new int[] { 0 };

    if (canPrev) b.addAction(action(R.drawable.ic_aw_prev, "Previous", ACTION_PREV));
    // The button follows showsPlaying(), not playing, so a mirrored app that paused shows Play.
    b.addAction(showsPlaying()
        ? action(R.drawable.ic_aw_pause, "Pause", ACTION_PAUSE)
        : action(R.drawable.ic_aw_play, "Play", ACTION_PLAY));
    if (canNext) b.addAction(action(R.drawable.ic_aw_next, "Next", ACTION_NEXT));

    b.setStyle(new Notification.MediaStyle()
        .setMediaSession(session.getSessionToken())
        .setShowActionsInCompactView(actionIndexes));
    return b.build();
  }

  private Notification.Action action(int icon, String label, String serviceAction) {
    return new Notification.Action.Builder(
        Icon.createWithResource(ctx, icon),
        label,
        serviceIntent(serviceAction)
    ).build();
  }

  /**
   * Push fresh metadata, timeline and state, and post or update the
   * notification.
   *
   * A negative {@code positionMs} keeps the current position for the same
   * track and starts at 0 otherwise.
   */
  public void update(String title, String artist, String album, long durationMs,
      long positionMs, boolean isPlaying, boolean canPrev, boolean canNext,
      boolean ownAudio, String artworkKey, Bitmap artwork) {
    String nextTitle = title != null ? title : "";
    String nextArtist = artist != null ? artist : "";
    // Album is not compared. A track counts as the same only when both title and artist match
    // while the card is already active.
    boolean sameTrack = active && nextTitle.equals(this.title) && nextArtist.equals(this.artist);

    // A negative position on the same track continues from the extrapolated position. For example,
    // 10,000 ms stored plus 3,000 ms of playing gives 13,000. Any other negative position starts
    // at 0.
    long pos = positionMs >= 0 ? positionMs : (sameTrack ? currentPosition() : 0);

    this.title = nextTitle;
    this.artist = nextArtist;
    this.album = album != null ? album : "";
    // Negative durations become 0, which means unknown: no seek action and no duration metadata.
    this.durationMs = Math.max(0, durationMs);
    this.positionMs = Math.max(0, pos);
    this.positionAt = SystemClock.elapsedRealtime();
    this.canPrev = canPrev;
    this.canNext = canNext;
    // The mirrored state resets whenever our own audio is involved.
    this.otherPlaying = ownAudio || this.ownAudio ? true : this.otherPlaying;
    this.ownAudio = ownAudio;

    // The same key without a bitmap keeps the artwork already loaded.
    if (artworkKey == null || !artworkKey.equals(this.artworkKey) || artwork != null) {
      this.artworkKey = artworkKey;
      this.artwork = artwork;
    }

    boolean wasPlaying = this.playing;
    this.playing = isPlaying;
    this.active = true;

    // While playing: wake lock, noisy receiver for our own audio only, no
    // pending detach. While paused: release both and arm the detach timer.
    if (isPlaying) {
      if (ownAudio) registerNoisy();
      else unregisterNoisy();
      acquireWakeLock();
      main.removeCallbacks(detachRunnable);
      detachScheduled = false;
    } else {
      unregisterNoisy();
      releaseWakeLock();
      // Only rearm on an actual transition into paused, or when none is pending.
      if (wasPlaying || !detachScheduled) {
        main.removeCallbacks(detachRunnable);
        main.postDelayed(detachRunnable, DETACH_AFTER_PAUSE_MS);
        detachScheduled = true;
      }
    }

    session.setMetadata(buildMetadata());
    applyState();
    // Metadata and state are set before the session is activated and the card is shown, so the
    // card never appears with stale contents.
    session.setActive(true);
    showNotification();
  }

  /** Sets artwork that was loaded after update() for the same key. */
  public void setArtwork(String key, Bitmap bmp) {
    // Artwork that arrives late for a key that has since been replaced is dropped.
    if (!active || key == null || !key.equals(artworkKey) || bmp == null) return;
    this.artwork = bmp;
    session.setMetadata(buildMetadata());
    showNotification();
  }

  /** Is our own audio playing right now? The one question ducking asks. */
  public boolean ownMusicPlaying() { return active && playing && ownAudio; }

  /** Gives up the audio focus taken by {@link #duck()}. */
  public void releaseDuck() {
    // Before API 26 focus is keyed by the listener. From 26 it is keyed by the stored request,
    // which exists only once duck() has run.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      audio.abandonAudioFocus(duckListener);
    } else if (duckRequest != null) {
      PlaybackCompat.abandonFocusRequest(audio, duckRequest);
    }
  }

  /**
   * Requests transient, may-duck audio focus so other apps turn down.
   * Returns "own", "granted", "delayed" or "failed".
   */
  public String duck() {
    // No focus is requested while our own audio plays, so releaseDuck() has nothing to give up in
    // that case.
    if (ownMusicPlaying()) return "own";
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      int r = audio.requestAudioFocus(duckListener, AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
      if (r != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return "failed";
      return "granted";
    }

    // The request is built once and reused, so releaseDuck() abandons the same object that was
    // requested.
    if (duckRequest == null) {
      duckRequest = PlaybackCompat.noPauseWhenDucked(PlaybackCompat.newFocusRequestBuilder()
              .setAudioAttributes(new AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_MEDIA)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                  .build())
              .setOnAudioFocusChangeListener(duckListener, main))
          .build();
    }

    return focusResult(audio.requestAudioFocus(duckRequest));
  }

  private static String focusResult(int result) {
    switch (result) {
      case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
        return "granted";
      case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
        return "delayed";
      default:
        return "failed";
    }
  }

  /**
   * Requests transient audio focus for a call, so other apps pause rather than duck.
   * Returns "granted", "delayed" or "failed".
   */
  public String holdForCall() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      int r = audio.requestAudioFocus(duckListener, AudioManager.STREAM_VOICE_CALL,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      if (r != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return "failed";
      return "granted";
    }

    // Built once and reused, so releaseCall() abandons the same object that was requested.
    if (callRequest == null) {
      callRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build())
          .setOnAudioFocusChangeListener(duckListener, main)
          .build();
    }
    return focusResult(audio.requestAudioFocus(callRequest));
  }

  /** Gives up the audio focus taken by {@link #holdForCall()}. */
  public void releaseCall() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      audio.abandonAudioFocus(duckListener);
    } else if (callRequest != null) {
      PlaybackCompat.abandonFocusRequest(audio, callRequest);
    }
  }

  /** Mirrors another app's play state onto the card. */
  public void mirrorOtherApp(boolean isPlaying) {
    // No-op unless an active card is mirroring and the state actually changes, which avoids
    // redundant notification updates.
    if (!active || ownAudio || otherPlaying == isPlaying) return;
    otherPlaying = isPlaying;
    applyState();
    showNotification();
  }

  private long currentPosition() {
    if (!playing) return positionMs;
    long elapsed = positionMs + (SystemClock.elapsedRealtime() - positionAt);
    // With a known duration the position is capped there, e.g. a 200,000 ms track reports at most
    // 200,000. With an unknown duration it grows without a cap.
    return durationMs > 0 ? Math.min(elapsed, durationMs) : elapsed;
  }

  private boolean showsPlaying() {
    return ownAudio ? playing : playing && otherPlaying;
  }

  private void applyState() {
    long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;
    // Seeking is offered only when a duration is known.
    if (durationMs > 0) actions |= PlaybackState.ACTION_SEEK_TO;
    // Skips are only advertised when the caller allows them.
    if (canNext) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
    if (canPrev) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;

    // positionAt is the elapsedRealtime base that the system extrapolates from at speed 1 while
    // playing.
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(actions)
        .setState(showsPlaying() ? PlaybackState.STATE_PLAYING
            : PlaybackState.STATE_PAUSED, positionMs, showsPlaying() ? 1f : 0f, positionAt)
        .build());
  }

  private MediaMetadata buildMetadata() {
    MediaMetadata.Builder b = new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artist);
    if (durationMs > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
    if (artwork != null) b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
    return b.build();
  }

  private void dispatch(String action, long position, String source) {
    // Mirroring another app: transport goes to its session, except stop and
    // seek, which go to the listener.
    if (active && !ownAudio
        && !"stop".equals(action)
        && !"seek".equals(action)) {
      // Show play/pause on the card right away.
      if ("play".equals(action)
          || "pause".equals(action))
        mirrorOtherApp("play".equals(action));
      AnyAppWatcher.get(ctx).control(action, 0);
      return;
    }
    if (listener != null) listener.onMediaAction(action, position, source);
  }

  /** Maps a notification button's service action to a transport action. */
  public void handleServiceAction(String serviceAction) {
    if (ACTION_PLAY.equals(serviceAction)) {
      dispatch("play", currentPosition(), "user");
    } else if (ACTION_PAUSE.equals(serviceAction)) {
      dispatch("pause", currentPosition(), "user");
    } else if (ACTION_NEXT.equals(serviceAction)) {
      dispatch("next", 0, "user");
    } else if (ACTION_PREV.equals(serviceAction)) {
      dispatch("prev", 0, "user");
    } else if (ACTION_STOP.equals(serviceAction)) {
      dispatch("stop", currentPosition(), "user");
    }
  }

  private void emitFocus(String state) {
    if (listener != null) listener.onFocusChange(state);
  }

  /** Is the card in the playing state? */
  public boolean isPlaying() { return playing; }

  /** True between the first update() and clear(). */
  public boolean isActive() { return active; }

  /** True once the foreground service has been detached after a long pause. */
  public boolean isDetached() { return detached; }

  /** Does the card have artwork, or is it showing the default frame? */
  public boolean hasArtwork() { return artwork != null; }

  /** Key of the current artwork. */
  public String artworkKey() { return artworkKey; }

  /** Refreshes the card through the service, starting the service if needed. */
  private void showNotification() {
    if (service != null) service.refresh();
    else {
      // No service yet: start one to show the card.
      try {
        // On API 26 and later the service is started as a foreground service. Older versions use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ctx.startForegroundService(new Intent(ctx, ObdaTorMediaService.class)
              .setAction(ACTION_SHOW));
        } else {
          ctx.startService(new Intent(ctx, ObdaTorMediaService.class)
              .setAction(ACTION_SHOW));
        }
      } catch (RuntimeException ignored) {
        // The service could not be started; post the card directly.
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(NOTIFICATION_ID, buildNotification());
      }
    }
  }

  private void registerNoisy() {
    if (noisyRegistered) return;
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ctx.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ctx.registerReceiver(noisyReceiver, filter, ContextCompat.obtainAndCheckReceiverPermission(ctx), null);
    } else {
      ctx.registerReceiver(noisyReceiver, filter, ContextCompat.obtainAndCheckReceiverPermission(ctx), null);
    }
    noisyRegistered = true;
  }

  private void unregisterNoisy() {
    if (!noisyRegistered) return;
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
    // The flag is cleared either way.
    try { ctx.unregisterReceiver(noisyReceiver); } catch (IllegalArgumentException ignored) {}
    noisyRegistered = false;
  }

  private void acquireWakeLock() {
    if (wakeLock == null) {
      wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Host-Caster:playback");
      // Not reference counted: one release() frees the lock however often acquire() ran. The
      // isHeld() check avoids re-arming the timeout.
      wakeLock.setReferenceCounted(false);
    }
    // The timeout is 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock frees itself if never
    // released.
    if (!wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60 * 1000L);
  }

  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel ch = PlaybackCompat.createPlaybackChannel();
    PlaybackCompat.setChannelDescription(ch);
    PlaybackCompat.hideBadge(ch);
    PlaybackCompat.disableSound(ch);
    PlaybackCompat.disableVibration(ch);
    nm.createNotificationChannel(ch);
  }

  /** PendingIntent aimed at our own service. */
  private PendingIntent serviceIntent(String action) {
    Intent i = new Intent(ctx, ObdaTorMediaService.class).setAction(action);
    // Each action gets its own request code. FLAG_UPDATE_CURRENT reuses an existing PendingIntent
    // for that action.
    return PendingIntent.getService(ctx, action.hashCode(), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Tapping the card reopens the app. */
  private PendingIntent contentIntent() {
    Intent i = new Intent(ctx, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
    // one.
    return PendingIntent.getActivity(ctx, 0, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
