// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

/** Edge to edge below API 26: navigation bar icons are always light, so that bar gets the dark scrim. */
public class EdgeToEdgeApi23 implements SystemBarsSetup {

    @Override
    public void setUp(SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle, Window window,
            View decorView, boolean statusBarDark, boolean navigationBarDark) {
        layOut(window, decorView);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(navigationColor(navigationBarStyle, navigationBarDark));
        showIcons(window, decorView, statusBarDark, navigationBarDark);
    }

    @Override
    public void configureWindow(Window window) {}

    /** The decor fits no system windows: content runs under both bars. */
    void layOut(Window window, View decorView) {
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    int navigationColor(SystemBarStyle style, boolean dark) {
        return style.scrim(true);
    }

    /** A dark bar gets light icons. */
    void showIcons(Window window, View decorView, boolean statusBarDark, boolean navigationBarDark) {
        decorView.setSystemUiVisibility(
                flag(decorView.getSystemUiVisibility(), View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, !statusBarDark));
    }

    static int flag(int flags, int flag, boolean on) {
        return on ? flags | flag : flags & ~flag;
    }
}
