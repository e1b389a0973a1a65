/*
 * Wraps an AnyAppWatcher so one of its static tasks can be posted as a Runnable, with the kind
 * fixed at construction.
 */
package com.obdator.app.audio;

/** Runs one of the AnyAppWatcher tasks, chosen by kind. */
public final class WatcherRunnable implements Runnable {
    public final int kind;
    public final AnyAppWatcher watcher;

    public WatcherRunnable(AnyAppWatcher watcher, int kind) {
        this.kind = kind;
        this.watcher = watcher;
    }

    @Override
    public void run() {
        // Only kinds 0 and 1 are matched; every other value runs runDelayed.
        switch (kind) {
            case 0:
                AnyAppWatcher.runBound(watcher);
                return;
            case 1:
                AnyAppWatcher.runScheduled(watcher);
                return;
            default:
                AnyAppWatcher.runDelayed(watcher);
                return;
        }
    }
}
