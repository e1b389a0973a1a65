/*
 * Runs the now-playing notification as a service: onCreate registers this instance with the
 * NowPlaying from get(this), and onDestroy unregisters it. onStartCommand passes any action other
 * than SHOW to NowPlaying.handleServiceAction while a session is active. With no active session it
 * cancels the notification and stops. A bare start or SHOW either takes foreground status or takes
 * it briefly and stops. The foreground flag records whether foreground status is held now, which
 * decides whether refresh re-promotes and whether detach has anything to drop. Every path through
 * onStartCommand returns START_NOT_STICKY.
 */
package com.obdator.app.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that shows the now-playing notification built by {@link NowPlaying} and
 * hands notification actions back to it. It holds no state of its own.
 */
public class ObdaTorMediaService extends Service {

    /**
     * Every action except SHOW is forwarded to NowPlaying as it is.
     */
    static final String ACTION_SHOW  = "com.obdator.app.media.SHOW";
    static final String ACTION_PREV  = "com.obdator.app.media.PREV";
    static final String ACTION_NEXT  = "com.obdator.app.media.NEXT";
    static final String ACTION_PLAY  = "com.obdator.app.media.PLAY";
    static final String ACTION_PAUSE = "com.obdator.app.media.PAUSE";
    static final String ACTION_STOP  = "com.obdator.app.media.STOP";

    /**
     * One id is used for startForeground, notify and cancel, so each replaces or removes the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 7301;

    private NowPlaying nowPlaying;
    /**
     * Set only after promote succeeds and cleared by detach and stopNow.
     */
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        nowPlaying = NowPlaying.get(this);
        nowPlaying.attachService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like a bare start.
        String action = intent != null ? intent.getAction() : null;
        if (action != null && !ACTION_SHOW.equals(action)) {
            // A notification action with nothing live: drop the notification and stop.
            if (!nowPlaying.isActive()) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                stopSelf();
                return START_NOT_STICKY;
            }
            nowPlaying.handleServiceAction(action);
            return START_NOT_STICKY;
        }
        // A bare start or ACTION_SHOW: show only when there is a live set, and stop cleanly otherwise.
        if (nowPlaying.isActive()) promote(); else promoteThenStop();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // not a bound service
    }

    /** The user swiped the task away: clear the now-playing state and stop. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        nowPlaying.clear();
        stopNow();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        nowPlaying.detachService(this);
        super.onDestroy();
    }

    /** Posts the notification and takes foreground status. */
    private void promote() {
        Notification notification = nowPlaying.buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Set only after the foreground start returns, so if promote throws, the flag keeps its
        // old value.
        foreground = true;
        nowPlaying.onServicePromoted();
    }

    /** Briefly takes foreground status so the start request is satisfied, then stops. */
    private void promoteThenStop() {
        try {
            promote();
        } catch (RuntimeException ignored) {
            // Promotion failed; stop anyway below.
        }
        stopNow();
    }

    /** Updates the notification, taking foreground status again when playing and not foreground. */
    public void refresh() {
        // Foreground status is taken again only while playing; when paused, the notification is
        // updated in place.
        if (!foreground && nowPlaying.isPlaying()) {
            try {
                promote();
                return;
            } catch (RuntimeException ignored) {
                // Could not (re)promote; fall through and just update the notification in place.
            }
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(NOTIFICATION_ID, nowPlaying.buildNotification());
    }

    /** Drops foreground status but keeps the service, and re-posts the notification as a plain one. */
    public void detach() {
        // Returns early when not in the foreground, so a second detach does nothing.
        if (!foreground) return;
        stopForeground(STOP_FOREGROUND_DETACH); // drop the FGS; keep the notification to re-post
        foreground = false;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(NOTIFICATION_ID, nowPlaying.buildNotification());
    }

    /** Leaves the foreground, removes the notification and stops the service. */
    public void stopNow() {
        // Unlike detach, REMOVE also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        stopSelf();
    }
}
