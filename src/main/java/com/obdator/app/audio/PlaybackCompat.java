/*
 * Static helpers that wrap platform calls NowPlaying makes only on API 26 and later: a
 * notification builder bound to the playback channel, the channel's settings, and the building and
 * abandoning of audio focus requests. NowPlaying's createChannel returns early below API 26, and
 * its notification builder falls back to the plain constructor there.
 */
package com.obdator.app.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.webkit.WebView;

/**
 * Calls to newer platform APIs, kept in one place for the callers.
 */
public abstract class PlaybackCompat {
  public static Notification.Builder newNotificationBuilder(Context context) {
    // The channel ID must match the one createPlaybackChannel registers; NowPlaying's constructor
    // creates that channel before any card is built.
    return new Notification.Builder(context, NowPlaying.CHANNEL_ID);
  }

  public static NotificationChannel createPlaybackChannel() {
    // Low importance keeps the card silent, with no heads-up alert, for every track change.
    return new NotificationChannel(
        NowPlaying.CHANNEL_ID,
        "Now playing",
        NotificationManager.IMPORTANCE_LOW);
  }

  public static void setChannelDescription(NotificationChannel channel) {
    channel.setDescription("Playback controls while Host-Caster is on air");
  }

  public static void hideBadge(NotificationChannel channel) {
    channel.setShowBadge(false);
  }

  public static void disableSound(NotificationChannel channel) {
    channel.setSound(null, null);
  }

  public static void disableVibration(NotificationChannel channel) {
    channel.enableVibration(false);
  }

  public static AudioFocusRequest.Builder newFocusRequestBuilder() {
    // Transient, may-duck focus asks other apps to lower their volume rather than stop.
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
  }

  public static AudioFocusRequest.Builder noPauseWhenDucked(AudioFocusRequest.Builder builder) {
    // Declares that this app will not pause when it is asked to duck.
    return builder.setWillPauseWhenDucked(false);
  }

  public static void abandonFocusRequest(AudioManager audio, AudioFocusRequest request) {
    // It must get the same request object that was requested, which is why NowPlaying builds each
    // request once and keeps it.
    audio.abandonAudioFocusRequest(request);
  }

  public static void setColorMode(Configuration configuration, int colorMode) {
    configuration.colorMode = colorMode;
  }

  public static void setRendererPriority(WebView webView) {
    webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
  }
}
