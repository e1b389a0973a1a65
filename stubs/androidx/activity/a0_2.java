// Stand-in for androidx's API 29 helpers (activity, core), which no registry here serves.
package androidx.activity;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.view.Window;

/** Calls that need API 29. */
public final class a0_2 {

    /** The id of the now-playing notification, as ObdaTorMediaService and NowPlaying use it. */
    private static final int NOTIFICATION_ID = 7301;

    private a0_2() {}

    /** The status bar's contrast is not enforced. */
    public static void u(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    /** The navigation bar's contrast is not enforced. */
    public static void n(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    /** Takes foreground status as a media playback service. */
    public static void p(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
