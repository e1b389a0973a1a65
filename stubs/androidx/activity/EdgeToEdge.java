// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

import android.graphics.Color;

/** The default scrim colours of a system bar. */
public final class EdgeToEdge {
    /** Translucent white, behind dark icons. */
    static final int DEFAULT_LIGHT_SCRIM = Color.argb(0xe6, 0xff, 0xff, 0xff);
    /** Translucent dark grey, behind light icons. */
    static final int DEFAULT_DARK_SCRIM = Color.argb(0x80, 0x1b, 0x1b, 0x1b);

    private EdgeToEdge() {}
}
