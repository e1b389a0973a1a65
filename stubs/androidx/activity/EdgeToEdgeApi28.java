// Stand-in for androidx.activity (edge-to-edge), which no registry here serves.
package androidx.activity;

import android.view.Window;
import android.view.WindowManager;

/** Edge to edge from API 28: content also runs into a display cutout on the short edges. */
public class EdgeToEdgeApi28 extends EdgeToEdgeApi26 {

    @Override
    public void configureWindow(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = cutoutMode();
        window.setAttributes(attributes);
    }

    int cutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
