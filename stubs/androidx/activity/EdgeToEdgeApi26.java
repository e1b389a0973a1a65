// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

import android.view.View;
import android.view.Window;

/** Edge to edge from API 26: light navigation bar icons too, over the style's scrim. */
public class EdgeToEdgeApi26 extends EdgeToEdgeApi23 {

    @Override
    int navigationColor(SystemBarStyle style, boolean dark) {
        return style.scrim(dark);
    }

    @Override
    void showIcons(Window window, View decorView, boolean statusBarDark, boolean navigationBarDark) {
        super.showIcons(window, decorView, statusBarDark, navigationBarDark);
        decorView.setSystemUiVisibility(flag(decorView.getSystemUiVisibility(),
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, !navigationBarDark));
    }
}
