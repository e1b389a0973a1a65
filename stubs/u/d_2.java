// Stand-in for androidx.core's ContextCompat, which no registry here serves.
package u;

import android.content.Context;

/** The permission that keeps a receiver to this app below API 33. */
public final class d_2 {

    private d_2() {}

    public static String e(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
