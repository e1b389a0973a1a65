package com.obdator.app.audio;

import android.media.MediaPlayer;

/** Starts playback as soon as the player is prepared. */
public final class StartOnPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer player) {
        // start() is valid only after preparation, so playback begins at the earliest allowed
        // point.
        player.start();
    }
}
