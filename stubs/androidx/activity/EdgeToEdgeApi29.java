// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

import android.graphics.Color;

/** Edge to edge from API 29: the system keeps navigation icons readable, so that bar is transparent. */
public class EdgeToEdgeApi29 extends EdgeToEdgeApi28 {

    @Override
    int navigationColor(SystemBarStyle style, boolean dark) {
        return Color.TRANSPARENT;
    }
}
