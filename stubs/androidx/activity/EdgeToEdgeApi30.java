// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/** Edge to edge from API 30: the window's own inset and appearance controls. */
public class EdgeToEdgeApi30 extends EdgeToEdgeApi29 {

    @Override
    void layOut(Window window, View decorView) {
        window.setDecorFitsSystemWindows(false);
    }

    @Override
    void showIcons(Window window, View decorView, boolean statusBarDark, boolean navigationBarDark) {
        int light = (statusBarDark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                | (navigationBarDark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        window.getInsetsController().setSystemBarsAppearance(light,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    @Override
    int cutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
