// Stand-in for androidx.core's ContextCompat, which no registry here serves.
package g0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Context calls of newer APIs. */
public final class n_2 {

    private n_2() {}

    /** Starts a foreground service (API 26+). */
    public static void h(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** Registers a receiver that other apps cannot reach (API 33+). */
    public static Intent a(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
