// Stand-in for androidx.core's ContextCompat, which no registry here serves.
package androidx.core.content;

import android.content.Context;

/** Context calls that androidx keeps for older APIs. */
public final class ContextCompat {

    private ContextCompat() {}

    /**
     * The permission that keeps a receiver to this app below API 33. androidx's manifest merger
     * declares it for the app, so this stand-in has nothing to check.
     */
    public static String obtainAndCheckReceiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
