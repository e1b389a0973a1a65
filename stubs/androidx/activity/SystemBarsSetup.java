// Stand-in for androidx.activity's edge-to-edge interface, which no registry here serves.
package androidx.activity;

import android.view.View;
import android.view.Window;

/** Lays a window out edge to edge and styles its status and navigation bars. */
public interface SystemBarsSetup {
    void setUp(SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle, Window window,
            View decorView, boolean statusBarDark, boolean navigationBarDark);

    void configureWindow(Window window);
}
