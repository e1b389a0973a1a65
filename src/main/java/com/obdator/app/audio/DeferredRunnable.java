package com.obdator.app.audio;

/** Runs a deferred task of the plugin (kind 0) or of NowPlaying (any other kind). */
public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Any nonzero kind casts the target to NowPlaying. A target of another type throws
        // ClassCastException here.
        switch (kind) {
            case 0:
                ObdaTorAudioPlugin.runDeferred((ObdaTorAudioPlugin) target);
                return;
            default:
                NowPlaying.runDetach((NowPlaying) target);
                return;
        }
    }
}
