// Stand-in for androidx.activity's edge-to-edge interface, which no registry here serves.
package v1;

import android.view.View;
import android.view.Window;

import androidx.activity.p0_2;

/** Lays a window out edge to edge and styles its status and navigation bars. */
public interface SystemBarsSetup {
    void setUp(p0_2 statusBarStyle, p0_2 navigationBarStyle, Window window, View decorView,
            boolean statusBarDark, boolean navigationBarDark);

    void configureWindow(Window window);
}
