// Stand-in for androidx.core's NotificationManagerCompat, which no registry here serves.
package u;

import android.app.NotificationManager;
import android.content.Context;

/** Holds the platform NotificationManager. */
public final class i_2 {

    public final NotificationManager a;

    public i_2(Context context) {
        this.a = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
