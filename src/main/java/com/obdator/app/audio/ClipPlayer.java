package com.obdator.app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays one audio clip from its bytes and reports once when it ends, fails or is stopped.
 */
final class ClipPlayer {

  private final Context ctx;
  private MediaPlayer mp;
  /** Temporary file holding the current clip; deleted when the clip finishes. */
  private File file;
  private Done pending;

  public ClipPlayer(Context ctx) {
    this.ctx = ctx.getApplicationContext();
  }

  /**
   * Releases the player and deletes the temp file. It calls the pending Done at most once, so
   * repeated calls are harmless.
   */
  private void finish(String error) {
    if (mp != null) {
      try {
        mp.stop();
      } catch (IllegalStateException ignored) {
        // not started yet
      }
      mp.release();
      mp = null;
    }
    if (file != null) {
      file.delete();
      file = null;
    }
    // Cleared before the call, so a Done that calls play or stop is not settled a second time.
    Done done = pending;
    pending = null;
    if (done != null) {
      done.finished(error);
    }
  }

  public void play(byte[] bytes, String format, float volume, Done done) {
    // At most one clip at a time — a new clip settles the previous one first.
    stop();
    pending = done;
    try {
      // A null or empty format gets the ".mp3" suffix.
      String ext = format == null || format.isEmpty() ? "mp3" : format;
      file = File.createTempFile("obdator-clip", "." + ext, ctx.getCacheDir());
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(bytes);
      }
      mp = new MediaPlayer();
      mp.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build());
      mp.setDataSource(file.getAbsolutePath());
      mp.setVolume(volume, volume);
      // Playback starts only after async prepare. A stop before that throws IllegalStateException,
      // which finish ignores.
      mp.setOnPreparedListener(player -> player.start());
      mp.setOnCompletionListener(player -> finish(null));
      mp.setOnErrorListener(
          (player, what, extra) -> {
            finish("playback error " + what + "/" + extra);
            // Returning true marks the error handled, so the completion listener does not also
            // fire.
            return true;
          });
      mp.prepareAsync();
    } catch (IOException | RuntimeException e) {
      finish(e.getMessage() == null ? "could not play the clip" : e.getMessage());
    }
  }

  public void stop() {
    // Settles a pending clip with a null error, the same as success.
    finish(null);
  }

  /** Called once when the clip ends, fails or is stopped; {@code error} is null on success. */
  public interface Done {
    void finished(String error);
  }
}
